/*
 * Trims one clip, or joins several clips, into new MP4 files, and plans which stretches of which
 * media files should form a splice. cut first tries Android's VideoEditor export and falls back to
 * FfmpegController if that throws. splice checks its list and delegates to ffmpegSplice, which
 * writes a timestamp-named file under the project directory. determineSpliceClips is static and
 * uses none of the instance fields, but it does change the caller's MediaFile objects while it
 * plans.
 */
package com.samsung.ssl.mediarenderer;

import android.content.Context;
import android.media.videoeditor.MediaVideoItem;
import android.media.videoeditor.VideoEditor;
import android.media.videoeditor.VideoEditorFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.PriorityQueue;

import mediarenderer.logging.Logging;

import org.ffmpeg.android.FfmpegController;
import org.ffmpeg.android.MediaDesc;
import org.ffmpeg.android.ShellUtils;

@SuppressWarnings("javadoc")
public class VideoRenderer {
    /**
     * Replaced by a freshly created editor on every nativeCut call.
     */
    private VideoEditor mVideoEditor;
    /**
     * Ends in a slash because ffmpegSplice appends a bare file name to it, so "/data/s" becomes
     * "/data/s/renderer/" and its output becomes "/data/s/renderer/<millis>.mp4".
     */
    private String mProjectDir;
    private Context mContext;
    /**
     * Threshold shared by the short-file filter and the clip-lengthening steps in
     * determineSpliceClips, in the same units as the Item and MediaFile durations.
     */
    private static int MIN_CLIP_DURATION = 4000;

    public VideoRenderer(Context context, String sessionStorageDirectory) {
        mContext = context;
        mProjectDir = sessionStorageDirectory + "/renderer/";
    }

    /**
     * Attempt to use native cut.  On failure, switch to ffmpeg
     * 
     * @param mediaItem
     * @param listener
     * @return
     */
    public String cut(Item mediaItem, VideoEditor.ExportProgressListener listener) {
        // Stays null only when both paths fail: nativeCut throws and ffmpegCut then throws an
        // IOException.
        String describedOutputFile = null;
        try {
            describedOutputFile = nativeCut(mediaItem, listener);
        }
        catch (Exception e) {
            Logging.Log(e);
            try {
                // Receives the same Item, so an end offset that nativeCut already clamped before
                // failing carries over into the ffmpeg cut.
                describedOutputFile = ffmpegCut(mediaItem, listener);
            }
            catch (FileNotFoundException e1) {
                Logging.Log(e1);
            }
            catch (IOException e1) {
                Logging.Log(e1);
            }
        }
        return describedOutputFile;
    }

    /**
     * Reads start and duration straight from the Item and writes beside the source file, under the
     * same name nativeCut uses.
     */
    private String ffmpegCut(Item mediaItem, VideoEditor.ExportProgressListener listener) throws FileNotFoundException, IOException {
        MediaDesc desc = new MediaDesc();
        desc.path = mediaItem.getPath();
        desc.setStartTime(mediaItem.getBeginOffset());
        desc.setDuration(mediaItem.getClipDuration());

        FfmpegController controller = new FfmpegController(mContext);
        MediaDesc out = new MediaDesc();
        // Appends rather than replaces the extension, so "/v/a.mp4" becomes
        // "/v/a.mp4.trimmed.mp4".
        out.path = desc.path + ".trimmed.mp4";
        controller.cut(desc, out, new ShellUtils.ShellCallback() {
            @Override
            public void shellOut(String shellLine) {
                Logging.Log(shellLine);
            }

            @Override
            public void processComplete(int exitValue) {
                if (null != listener) {
                    // Reports completion with a null editor, the text "Done." in the file-name
                    // argument and a progress of 100.
                    listener.onProgress(null, "Done.", 100);
                }
            }
        });

        return out.path;
    }

    /**
     * 
     * @param mediaItem source of the rendering
     * @param listener a listener to handle progress updates, NOT the final output
     * @return the path of the output file, can be set when invoking the OnProgressUpdate callback
     */
    public String nativeCut(Item mediaItem, VideoEditor.ExportProgressListener listener) throws IOException {
        // A new editor each call, rooted at the project directory.
        mVideoEditor = VideoEditorFactory.create(mProjectDir);
        MediaVideoItem videoItem = new MediaVideoItem(mVideoEditor, null, mediaItem.getPath(), 0);
        // Clamps an end offset at or past the clip's boundary end to one less than that boundary.
        // For example, an end of 12000 against a boundary of 10000 becomes 9999. This also changes
        // the caller's Item.
        if (mediaItem.getEndOffset() >= videoItem.getBoundaryEndTime()) {
            mediaItem.setEndOffset(videoItem.getBoundaryEndTime() - 1);
        }
        videoItem.setExtractBoundaries(mediaItem.getBeginOffset(), mediaItem.getEndOffset());
        mVideoEditor.addMediaItem(videoItem);
        String outputFile = mediaItem.getPath() + ".trimmed.mp4";
        // Exports at 720-line height and a bitrate of 5,000,000, with the listener receiving
        // progress.
        mVideoEditor.export(outputFile, VideoEditor.MediaProperties.HEIGHT_720, 
                5 * 1000 * 1000, listener);
        
        return outputFile;
    }

