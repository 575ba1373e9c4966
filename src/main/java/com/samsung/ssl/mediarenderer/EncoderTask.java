package com.samsung.ssl.mediarenderer;

import android.app.Notification;
import android.app.Notification.Builder;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.provider.MediaStore.Video;
import android.util.Log;

import java.io.File;

/**
 * Base for a background encode run by EncoderService. initialize(EncoderService) must run before
 * run(), cancel() or the hide methods, because the service and NotificationManager are set there.
 * setShowEncodingProcess, setShowCompletedNotification, setEncoderTitle and setEncoderDescription
 * must be called before initialize, because their values are copied into the builders there.
 */
public abstract class EncoderTask implements Runnable {
    public interface EncoderTaskListener {
        public void onEncoderTaskComplete(EncoderTask task);
        public void onEncoderTaskFailed(EncoderTask task, Throwable thrown);
    }
     
    public final static String ACTION_CANCEL = "com.samsung.ssl.mediarenderer.intent.action.SEND";
    private final static int REQUEST_CANCEL = 1;
    
    private EncoderTask mDaisyChaniedTask;
    private EncoderService mEncoderService;
    protected EncoderTaskListener mListener;
    private int mTaskId;
    
    private int mCurrentProgress;
    
    private NotificationManager mNotificationManager;
    private String mTitle;
    private String mDescription;
    
    private Intent mIntent;
    private Builder mEncodingProcessNotification;
    private Builder mEncodingProcessCompleted;

    private boolean mShowEncodingProcess;
    private int mEncodingProgressNotificationId;
    private int mEncodingProgressNotificationIconResId;
    private boolean mEncodingProgressOngoing;
    private int mEncodingProgressCancelIconResId;
    private int mEncodingProgressCancelTextResId;

    private boolean mShowCompletedNotification;
    private int mEncodingFinishedNotificationId;
    private int mEncodingFinishedNotificationIconResId;
    private int mEncodingFinishedNotificationTitleResId;
    private int mEncodingFinishedNotificationIconPlayResId;
    private int mEncodingFinishedNotificationPlayTitleResId;
    private int mEncodingFinishedNotificationIconShareResId;
    private int mEncodingFinishedNotificationShareTitleResId;

    protected String mSessionStorageDirectory;
    protected String mOutputFilePath;

    private boolean mAddToMediaLibrary;
    private boolean mIsAltered;

    private final Object mCompletionWaitLock = new Object();
    private boolean mLastStageDone;
    private int mLastStageExitValue;
    
    public EncoderTask(String sessionStorageDirectory) {
        mSessionStorageDirectory = sessionStorageDirectory;
    }
    
    public EncoderTask(EncoderTask daisyChainedTask, String sessionStorageDirectory) {
        this(sessionStorageDirectory);
        mDaisyChaniedTask = daisyChainedTask;
    }
    
    /**
     * A Throwable thrown from encoderTaskComplete, including one thrown by a listener, also lands
     * in encoderTaskFailed. So a listener can get the failure callback after its complete
     * callback.
     */
    public void run() {
        try {
            encode(mEncoderService);
            encoderTaskComplete();
        } catch (Throwable t) {
            encoderTaskFailed(t);
        }
    }

    /**
     * Order: log, remove the progress notification, run the subclass hook, then tell the listener.
     */
    private void encoderTaskFailed(Throwable t) {
        Log.e("EncoderService", t.getMessage(), t);
        cancelProgressNotification();
        onEncoderTaskFailed(t);
        // Callback to any listeners
        if (mListener != null) {
            mListener.onEncoderTaskFailed(this, t);
        }
    }
    
    /**
     * Called if the task fails.
     * Allows task specific clean up.
     */
    protected void onEncoderTaskFailed(Throwable t) {}
    
