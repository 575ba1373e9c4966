/*
 * Writes and reads project archives, which are zip files holding a "project" header entry followed
 * by one entry per media file. The header stores, in order, the project name, the count of
 * sources, one string per source and the total byte count of their files; import reads the same
 * fields in the same order. Exports run on a static single-thread executor and report through
 * ArchiveProgressListener, optionally wrapped in a notification flow. Imports run as an AsyncTask
 * that reads the header, points each source at an existing file or at a file in the import folder,
 * extracts only what is missing, and reports progress to the listener.
 */
package com.samsung.directormode.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.koushikdutta.async.http.libcore.IoUtils;
import com.samsung.groupcamera.providers.utils.Source;
import com.samsung.groupcameraservice.R;
import com.samsung.ssl.chordservice.utils.logging.Logging;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Handles the import/export of a .dpx file. These files are merely zip archives
 * containing a binary representation of a project and all of the required data
 * in order to view/edit the project on another device.
 */
public class ProjectArchiver {
    /**
     * Shared by every instance, so exports run one at a time in the order they were submitted.
     */
    private static ExecutorService mExportTask = Executors.newSingleThreadExecutor();
    /**
     * Next export notification id, shared by all instances.
     */
    private static int sExportId = ASPExtras.NOTIFICATION_EXPORT;

    /**
     * Holds only the most recent import; cancel acts on that one and never on exports.
     */
    private AsyncTask<String,Void,Collection<Source>> mCurrentTask;

    /**
     * Export calls onProgress, onComplete and onError from its executor thread; import calls all
     * five callbacks from the AsyncTask's background thread.
     */
    public interface ArchiveProgressListener {
        public void onStarted(Collection<Source> sources, String sessionPath);
        public void onProgress(long current, long total);
        public void onError(Exception ex);
        public void onComplete(Collection<Source> sources, String importDir, String timeline);
        public void onFileProgress(Source file, long current, long total);
    }

    public void exportArchive(final Context context, Source[] sources, String exportDir, final String timeline) {
        ArrayList<Source> asList = new ArrayList<Source>();
        for (Source src : sources) {
            asList.add(src);
        }

        exportArchive(context, asList, exportDir, timeline);
    }

    public void exportArchive(final Context context, Collection<Source> sources,
                              String exportDir, final  String timeline) {
        // The ongoing builder carries progress; completeBuilder later replaces it under the same
        // id with either the error text or the finished message and share action.
        final Notification.Builder builder = new Notification.Builder(context)
                                            .setSmallIcon(R.drawable.ic_stat_export_project)
                                            .setContentTitle(context.getString(R.string.exporting, timeline))
                                            .setContentText(context.getString(R.string.exporting_text))
                                            .setOngoing(true);
        final Notification.Builder completeBuilder = new Notification.Builder(context)
                .setSmallIcon(R.drawable.ic_stat_export_project)
                .setContentTitle(context.getString(R.string.exporting, timeline));

        // The id is taken before incrementing; from 1199 the counter reaches 1200, 1201 exceeds
        // the max, and it resets to 1000, so ids 1000 to 1199 are used.
        final int notificationId = sExportId++;

        if (sExportId+1 > ASPExtras.NOTIFICATION_EXPORT_MAX) {
            sExportId = ASPExtras.NOTIFICATION_EXPORT;
        }

        final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        exportArchive(sources, exportDir, timeline, new ArchiveProgressListener() {

            @Override
            public void onStarted(Collection<Source> sources, String exportDir) {
                builder.setProgress(100, 0, true);
                manager.notify(notificationId, builder.build());
            }

            @Override
            public void onProgress(long current, long total) {
                // Total bytes become the bar's maximum and the bytes written so far its position.
                builder.setProgress((int) total, (int) current, false);
                manager.notify(notificationId, builder.build());
            }

            @Override
            public void onError(Exception ex) {
                // Shown under the same id, so it replaces the progress notification.
                completeBuilder.setContentText(ex.getMessage());
                manager.notify(notificationId, completeBuilder.build());
            }

            @Override
            public void onComplete(Collection<Source> sources, String exportDir, String timeline) {
                // Here exportDir holds the absolute path of the written archive, which becomes the
                // shared zip data.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setDataAndType(Uri.fromFile(new File(exportDir)), "application/zip");
                shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                PendingIntent pIntent = PendingIntent.getActivity(context, 0, shareIntent, PendingIntent.FLAG_CANCEL_CURRENT);

                completeBuilder.addAction(R.drawable.ic_action_share, context.getString(R.string.share), pIntent);
                completeBuilder.setContentIntent(pIntent);
                completeBuilder.setContentText(context.getString(R.string.exporting_complete, timeline));
                manager.notify(notificationId, completeBuilder.build());
            }

            @Override
            public void onFileProgress(Source file, long current, long total) {
            }
        });
    }
    public void exportArchive(Source[] sources, String exportDir, final String timeline,
                              ArchiveProgressListener progressListener) {
        ArrayList<Source> asList = new ArrayList<Source>();
        for (Source src : sources) {
            asList.add(src);
        }
        exportArchive(asList, exportDir, timeline, progressListener);
    }