    /**
     * 
     * @param mediaItems
     * @param progressListener
     * @return the path of the spliced output file
     * @throws IllegalArgumentException if the ArrayList passed has zero elements in it.
     */
    public String splice(ArrayList<Item> mediaItems, VideoEditor.ExportProgressListener progressListener) {
        // Rejects an empty list before any ffmpeg work starts.
        if (0 == mediaItems.size()) throw new IllegalArgumentException("No media items passed to splice.");
        return ffmpegSplice(mediaItems, progressListener);
    }

    /**
     * Splices the given items with ffmpeg into a new file in the project directory.
     * 
     * @return the path of the output file, or null if the splice could not be started
     */
    public String ffmpegSplice(ArrayList<Item> mediaItems, VideoEditor.ExportProgressListener progressListener) {

        // Converts each Item to a MediaDesc carrying its start, clip length and total length,
        // keeping the input order.
        ArrayList<MediaDesc> rendererInput = new ArrayList<MediaDesc>();
        for (Item item : mediaItems) {
            MediaDesc desc = new MediaDesc();
            desc.path = item.getPath();
            desc.setStartTime(item.getBeginOffset());
            desc.setDuration(item.getClipDuration());
            desc.totalDuration = item.getTotalDuration();
            rendererInput.add(desc);
        }

        String f = null;
        try {
            FfmpegController controller = new FfmpegController(mContext);
            (new File(mProjectDir)).mkdirs();
            // The millisecond clock gives each splice its own file name within the project
            // directory.
            final String outputFile = mProjectDir + System.currentTimeMillis() + ".mp4";
            
            ShellUtils.ShellCallback sc = new ShellUtils.ShellCallback() {

                @Override
                public void progress(int progress) {
                    // Progress is forwarded without a null check, so progressListener must be
                    // non-null. The output path goes in the file-name argument.
                    progressListener.onProgress(null, outputFile, progress);
                    
                }
                
                @Override
                public void shellOut(String shellLine) {
                    
                }
                
                @Override
                public void processComplete(int exitValue) {
                    Logging.Log("Exit value: " + exitValue);
                    // An exit value of 1 ends the callback early.
                    if (1 == exitValue) {
                        return;
                    }
                    File splicedOutput = new File(outputFile);
                    if (!splicedOutput.exists()) {
                    }
                }
            };
            MediaDesc out = new MediaDesc();
            // Set before the splice runs, so null is returned only if FfmpegController
            // construction fails. A failure inside controller.splice still returns this path.
            f = outputFile;
            out.path = outputFile;
            controller.splice(rendererInput, out, sc);
        }
        catch (FileNotFoundException e) {
            Logging.Log(e);
        }
        catch (IOException e) {
            Logging.Log(e);
        }
        catch (Exception e) {
            Logging.Log(e);
        }

        return f;
    }

    /**
     * Takes in a list of media files and creates splices.
     * 
     * If the ArrayList is empty, the ArrayList returned is empty.
     * 
     * @param selectedFiles the media files to splice
     * @return an ArrayList of splices to render
     */
    public ArrayList<Item> spliceEvenly(ArrayList<MediaFile> selectedFiles) {
        // Empty input short-circuits to a new empty list rather than entering the planner.
        if (selectedFiles.isEmpty()) return new ArrayList<Item>();
        else return determineSpliceClips(selectedFiles);
    }