    /**
     * The progress notification is removed before anything else, in both the chained and the final
     * branch.
     */
    private void encoderTaskComplete() {
        cancelProgressNotification();
        final boolean daisyChained = mDaisyChaniedTask != null;
        
        // Only the chained task's encode runs, with this task's service. Its initialize and
        // completion handling never run, and this task shows no completion notification, adds
        // nothing to the library and sends no complete callback.
        if (daisyChained) {
            try {
                // If the task is daisy chained no completion notification is presented
                // for this task. If the daisy chained task fails,
                // onEncoderTaskFailed(Throwable t) is called.
                mDaisyChaniedTask.encode(mEncoderService);
            } catch (Exception e) {
                // A chained failure is reported as this task's failure, and the listener receives
                // this task, not the chained one.
                encoderTaskFailed(e);
            }
        } else {
            // True when setShowCompletedNotification was called and hideCompletedNotification was not.
            if (mShowCompletedNotification) {
                if (mIntent != null) {
                    // This changes the caller's Intent: its data and type are replaced with the
                    // output file Uri.
                    mIntent.setDataAndType(getData(), "video/*");
                    Log.d("EncoderService", "Setting data to: " + getData());
                    Log.d("EncoderService", "Intent action: " + mIntent.getAction());
                }
            	Resources res = mEncoderService.getResources();
            	/**
            	 * Video share intent
            	 */
            	Intent shareIntent = new Intent(Intent.ACTION_SEND);
            	shareIntent.setDataAndType(getData(), "video/*");
            	shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            	// All three PendingIntents use request code 0. PendingIntents match by request
            	// code and Intent.filterEquals, so share and play stay apart by action. With
            	// mIntent null, the content intent is the same PendingIntent as play.
            	PendingIntent pendingShareIntent = PendingIntent.getActivity(getEncoderService(), 0, 
                        shareIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            	
            	
            	/**
            	 * Video play intent
            	 */
            	Intent playIntent = new Intent(Intent.ACTION_VIEW);
            	playIntent.setDataAndType(getData(), "video/*");
                PendingIntent pendingPlayIntent = PendingIntent.getActivity(getEncoderService(), 0, 
                        playIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                
                
                /**
                 * Content intent: the completed intent if set, else the play intent
                 */
                PendingIntent pendingContentIntent = PendingIntent.getActivity(getEncoderService(), 0, 
                        mIntent != null? mIntent : playIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                
                // The task id offsets the notification id so each task keeps its own completion
                // notification: id 200 and task 3 post as 203.
                mNotificationManager.notify(mEncodingFinishedNotificationId + mTaskId, 
                        mEncodingProcessCompleted                            
                            .addAction(mEncodingFinishedNotificationIconShareResId, 
                                  res.getString(mEncodingFinishedNotificationShareTitleResId), pendingShareIntent)
                            .addAction(mEncodingFinishedNotificationIconPlayResId, 
                            		 res.getString(mEncodingFinishedNotificationPlayTitleResId), pendingPlayIntent)
                            .setContentIntent(pendingContentIntent).build());
            }
            // The library insert runs after the notification and before onEncoderTaskComplete and
            // the listener.
            if (mAddToMediaLibrary) {
                addToSystemLibrary();
                
            }
            onEncoderTaskComplete();
            // Callback to any listeners
            if (mListener != null) {
                mListener.onEncoderTaskComplete(this);
            }
        }
    }

    public Uri getData() {
        // Needs a non-null output path; new File(null) throws NullPointerException.
        return Uri.fromFile(new File(getOutputFilePath()));
    }

    private void cancelProgressNotification() {
        // No task id offset, so tasks sharing a progress id share one progress notification.
        mNotificationManager.cancel(mEncodingProgressNotificationId);
    }
    
    /**
     * Override if Service needs to take action upon completion of this Task.
     * Executed before listeners of this Task are notified.
     */
    protected void onEncoderTaskComplete() {}
    
    /**
     * Prepares this Task for execution in the EncoderService
     * and sets up its progress and completed Notifications.
     * @param service the EncoderService executing this Task.
     */
    final void initialize(EncoderService service) {
        // Each notification is set up only if its setShow method was called.
        mEncoderService = service;
        mCurrentProgress = 0;
        
    	Resources res = mEncoderService.getResources();
        mNotificationManager =
                (NotificationManager)mEncoderService.getSystemService(Context.NOTIFICATION_SERVICE);
        // Setup Progress Notification
        if (mShowEncodingProcess) {
            Intent cancelIntent = new Intent(getEncoderService(), EncoderService.class);
            cancelIntent.setAction(ACTION_CANCEL);
            // FLAG_ONE_SHOT makes the cancel action usable once. It starts EncoderService with
            // ACTION_CANCEL.
            PendingIntent pendingCancelIntent = PendingIntent.getService(getEncoderService(), 
                        REQUEST_CANCEL, cancelIntent, PendingIntent.FLAG_ONE_SHOT);
            
            // The builder is only prepared here, not posted. mCurrentProgress is 0, so
            // onProgress(0) posts nothing, and the notification first appears at the first other
            // value.
            mEncodingProcessNotification = new Notification.Builder(service)
                        .setSmallIcon(mEncodingProgressNotificationIconResId)
	                    .setContentTitle(mTitle)
	                    .setContentText(mDescription)
	                    .setProgress(100, 0, false)
	                    .setOngoing(mEncodingProgressOngoing)
	                    .addAction(mEncodingProgressCancelIconResId,
	                    		res.getString(mEncodingProgressCancelTextResId),
	                            pendingCancelIntent);
        }

        // Setup Completed Notification
        if (mShowCompletedNotification) {           
            // Auto cancel removes the completion notification when it is tapped.
            mEncodingProcessCompleted = new Notification.Builder(service)
            .setAutoCancel(true)
            .setSmallIcon(mEncodingFinishedNotificationIconResId)
            .setContentTitle(res.getString(mEncodingFinishedNotificationTitleResId))
            .setContentText(mTitle);
        }
    }
    
    /**
     * The encode method called by this Task.
     * @param context the EncoderService executing this Task.
     * @throws an Exception if anything goes wrong.
     */
    public abstract void encode(Context context) throws Exception;
    
    /**
     * Immediately halt encoding in progress.
     * Called at the end of cancel().
     */
    abstract void onCancel();
    
    /**
     * Sets whether the output of this task is altered.
     * @param isAltered the altered state.
     * @return this EncoderTask.
     */
    public EncoderTask setIsAltered(boolean isAltered) {
        mIsAltered = isAltered;
        return this;
    }
    
    /**
     * Gets the EncoderService that is executing this Task.
     */
    protected EncoderService getEncoderService() {
        return mEncoderService;
    }
    
    protected String getSessionStorageDirectory() {
        return mSessionStorageDirectory;
    }
    
    /**
     * Called for the progress of a task.
     * @param progress the progress of the task. Use -1 signed integer for continuous ongoing progress.
     */
    /**
     * Called by the last ffmpeg stage's callback: a success reports 100, and either way
     * waitForLastStage returns.
     */
    protected void onLastStageComplete(int exitValue) {
        if (exitValue == 0)
            onProgress(100);
        synchronized (mCompletionWaitLock) {
            mLastStageExitValue = exitValue;
            mLastStageDone = true;
            mCompletionWaitLock.notifyAll();
        }
    }

    /** Blocks encode until the last stage has completed; a failed last stage fails the encode. */
    protected void waitForLastStage(String stage) throws Exception {
        synchronized (mCompletionWaitLock) {
            while (!mLastStageDone)
                mCompletionWaitLock.wait();
            if (mLastStageExitValue != 0)
                throw new Exception(stage + " failed: " + mLastStageExitValue);
        }
    }

    public synchronized void onProgress(int progress) {
        // Posts only when the value changes and the progress builder exists. A second call with
        // the same value is ignored.
        if (mEncodingProcessNotification != null && mShowEncodingProcess
                && mCurrentProgress != progress) {
            mCurrentProgress = progress;
            if (-1 == progress) {
                // With indeterminate true the 50 is not drawn.
                mEncodingProcessNotification.setProgress(100, 50, true);
            } else {
                mEncodingProcessNotification.setProgress(100, progress, false);
            }
            mNotificationManager.notify(mEncodingProgressNotificationId, 
                    mEncodingProcessNotification.build());
        }
    }
    
    /**
     * Show the completed notification upon task completion.
     * @param notificationId The id for the notification.
     * @param iconResId The icon resource id for the Notification.
     * @param titleResId The resource id to the title of the notification.
     * @param playResId The resource id for the play button.
     * @param playStringId The string resource for the play button.
     * @param shareResId The resource id for the share button.
     * @param shareStringId The string resource for the share button.
     * @return this EncoderTask.
     */
    public EncoderTask setShowCompletedNotification(int notificationId, int iconResId,
            int titleResId, int playResId, int playStringId, int shareResId, int shareStringId) {
        mShowCompletedNotification = true;
        mEncodingFinishedNotificationId = notificationId;
        mEncodingFinishedNotificationIconResId = iconResId;
        mEncodingFinishedNotificationTitleResId = titleResId;
        mEncodingFinishedNotificationIconPlayResId = playResId;
        mEncodingFinishedNotificationPlayTitleResId = playStringId;
        mEncodingFinishedNotificationIconShareResId = shareResId;
        mEncodingFinishedNotificationShareTitleResId = shareStringId;
        return this;
    }
    
    /**
     * Do not show the Notification upon completion of this Task.
     * Useful for daisy chained Tasks.
     */
    public void hideCompletedNotification() {
        // This removes the progress notification, not a completion one, and needs initialize
        // first.
        mShowCompletedNotification = false;
        mNotificationManager.cancel(mEncodingProgressNotificationId);
    }

    /**
     * Sets the title of the Encoder Task. 
     * This is the title displayed in the Encoder Progress
     * and Task Complete Notification when present.
     * @param title the title to set
     * @return this EncoderTask.
     */
    public EncoderTask setEncoderTitle(String title) {
        mTitle = title;
        return this;
    }
    
    /**
     * Sets the description of the Encoder Task. 
     * This is the description displayed in the Encoder Progress
     * Notification when present.
     * @param description
     * @return this EncoderTask.
     */
    public EncoderTask setEncoderDescription(String description) {
        mDescription = description;
        return this;
    }
    
    /**
     * Show the progress of task. 
     * Progress will be shown as a percentage value between 0 and 100.
     * @param notificationId The notification id for this Notification
     * @param iconResId The small icon resource id for the Notification
     * @param cancelIconId The resource id for the cancel button
     * @param cancelStringId The resource id for the title of the cancel button
     * @param progressOngoing <b>true</b> if the task is ongoing, else <b>false</b>.
     * @return this EncoderTask.
     */
    public EncoderTask setShowEncodingProcess(int notificationId, 
            int iconResId, int cancelIconId, int cancelStringId, boolean progressOngoing) {
        mShowEncodingProcess = true;
        mEncodingProgressNotificationId = notificationId;
        mEncodingProgressNotificationIconResId = iconResId;
        mEncodingProgressOngoing = progressOngoing;
        mEncodingProgressCancelIconResId = cancelIconId;
        mEncodingProgressCancelTextResId = cancelStringId;
    	return this;
    }

    /**
     * Hides both Notifications.
     * Useful when presenting a new Notification on the end of a daisy chain of Tasks.
     */
    public void hideEncodingProcess() {
        // After this, onProgress posts nothing until setShowEncodingProcess is called again.
        hideCompletedNotification();
        mShowEncodingProcess = false;
        mNotificationManager.cancel(mEncodingProgressNotificationId);
    }
    
    /**
     * Sets the activity Intent to start upon the completion of this Task. 
     * This is the Intent launched when the encoder Complete Notification is clicked.
     * If null this is not used.
     * @param intent the Intent to start.
     * @return this EncoderTask.
     */
    public EncoderTask setEncoderCompletedIntent(Intent intent) {
        mIntent = intent;
    	return this;
    }
    
    public Builder getEncoderCompletedNotification() {
    	return mEncodingProcessCompleted;
    }
    /**
     * Sets an EncoderTaskListener to be notified when 
     * the event occurs.
     * @param listener the EncoderTaskListener to notify.
     * @return this EncoderTask.
     */
    public EncoderTask setTaskListener(EncoderTaskListener listener) {
        mListener = listener;
        return this;
    }
    
    public void setTaskId(int id) {
        mTaskId = id;
    }
    
    public String getOutputFilePath() {
        return mOutputFilePath;
    }
    
    /**
     * Sets the output path for the result object of this EncoderTask.
     * @param path the output file path.
     * @return this EncoderTask.
     */
    public EncoderTask setOutputFilePath(String path) {
        mOutputFilePath = path;
        return this;
    }
    
    /**
     * Should the file produced by this Task be added to 
     * the system media library.
     * @param addToLibrary <b>true</b> if the resulting media file should be added to 
     * the system media library.
     * @return this EncoderTask.
     */
    public EncoderTask setAddToSystemLibrary(boolean addToLibrary) {
        mAddToMediaLibrary = addToLibrary;
        return this;
    }
    
    /**
     * Cancels this Task.
     * onCancel() will always be called to clean up Task specific resources.
     */
    public void cancel() {
        // Notifications go first, then the subclass stops its own work. Nothing here interrupts
        // the thread in run().
        hideEncodingProcess();
        onCancel();
    }
    
    /**
     * Adds the resulting video to the system Video Media Library.
     * Called immediately before onEncoderTaskComplete();
     */
    protected void addToSystemLibrary() {
        ContentValues values = new ContentValues(7);
        File file = new File(getOutputFilePath());
        
        // Nothing is inserted when the output file does not exist.
        if (file.exists()) {
            values.put(Video.Media.TITLE, file.getName());
            values.put(Video.Media.DISPLAY_NAME, file.getName());
            values.put(Video.Media.MIME_TYPE, "video/*");
            // The row points at the file by absolute path in the external video table.
            values.put(Video.Media.DATA, getOutputFilePath());
            
            Uri videoTable = Uri.parse("content://media/external/video/media");
            getEncoderService().getContentResolver().insert(videoTable, values);
        }
    }
}