    /**
     * Returns the failure instead of throwing; null means ZipFile could open the file as a zip.
     * Import rethrows a non-null result.
     */
    public static Exception isValid(File zipFile) {
        ZipFile archive = null;

        try {
            archive = new ZipFile(zipFile);
            return null;
        } catch (ZipException e) {
            return e;
        } catch (IOException e) {
            return e;
        } finally {
            IoUtils.closeQuietly(archive);
        }
    }

    /**
     * exportDir is the archive path itself, and the extension is appended when missing, so
     * "/sdcard/x" becomes "/sdcard/x.dpx".
     */
    public void exportArchive(final Collection<Source> sources, final String exportDir,
                              final String name, final ArchiveProgressListener progressListener) {
        final String archiveFileName = exportDir;

        mExportTask.execute(new Runnable() {
            // Byte counters for this export alone, reset at the start of run and accumulated
            // across all files.
            private long mTotal, mCurrent;
            // One buffer reused for every file this export copies.
            byte[] buffer = new byte[65204];

            @Override
            public void run() {
                mTotal = 0;
                mCurrent = 0;

                File exportFile = new File(archiveFileName.endsWith(ASPExtras.ARCHIVE_EXTENSION) ? archiveFileName :
                                                archiveFileName + ASPExtras.ARCHIVE_EXTENSION);

                FileOutputStream fos = null;
                ZipOutputStream zip = null;

                try {
                    exportFile.getParentFile().mkdirs();

                    fos = new FileOutputStream(exportFile);
                    zip = new ZipOutputStream(fos);
                    // The header entry must come first, since import reads the first entry as the
                    // header.
                    ZipEntry ze = new ZipEntry("project");
                    zip.putNextEntry(ze);

                    DataOutputStream out = new DataOutputStream(zip);
                    out.writeUTF(name);

                    List<Source> outputSources = new ArrayList<Source>();
                    // Sources whose file is empty or absent (length 0) are left out of both the
                    // header and the file entries.
                    for (Source source : sources) {
                        if (source.getFile().length() > 0)
                            outputSources.add(source);
                    }

                    out.writeInt(outputSources.size());

                    for (Source source : outputSources) {
                        out.writeUTF(source.toString());
                        mTotal += source.getFile().length();
                    }

                    // Written after the source list; import reads it only after reading every
                    // source string.
                    out.writeLong(mTotal);
                    out.flush();
                    // The header bytes are flushed into the zip before its entry is closed, so
                    // they stay in the "project" entry.
                    zip.closeEntry();

                    for (Source source : outputSources) {
                        // Each file entry is named by the file's absolute path, which import uses
                        // to look the source up.
                        compressFile(zip, source.getFile());
                    }

                    zip.close();
                    fos.close();

                    // Reports 100 percent, then completion with the original sources, including
                    // any skipped, and the archive's absolute path.
                    if (progressListener != null) {
                        progressListener.onProgress(mTotal, mTotal);
                        progressListener.onComplete(sources, exportFile.getAbsolutePath(), name);
                    }
                } catch (IOException e) {
                    try {
                        if (fos != null)
                            fos.close();
                    } catch (IOException e1) {
                    }

                    // A partially written archive is removed before the error is reported.
                    if (exportFile.exists())
                        exportFile.delete();

                    if (progressListener != null)
                        progressListener.onError(e);

                    Logging.Log(e);
                }
            }

            private void compressFile(ZipOutputStream zip, File fileToZip) throws IOException {
                if (fileToZip == null || !fileToZip.exists())
                    return;

                // The entry name is the full absolute path, not just the file name.
                ZipEntry ze = new ZipEntry(fileToZip.getAbsolutePath());
                zip.putNextEntry(ze);

                ze.setSize(fileToZip.length());
                FileInputStream fi = new FileInputStream(fileToZip);

                BufferedOutputStream out = new BufferedOutputStream(zip);
                BufferedInputStream in = new BufferedInputStream(fi);

                int count = -1;
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);

                    // Progress is reported after every buffer and counts bytes across all files
                    // against the header total.
                    mCurrent += count;

                    if (progressListener != null)
                        progressListener.onProgress(mCurrent, mTotal);
                }

                // The buffered wrapper must be flushed before closeEntry, or its remaining bytes
                // would not land in this entry.
                out.flush();
                zip.closeEntry();
                fi.close();
            }
        });
    }

    /**
     * Import needs a non-null listener, because onStarted and onFileProgress are called without a
     * null check. The task's result is always null, so every outcome arrives through the listener.
     */
    public void importArchive(final String archiveFileName, final String importDirectory, final ArchiveProgressListener progressListener) {
        mCurrentTask = new AsyncTask<String, Void, Collection<Source>>() {
            private long mTotal, mCurrent;

            byte[] buffer = new byte[650204];

            @Override
            protected Collection<Source> doInBackground(String... params) {
                mTotal = 0;
                mCurrent = 0;

                InputStream fis = null;
                ZipInputStream zis = null;
                HashMap<String, Source> sources = new HashMap<String, Source>();

                try {
                    // An unreadable archive is thrown into the catch below, so the listener gets
                    // onError.
                    Exception archiveV = ProjectArchiver.isValid(new File(archiveFileName));

                    if (archiveV != null)
                        throw archiveV;

                    fis = new FileInputStream(archiveFileName);
                    zis = new ZipInputStream(new BufferedInputStream(fis));

                    // The first entry is the project header written by export.
                    ZipEntry ze = zis.getNextEntry();
                    if (ze == null) {
                        zis.close();
                        throw new IOException("Missing project zip entry.");
                    }

                    DataInputStream in = new DataInputStream(zis);
                    String name = in.readUTF();

                    int numSources = in.readInt();

                    // Stays true only when every source's file already exists at its stored path
                    // or in the import folder, in which case the extraction loop ends after its
                    // first getNextEntry.
                    boolean extractComplete = true;
                    Source source;

                    File sourcePath = new File(importDirectory);
                    sourcePath.mkdirs();

                    // Load all serialized files and build sources list.
                    for (int i=0; i<numSources; i++) {
                        source = Source.parseSource(in.readUTF());
                        // Sources are keyed by their path before any relocation below, matching
                        // the entry names export wrote.
                        sources.put(source.getFile().getAbsolutePath(), source);

                        File f = source.getFile();

                        // A file missing from its stored path is redirected to the same file name
                        // inside the import folder.
                        if (!f.exists()) {
                            String path = f.getName();
                            f = new File(sourcePath, path);

                            if (!f.exists())
                                extractComplete = false;

                            source.setLocalFile(f);
                        }
                    }

                    // Called before the total is read, with a live view of the map's values.
                    progressListener.onStarted(sources.values(), archiveFileName);

                    // Read only after all numSources strings, matching the order export wrote
                    // them.
                    mTotal = in.readLong();

                    while ((ze = zis.getNextEntry()) != null && !extractComplete) {
                        File f = new File(ze.getName());
                        source = sources.get(ze.getName());

                        // f is the entry's stored path and source.getFile() may be the relocated
                        // one; if either exists nothing is extracted, and the larger length is
                        // counted as done.
                        if (f.exists() || source.getFile().exists()) {
                            long fileSize = Math.max(f.length(), source.getFile().length());

                            mCurrent += fileSize;
                            if (progressListener != null)
                                progressListener.onProgress(mCurrent, mTotal);

                            updateProgress(source, fileSize, fileSize);
                        } else {
                            // Extract the file. We know what source this file is for from
                            // the above matching.
                            Logging.Log("Extracting " + ze.getName());

                            // The entry is extracted under its file name inside the import folder,
                            // and the source is pointed there.
                            String dstPath = f.getName();
                            f = new File(sourcePath, dstPath);
                            source.setLocalFile(f);

                            // A copy already in the import folder is counted as done without
                            // rewriting it.
                            if (!f.exists()) {
                                extractFile(ze, zis, source);
                            } else {
                                mCurrent += f.length();

                                if (progressListener != null)
                                    progressListener.onProgress(mCurrent, mTotal);
                            }

                            Logging.Log("  " + mCurrent + "/" + mTotal);
                        }

                        // Skips any unread bytes so the next getNextEntry starts on a clean entry.
                        zis.closeEntry();
                    }

                    // onComplete receives the archive path, not the import folder, as its second
                    // argument.
                    if (progressListener != null) {
                        progressListener.onProgress(mTotal, mTotal);
                        progressListener.onComplete(sources.values(), archiveFileName, name);
                    }

                    zis.close();
                    fis.close();
                } catch (Exception e) {
                    try {
                        if (fis != null)
                            fis.close();
                    } catch (IOException e1) {
                    }

                    if (progressListener != null)
                        progressListener.onError(e);

                    Logging.Log(e);
                }

                return null;
            }

            // Copies the current entry's bytes into the source's file unless that file exists.
            // ZipEntry.getSize returns -1 when a streamed entry's size is unknown, which
            // updateProgress handles.
            private void extractFile(ZipEntry ze, ZipInputStream zis, Source source) throws IOException {
                int count = 0;
                long completed = 0;
                long totalSize = ze.getSize();

                if (!source.getFile().exists()) {
                    OutputStream fos = new BufferedOutputStream(new FileOutputStream(source.getFile()));

                    updateProgress(source, completed, totalSize);

                    while ((count = zis.read(buffer)) > 0) {
                        fos.write(buffer, 0, count);
                        mCurrent += count;

                        if (progressListener != null) {
                            progressListener.onProgress(mCurrent, mTotal);
                            // Reports the per-file count before adding this read, so with
                            // 8192-byte reads of a 100000-byte entry the first report is 0 of
                            // 100000; the call after the loop reports the full count.
                            updateProgress(source, completed, totalSize);
                        }

                        completed += count;
                    }

                    fos.close();
                    updateProgress(source, completed, completed);
                } else {
                    // An existing file is reported as complete at the entry's size.
                    progressListener.onFileProgress(source, totalSize, totalSize);
                }
            }

            private void updateProgress(Source source, long current, long total) {
                // With an unknown total, values are sent negated: 4096 bytes done becomes current
                // -4096 and total -8192.
                if (-1l == total) {
                    // Unknown total size
                    progressListener.onFileProgress(source, -1*current, -2*current);
                } else {
                    progressListener.onFileProgress(source, current, total);
                }
            }
        };

        // Runs with no parameters; doInBackground reads only the captured fields.
        mCurrentTask.execute();
    }

    /**
     * cancel(true) may interrupt the running import's thread; exports on the executor are not
     * affected.
     */
    public void cancel() {
        if (mCurrentTask != null) {
            mCurrentTask.cancel(true);
        }
    }
}