    /**
     * Orders the files by MediaFile's natural ordering and repeatedly polls the first one. For
     * each polled file it cuts a splice whose end depends on where the next queued file begins,
     * trims or drops the other queued files that the splice covers, and re-queues the rest of the
     * polled file.
     */
    public static ArrayList<Item> determineSpliceClips(ArrayList<MediaFile> dbItems) {
        // A list whose add merges contiguous splices from the same file.
        ArrayList<Item> splicedItems = new ArrayList<Item>() {
            private static final long serialVersionUID = 3608593828197903116L;

            // merges a splice that directly continues the previous one from the same file
            @Override
            public boolean add(Item splice) {
                boolean added = false;
                Item previousSplice = this.isEmpty() ? null : this.get(this.size() - 1);
                // Merges only when the new splice's begin reference is exactly one past the
                // previous end reference and both come from the same path.
                if (previousSplice != null &&
                    previousSplice.getEndOffsetRef() + 1 == splice.getBeginOffsetRef() &&
                    previousSplice.getPath().equals(splice.getPath())) {
                    // For example, a previous end ref of 3999 and a new begin ref of 4000 on the
                    // same path extend the previous splice to the new end offset. The new Item is
                    // never stored, yet add still reports true.
                    previousSplice.setEndOffset(splice.getEndOffset());
                    added = true;
                } else added = super.add(splice);
                return added;
            }
        };

        //create a list of items to consider based on their durations
        PriorityQueue<MediaFile> fileQueue = new PriorityQueue<MediaFile>(dbItems);
        {
            for (Iterator<MediaFile> it = fileQueue.iterator(); it.hasNext();) {
                MediaFile file = it.next();
                // Files shorter in total than MIN_CLIP_DURATION never enter the plan.
                if (file.getTotalDuration() < MIN_CLIP_DURATION) {
                    it.remove();
                }
            }
        }
        if (fileQueue.isEmpty()) return splicedItems;

        //start pulling out the clips
        while (!fileQueue.isEmpty()) {
            MediaFile file = fileQueue.poll();
            // Counts how often each file is used, across requeues, on the caller's object.
            file.usedCount += 1;
            Item splice = new Item(file);
            if (fileQueue.isEmpty()) {
                // The last file left in the queue runs to its end time.
                splice.setEndOffsetRef(splice.getEndTime());
                splicedItems.add(splice);
                continue;
            }
            else {
                MediaFile nextFile = fileQueue.peek();
                // When the splice ends before the next file begins, it keeps the rest of its file,
                // ending at total duration minus one.
                if (splice.getEndTime() < nextFile.getBeginOffsetRef()) {
                    splice.setEndOffset(splice.getTotalDuration() - 1);
                    splicedItems.add(splice);
                    continue;
                }
                else if (splice.getBeginOffsetRef() < nextFile.getBeginOffsetRef()) {
                    // Stops one before the next file begins. For example, a begin of 1000 and a
                    // next begin of 3000 give an end of 2999. If the resulting clip is too short,
                    // the end is pushed to 1000+4000-1 = 4999.
                    splice.setEndOffsetRef(nextFile.getBeginOffsetRef() - 1);
                    if (splice.getClipDuration() < MIN_CLIP_DURATION)
                        splice.setEndOffsetRef(splice.getBeginOffsetRef() + MIN_CLIP_DURATION - 1);
                }
                else {
                    // When the next file begins no later than this one, the splice takes a window
                    // of MIN_CLIP_DURATION length, ending at begin+3999.
                    splice.setEndOffsetRef(splice.getBeginOffsetRef() + MIN_CLIP_DURATION - 1);
                }
                long clipDuration = splice.getClipDuration();
                if (clipDuration < MIN_CLIP_DURATION)
                    splice.setEndOffsetRef(splice.getBeginOffsetRef() + (MIN_CLIP_DURATION - clipDuration) - 1);
                splicedItems.add(splice);
                //update the array for the next splice
                for (Iterator<MediaFile> it = fileQueue.iterator(); it.hasNext();) {
                    MediaFile f = it.next();
                    if (f.getBeginOffsetRef() <= splice.getEndOffsetRef() &&
                        f.getEndTime() > splice.getEndOffsetRef()) {
                        // A queued file that spans the splice's end is moved to begin just after
                        // it.
                        f.setBeginOffsetRef(splice.getEndOffsetRef() + 1);
                    }
                    else if (f.getEndTime() <= splice.getEndOffsetRef()) {
                        // Files that end at or before the splice's end are dropped; continue skips
                        // the length check for them.
                        it.remove();
                        continue;
                    }
                    // Files whose remaining clip falls below MIN_CLIP_DURATION are dropped.
                    if (f.getClipDuration() < MIN_CLIP_DURATION) {
                        it.remove();
                    }
                }
                // Re-queues the polled file if it runs past the splice, starting just after the
                // splice's end, so it can yield further splices.
                if (splice.getEndTime() > splice.getEndOffsetRef()) {
                    file.setBeginOffsetRef(splice.getEndOffsetRef() + 1);
                    fileQueue.add(file);
                }
            }
        }
        return splicedItems;
    }

}
