/*
 * Lists video clips that arrive from a content provider in a FrameSelector, lets the user select
 * and preview them in a CollapsePlayer or live editor, saves or exports them as projects, and
 * hands them to the encoder service. An incoming intent uri, or the provider and project
 * remembered in preferences, goes through updateData and beginUpdate, which register a
 * ContentObserver on the provider's sources uri. Each change re-queries that uri in refreshCursor,
 * and setCursor merges the rows into mReceivedSources, the FrameSelector and the progress views.
 * Actions that need complete media go through handleMediaReady. While files are still
 * transferring, it parks the action id in TransferListAdapter, which re-runs it through doAction
 * once every tracked source reaches 100. Opened projects are kept in a drawer history that is
 * stored as a string set in preferences, and each entry has a screenshot cached on internal
 * storage.
 */
package com.samsung.directormode;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.directormode.frametools.FrameLoadedListener;
import com.samsung.directormode.sources.SecurityCamSource;
import com.samsung.directormode.sources.Source;
import com.samsung.directormode.sources.Track;
import com.samsung.directormode.utils.SaveUtils;
import com.samsung.directormode.widgets.FrameSelector;
import com.samsung.directormode.widgets.MultifileProgressView;
import com.samsung.directormode.widgets.VideoPlayer;
import com.samsung.directormode.widgets.VideoPlayer.Clip;
import com.samsung.groupcamera.VideoTrackProvider;
import com.samsung.ssl.chordservice.utils.IOUtil;
import com.samsung.groupcameraservice.R;
import com.samsung.ssl.chordservice.utils.logging.Logging;
import com.samsung.ssl.mediarenderer.EncoderService;
import com.samsung.ssl.mediarenderer.EncoderTask;
import com.samsung.ssl.mediarenderer.EncoderTaskAcceleratedSplice;
import com.samsung.ssl.mediarenderer.Item;
import com.samsung.ssl.mediarenderer.MultiItem;
import com.samsung.ssl.mediarenderer.libmediacodec.MediaFrameGrabber;
import com.samsung.ssl.mediarenderer.libmediacodec.MediaFrameGrabber.FrameGrabberListener;
import com.samsung.ssl.mediarenderer.libmediacodec.VideoEffects;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Activity for selecting, previewing, live editing and encoding video clips
 * received from a track provider.
 * <p/>
 * The received clips are shown in the FrameSelector, from where the selected
 * ones can be played or encoded. A drawer lists the recently opened projects.
 */
public class FrameSelectorActivity extends Activity {
    /**
     * Directory that encoded videos are written to, a folder inside the public DCIM directory;
     * encode combines it with the name the user typed.
     */
    protected static final String OUTPUT_PATH = new File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
            "Edited Videos").getAbsolutePath();
    private static final String HISTORY_SCREENSHOT_DIRNAME = "history_screenshots";
    private static final String PREFS_PROJECT_NAME = "project_name";
    private static final String PREFS_PROJECT_HISTORY = "project_history";
    private static final String PREFS_PROJECT_FILES = "project_files";
    private static final int RESULT_OPEN_FILE = 0;
    /**
     * Static, so the record of which file paths have been seen complete is shared by every
     * instance of the activity in the process and survives onPause clearing mReceivedSources;
     * setCursor uses it to force such files back to 100 and to clear a grabber cache only once per
     * path.
     */
    private static HashSet<String> mFullyLoaded = new HashSet<String>();
    private Uri mCurrentProjectFile;
    private CollapsePlayer mCollapsePlayer;
    private LiveEditorFragment mLiveEditor;
    private FrameSelector mFrameSelector;
    private MultifileProgressView mProgressView;
    private Uri mSourcesUri;
    private Uri mProviderUri;
    private ContentObserver mContentObserver;
    long mMinStart = Long.MAX_VALUE;
    long mMinRelStart = Long.MAX_VALUE;
    /**
     * Paths of every source row seen since the last closeSources, in arrival order; passed whole
     * to the encoder task, and while it is empty setCursor keeps trying to build filter frames.
     */
    private ArrayList<String> mMediaPaths = new ArrayList<String>();
    private BackKeyHandler mBackHandler;
    Handler mHandler = new Handler();
    private String mTitle;
    /**
     * One preview bitmap per video filter, filled asynchronously by setFilterFrame and shared by
     * reference with the live editor and the collapse player.
     */
    private ArrayList<Bitmap> mFilterFrame = new ArrayList<Bitmap>();
    private VideoEffects mVideoEffects = new VideoEffects(VideoEffects.NO_EFFECT, 0);
    /**
     * When true, prepSources gives selected clips fade-in and fade-out flags; setFadingFilter
     * changes it.
     */
    private boolean mFading = true;
    private SharedPreferences mPrefs;
    private SharedPreferences mProjectHistoryPrefs;
    /**
     * Null until loadProjectHistory runs; the drawer adapter reports zero rows until then, and
     * addSavedFile loads it on demand.
     */
    private ArrayList<FileHistoryItem> mFileHistory;
    private View mDrawerContainer;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private ListView mDrawerList;
    private ContentObserver mSaveObserver;
    private FileHistoryItem mCurrentFileHistoryItem;
    /**
     * Export and save targets chosen in the save dialog; a non-null value tells the next doAction
     * call for the same action to write the file and then reset the field to null.
     */
    private File mExportFile;
    private File mSaveFile;

    private ListView mTransferList;
    private TransferListAdapter mTransferListAdapter;

    /**
     * Last uri passed to open, so asking to open the same project twice in a row does not launch
     * the picker again.
     */
    private Uri mOpenUri;
    /**
     * String form of the last intent data that was loaded; updateData skips data equal to it, and
     * getProjectFile compares it with the live uri.
     */
    private String mLoadedData;
    private MenuItem mLivePlayerMenuItem;
    private MenuItem mPreviewPlayerMenuItem;
    private LinearLayout mTransferListContainer;

    /**
     * Drawer adapter over mFileHistory, showing each project's label and cached screenshot.
     */
    private BaseAdapter mFileHistoryAdapter = new BaseAdapter() {
        /* (non-Javadoc)
         * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh;
            // Reuses the recycled row and its holder when the list supplies one, so the two
            // findViewById lookups run only when a row is inflated.
            if (convertView == null) {
                convertView = LayoutInflater.from(FrameSelectorActivity.this).inflate(R.layout.history_item, null);
                vh = new ViewHolder(convertView);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            // Present file history item
            final FileHistoryItem item = mFileHistory.get(position);
            vh.mLabel.setText(item.getLabel());
            vh.mScreenshot.setImageBitmap(item.getScreenshot());
            return convertView;
        }

        /* (non-Javadoc)
         * @see android.widget.Adapter#getItemId(int)
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        /* (non-Javadoc)
         * @see android.widget.Adapter#getItem(int)
         */
        @Override
        public Object getItem(int position) {
            return mFileHistory.get(position);
        }

        /* (non-Javadoc)
         * @see android.widget.Adapter#getCount()
         */
        @Override
        public int getCount() {
            // mFileHistory is still null before loadProjectHistory, so an empty drawer is reported
            // instead of failing.
            return mFileHistory == null ? 0 : mFileHistory.size();
        }

        /**
         * View holder for this layout
         */
        class ViewHolder {
            private TextView  mLabel;
            private ImageView mScreenshot;

            /**
             * @param convertView
             */
            public ViewHolder(View convertView) {
                mLabel = (TextView) convertView.findViewById(R.id.label);
                mScreenshot = (ImageView) convertView.findViewById(R.id.screenshot);
            }

        }

    };
    /**
     * Sources already merged from the provider, keyed by file path; a row whose path is absent is
     * treated as a new clip, otherwise it updates the stored Source in place.
     */
    private ConcurrentHashMap<String, Source> mReceivedSources = new ConcurrentHashMap<String, Source>();

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView; the overlay mode lets the
        // action bar float over the content, which is why views below are padded by its height.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

        mCollapsePlayer = new CollapsePlayer();
        mLiveEditor = new LiveEditorFragment();

        setContentView(R.layout.frame_selector_activity);

        ActionBar actionbar = getActionBar();
        actionbar.setIcon(R.drawable.ic_launcher_director_mode);
        Drawable videoTitleBar = getResources().getDrawable(R.drawable.video_title_bar_actionbar_bg);
        actionbar.setBackgroundDrawable(videoTitleBar);

        mProgressView = (MultifileProgressView) findViewById(R.id.file_transfer_progress);

        mFrameSelector = (FrameSelector) findViewById(R.id.frame_selector);
        // Top padding equal to the action bar height keeps the first row of clips from sitting
        // under the overlaid action bar.
        mFrameSelector.setPadding(0, getActionbarHeight(), 0, 0);

        mTransferListContainer = (LinearLayout) findViewById(R.id.transfer_list_container);

        mTransferList = (ListView) findViewById(R.id.transfer_list);
        mTransferListAdapter = new TransferListAdapter();
        mTransferList.setAdapter(mTransferListAdapter);

        // Holds the last provider, sources uri, project file and project name, which updateData
        // uses to restore the previous session.
        mPrefs = getSharedPreferences("previous_files", MODE_PRIVATE);

        // Drives the press-back-twice-to-exit behaviour in onKeyDown.
        mBackHandler = new BackKeyHandler(this);

        // **** Show director mode intro screen ***********************************
        SharedPreferences gallery_prefs =
                getSharedPreferences("help_screen_settings", Context.MODE_PRIVATE);
        Boolean isChecked =
                gallery_prefs.getBoolean("HELP_DM_WALKTHROUGH_DO_NOT_SHOW", false);
        // The intro screen is skipped only once the user has set the do-not-show preference; a
        // missing key counts as false, so it is shown on first launch.
        if (!isChecked) {
            Intent dmi = new Intent(this, DirectorModeIntro.class);
            dmi.addFlags(0x40000000);
            startActivity(dmi);
        }
        // The drawer is set up before the intent is handled, so the history list, its adapter and
        // mDrawerToggle already exist when loading a project adds a history entry and when
        // onPostCreate syncs the toggle.
        prepareDrawer();
        // **** Opening media *****************************************************
        onNewIntent(getIntent());

        // Listens for save notifications from the provider. It runs on mHandler, which was created
        // on the main thread, so the history list and adapter can be changed here directly.
        mSaveObserver = new ContentObserver(mHandler) {

            /*
             * (non-Javadoc)
             * @see android.database.ContentObserver#onChange(boolean, android.net.Uri)
             */
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                // The notification uri carries the project it concerns in the file query parameter
                // and the written file in savedFile; notifications for other projects, or those
                // that arrive when no project is open, are ignored.
                String observedFile = uri.getQueryParameter("file");
                String currentProject = null;
                if (mCurrentProjectFile != null)
                    currentProject = mCurrentProjectFile.toString();
                if (observedFile != null && currentProject != null &&
                        observedFile.equals(currentProject)) {
                    // A new history entry is built for the saved file under the current title.
                    // Because equals compares only the file uri, adding it replaces any older
                    // entry for that file and moves it to the front.
                    FileHistoryItem fhi = new FileHistoryItem(getDir(HISTORY_SCREENSHOT_DIRNAME,
                            Context.MODE_PRIVATE),
                            new File(uri.getQueryParameter("savedFile")), mTitle);
                    mCurrentFileHistoryItem = fhi;
                    // Forced, so the saved project gets a fresh screenshot even if the item
                    // already holds one.
                    updateScreenshot(mCurrentFileHistoryItem, true);
                    addSavedFile(fhi);
                }
            }

        };

        // The second argument also delivers changes to descendant uris, which is where the file
        // and savedFile query parameters arrive.
        getContentResolver().registerContentObserver(VideoTrackProvider.SAVE_URI, true,
                mSaveObserver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate, so the observer does not keep delivering to a
        // destroyed activity.
        getContentResolver().unregisterContentObserver(mSaveObserver);
    }

    /**
     * Loads the project history from the preferences.
     */
    private synchronized void loadProjectHistory() {
        // Rebuilds mFileHistory from scratch on every call, so entries added only in memory are
        // replaced by what preferences hold.
        mProjectHistoryPrefs = getSharedPreferences(PREFS_PROJECT_HISTORY,
                Context.MODE_PRIVATE);
        mFileHistory = new ArrayList<FileHistoryItem>();
        HashSet<String> emptyPrefs = new HashSet<String>();
        // Each stored string has the form uri;label written by FileHistoryItem.toString; the empty
        // set is the default when nothing has been saved yet.
        for (String value : mProjectHistoryPrefs.getStringSet(PREFS_PROJECT_FILES, emptyPrefs)) {
            FileHistoryItem item = FileHistoryItem.fromString(getDir(HISTORY_SCREENSHOT_DIRNAME,
                    Context.MODE_PRIVATE), value);
            // fromString returns null for a null value or a uri without a path, and such entries
            // are dropped.
            if (item != null) {
                mFileHistory.add(item);
            }
        }
        mFileHistoryAdapter.notifyDataSetChanged();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onPostCreate(android.os.Bundle)
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggls
        mDrawerToggle.onConfigurationChanged(newConfig);
        // The action bar height can differ between orientations, so both paddings set in onCreate
        // and prepareDrawer are recomputed here.
        mFrameSelector.setPadding(0, getActionbarHeight(), 0, 0);
        mDrawerList.setPadding(0, getActionbarHeight(), 0, 0);
    }

    /**
     * Prepare history list view
     */
    private void prepareDrawer() {
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerContainer = findViewById(R.id.left_drawer_container);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);
        // The drawer list sits under the overlaid action bar too, so it gets the same top padding.
        mDrawerList.setPadding(0, getActionbarHeight(), 0, 0);
        mDrawerList.setAdapter(mFileHistoryAdapter);
        mDrawerList.setOnItemClickListener(new OnItemClickListener() {

            /*
             * (non-Javadoc)
             * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
             */
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Opening goes through open, which starts an external picker activity; the chosen
                // project comes back through onActivityResult and updateData.
                open(mFileHistory.get(position).getFile());
                mDrawerLayout.closeDrawer(mDrawerContainer);
            }
        });

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerToggle = new ActionBarDrawerToggle(this, /* host Activity */
        mDrawerLayout, /* DrawerLayout object */
        R.drawable.ic_drawer, /* nav drawer image to replace 'Up' caret */
        R.string.drawer_open, /* "open drawer" description for accessibility */
        R.string.drawer_close /* "close drawer" description for accessibility */
        ) {
            /* (non-Javadoc)
             * @see android.support.v4.app.ActionBarDrawerToggle#onDrawerClosed(android.view.View)
             */
            @Override
            public void onDrawerClosed(View view) {
                // Restores the project title that onDrawerOpened replaced with the recent-files
                // heading.
                getActionBar().setTitle(mTitle);
            }

            /* (non-Javadoc)
             * @see android.support.v4.app.ActionBarDrawerToggle#onDrawerOpened(android.view.View)
             */
            @Override
            public void onDrawerOpened(View drawerView) {
                getActionBar().setTitle(R.string.recent_files);
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);

        // Loads the stored history into the adapter that was just attached to the drawer list.
        loadProjectHistory();

        findViewById(R.id.camera_icon).setOnClickListener(new OnClickListener() {

            /*
             * (non-Javadoc)
             * @see android.view.View.OnClickListener#onClick(android.view.View)
             */
            @Override
            public void onClick(View v) {
                startGroupCamera();
            }
        });

        findViewById(R.id.return_to_group_camera).setOnClickListener(new OnClickListener() {

            /*
             * (non-Javadoc)
             * @see android.view.View.OnClickListener#onClick(android.view.View)
             */
            @Override
            public void onClick(View v) {
                startGroupCamera();

            }
        });
    }

    /**
     * Take screenshot from loaded video.
     */
    private void updateScreenshot(final FileHistoryItem fileHistoryItem, boolean force) {
        // A missing screenshot is always taken; an existing one is replaced only when force is
        // true.
        if (fileHistoryItem != null && (fileHistoryItem.getScreenshot() == null || force)) {
            Source[] sources = mFrameSelector.getSources();
            if (fileHistoryItem != null && sources.length > 0) {
                for (Source src : sources) {
                    File f = new File(src.getFile());
                    if (f.exists()) {
                        // Each existing source file is asked for a frame, with a listener for when
                        // it arrives later. The returned bitmap is used at once if it is available
                        // now, and doUpdateScreenshot ignores a null, so the screenshot may be set
                        // by either path, or once per source with several files.
                        Bitmap frame = src.getFrame(0, 441, 253, new FrameLoadedListener() {

                            /* (non-Javadoc)
                             * @see com.samsung.directormode.frametools.FrameLoadedListener#onFrameLoaded(long, android.graphics.Bitmap)
                             */
                            @Override
                            public void onFrameLoaded(long ts, Bitmap bmp) {
                                doUpdateScreenshot(fileHistoryItem, bmp);
                            }
                        });
                        doUpdateScreenshot(fileHistoryItem, frame);
                    }
                }
            }
        }
    }

    /**
     * @param frame
     */
    private void doUpdateScreenshot(final FileHistoryItem fileHistoryItem, Bitmap frame) {
        // A null frame means nothing is loaded yet and leaves the item unchanged.
        if (frame != null) {
            fileHistoryItem.setScreenshot(frame);
            // Writes the bitmap to the item's screenshot file, which saveScreenshot skips when
            // that file already exists.
            fileHistoryItem.saveScreenshot();
            // The listener can fire off the main thread, so the adapter is notified on the UI
            // thread.
            runOnUiThread(new Runnable() {

                /* (non-Javadoc)
                 * @see java.lang.Runnable#run()
                 */
                @Override
                public void run() {
                    mFileHistoryAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Starts group camera activity.
     */
    private void startGroupCamera() {
        // Launched through an implicit action, so whichever installed activity handles that action
        // receives it.
        Intent intent = new Intent("com.samsung.groupcamera.action.RUN_GROUP_CAMERA");
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.director_mode, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Cached so that updateMenuVisibility can switch the play item and the live-edit icon;
        // that method relies on the menu having been prepared first.
        mLivePlayerMenuItem = menu.findItem(R.id.action_live_edit);
        mPreviewPlayerMenuItem = menu.findItem(R.id.action_play);
        return true;
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;
        // The drawer toggle consumes presses of the home button; other items go to doAction and,
        // if it does not handle them, to the platform.
        if (!mDrawerToggle.onOptionsItemSelected(item)) {
            consumed = doAction(item.getItemId());
            consumed = consumed || super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    /**
     * Process action from options menu or fading menu
     * @param actionId ID of the selected item from options menu.
     */
    private boolean doAction(int actionId) {
        // Tells the caller whether the action was handled. Several branches return true early when
        // the action is deferred until transfers finish, or when a save or export file is written.
        boolean doAction = false;
        switch (actionId) {
            case R.id.action_reset:
                mFrameSelector.clearSourceSelections();
                break;

            case R.id.action_live_edit: {

                Source[] sources;
                sources = mFrameSelector.getSources();
                if (sources.length == 0) {
                    Toast.makeText(FrameSelectorActivity.this,
                            R.string.load_source_first, Toast.LENGTH_SHORT).show();
                    doAction = true;
                } else {
                    // If any source is still transferring, handleMediaReady queues this action id
                    // and returns false; the transfer list calls doAction again with the same id
                    // once every tracked file reaches 100.
                    if (!handleMediaReady(sources, R.id.action_live_edit))
                        return true;

                    Bundle bundle = new Bundle();
                    bundle.putParcelableArray("sourceBundle",
                            mFrameSelector.getAllSources());
                    final FragmentManager fm = getFragmentManager();
                    LiveEditorFragment liveEditor =
                            (LiveEditorFragment) fm.findFragmentByTag("liveEditorFragment");
                    // The live editor toggles: if none is attached under its tag, the one
                    // mLiveEditor instance is set up with every source and the filter bitmaps and
                    // then added; otherwise the attached one is destroyed and the menu restored.
                    if (liveEditor == null) {
                        mLiveEditor.setArguments(bundle);
                        mLiveEditor.setFrameSelectorView(mFrameSelector);
                        mLiveEditor.setFilterBitmaps(mFilterFrame);
                        FragmentTransaction ft = fm.beginTransaction();
                        ft.add(R.id.drawer_layout, mLiveEditor, "liveEditorFragment")
                                .commit();
                        updateMenuVisibility(true);
                    } else {
                        liveEditor.destroy();
                        updateMenuVisibility(false);
                    }
                    doAction = true;
                }
                break;
            }
            case R.id.action_play: {
                if (checkSelections()) {
                    // Progress left over from an earlier wait is cleared before handleMediaReady
                    // starts tracking the sources of this play request.
                    mTransferListAdapter.clearProgress();
                    List<Source> preparedSources = prepSources();
                    Source[] sources = preparedSources.toArray(new Source[0]);
                    // prepSources has already sorted and merged the selection, so a deferred play
                    // re-runs it on the current selection when transfers end.
                    if (!handleMediaReady(sources, R.id.action_play))
                        return true;

                    // Lets the player follow the device sensor for orientation while it is
                    // showing.
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    mCollapsePlayer.setVideoEffects(mVideoEffects);
                    Collection<Clip> clips = VideoPlayer.generateClipsFromMediaSources(sources);
                    VideoPlayer.playWithCollapsePlayer(
                            this,
                            mCollapsePlayer,
                            clips,
                            mFilterFrame);
                }
                doAction = true;
                break;
            }
            case R.id.action_encode: {
                if (checkSelections()) {
                    List<Source> preparedSources = prepSources();
                    Source[] sources = preparedSources.toArray(new Source[0]);
                    if (!handleMediaReady(sources, R.id.action_encode))
                        return true;

                    final Dialog saveDialog = new Dialog(this, android.R.style.Theme_Holo_Dialog);
                    saveDialog.setContentView(R.layout.asp_name_your_video_dialog);
                    saveDialog.setTitle(R.string.group_save_dialog_title);
                    final EditText saveFileName = (EditText) saveDialog.findViewById(R.id.save_text);
                    DateFormat formattedDate = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.SHORT,
                            SimpleDateFormat.SHORT);
                    // The suggested name is the current short date and time with each '/' turned
                    // into '-', because a '/' in the name would add directory levels to the output
                    // path.
                    saveFileName.setText(formattedDate.format(new Date(System.currentTimeMillis()))
                            .replaceAll("/", "-"));
                    saveDialog.findViewById(R.id.save).setOnClickListener(new OnClickListener() {

                        public void onClick(View v) {
                            String fn = saveFileName.getText().toString();
                            fn = fn.replaceAll("/", "-");
                            // Typed names get the same '/' replacement; an empty name leaves the
                            // dialog open and starts nothing.
                            if (fn.length() > 0) {
                                saveDialog.dismiss();
                                encode(fn, mVideoEffects);
                            }
                        }
                    });
                    saveDialog.findViewById(R.id.cancel).setOnClickListener(new OnClickListener() {

                        public void onClick(View v) {
                            saveDialog.dismiss();
                        }
                    });
                    saveDialog.show();
                }
                doAction = true;
                break;
            }
            case R.id.action_save: {
                Source[] sources = mFrameSelector.getSources();
                final boolean mediaReady = handleMediaReady(sources, R.id.action_save);
                // Second phase of saving. Once a file has been chosen and the media is complete,
                // the provider writes the project under the current title, and mSaveFile is
                // cleared so the next save asks again.
                if (mediaReady && mSaveFile != null) {
                    VideoTrackProvider.save(this, mProviderUri, mCurrentProjectFile.toString(),
                            mSaveFile, mTitle);
                    mSaveFile = null;
                    return true;
                }
                // First phase: the dialog suggests the last project name or a timestamp. It is
                // shown even when media is not ready, so the name is known when the deferred save
                // re-runs.
                SaveUtils.showSaveDialog(this,
                        R.string.group_save_project,
                        getSuggestedProjectName(),
                        new SaveUtils.OnSaveFileListener() {
                            @Override
                            public void onSave(String fileName) {
                                SharedPreferences.Editor edit = mPrefs.edit();
                                edit.putString(PREFS_PROJECT_NAME, fileName);
                                edit.commit();
                                setTitle(fileName);
                                mTitle = fileName;
                                // Characters '/', ':' and ';' become '_' before the name is used
                                // as a file name, so a title such as a:b is saved as a_b.dmproject
                                // in the project directory.
                                fileName = fileName.replaceAll("[/:;]", "_");
                                mSaveFile = new File(Environment
                                        .getExternalStorageDirectory(),
                                        getString(R.string.group_camera_project_dir)
                                                + "/" + fileName + ".dmproject");
                                // With media ready the save completes at once through the branch
                                // above; otherwise the queued action from handleMediaReady does it
                                // after the transfers finish.
                                if (mediaReady) {
                                    doAction(R.id.action_save);
                                }
                            }
                        });
                doAction = true;
                break;
            }
            case R.id.action_export: {
                Source[] sources = mFrameSelector.getSources();
                final boolean mediaReady = handleMediaReady(sources, R.id.action_export);
                // Same two-phase scheme as saving: the first call asks for a name, and a later
                // call with mExportFile set and media ready exports through the provider, then
                // clears the target.
                if (mediaReady && mExportFile != null) {
                    VideoTrackProvider.export(this, mProviderUri, mCurrentProjectFile.toString(),
                            mExportFile, mTitle);
                    mExportFile = null;
                    return true;
                }
                SaveUtils.showSaveDialog(this,
                        R.string.export_project,
                        getSuggestedProjectName(),
                        new SaveUtils.OnSaveFileListener() {

                            @Override
                            public void onSave(String fileName) {
                                // The export name is taken as typed, with no extension and no
                                // character replacement, and it also becomes the activity title.
                                mExportFile = new File(Environment
                                        .getExternalStorageDirectory(),
                                        getString(R.string.group_camera_project_dir)
                                                + "/" + fileName);
                                mTitle = fileName;
                                setTitle(fileName);
                                if (mediaReady) {
                                    doAction(R.id.action_export);
                                }
                            }
                        });
                break;
            }
            case R.id.action_clear_cache:
                mFrameSelector.clearMemoryCache();
                mFrameSelector.postInvalidate();
                doAction = true;
                break;
            case R.id.action_return_to_camera:
                startGroupCamera();
                break;
        }
        return doAction;
    }

    /**
     * Returns true when every given source that is known from the provider has reached 100 percent
     * progress. Each incomplete one is added to the transfer list, and actionId is stored so the
     * list can re-run the action once they finish; sources not present in mReceivedSources are not
     * checked.
     */
    private boolean handleMediaReady(Source[] sources, int actionId) {
        boolean mediaReady = true;
        boolean transferring = false;
        for (Source src : sources) {
            if (src instanceof SecurityCamSource) {
                return handleMediaReady(mFrameSelector.getSources(), actionId);
            }
            // Progress comes from the copy stored in mReceivedSources, since that is the object
            // setCursor keeps updating from provider rows.
            Source dest = mReceivedSources.get(src.getFile());
            if (dest != null && dest.getProgress() != 100) {
                mTransferListAdapter.trackProgress(dest);
                transferring = true;
            }
        }
        // The finish action is set after all sources have been tracked, when the set is not empty,
        // so trackProgress cannot run it during this loop.
        if (transferring) {
            mTransferListAdapter.setFinishAction(actionId);
            mediaReady = false;
        }

        return mediaReady;
    }

    /**
     * @return the last project name, or a name built from the current time
     */
    private String getSuggestedProjectName() {
        // Falls back to a timestamp name only while no project name has been stored in
        // preferences.
        String suggestedName = mPrefs.getString(
                PREFS_PROJECT_NAME,
                getTimestampName(System.currentTimeMillis()));
        return suggestedName;
    }

    /**
     * @param timestamp time to format
     * @return the short date and time of the timestamp, with '/' replaced by '-'
     */
    private String getTimestampName(long timestamp) {
        DateFormat formattedDate = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.SHORT,
                SimpleDateFormat.SHORT);
        // A '/' from the short date format is replaced by '-', so the suggestion can be used as a
        // file name without creating directories.
        String suggestedName = formattedDate.format(new Date(timestamp))
                .replaceAll("/", "-");
        return suggestedName;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumed = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // While the transfer list is showing, back only cancels the wait and drops the queued
            // action.
            if (mTransferListContainer.getVisibility() == View.VISIBLE) {
                mTransferListAdapter.cancel();
            } else
            // calling back key when video playing
            if (!removeFragmentPlayer()) {
                // idle state
                if (mBackHandler.hasMessages(BackKeyHandler.TICKER_WAIT_FOR_FINISH)) {
                    // A second back press while the wait message is still queued finishes the
                    // activity through the handler.
                    mBackHandler.sendEmptyMessage(BackKeyHandler.TICKER_FINISH_APP);
                } else {
                    // First press in the idle state warns the user and queues a marker message due
                    // in TICKER_TIME. A press at 1500 ms finds it pending and exits, while a press
                    // at 2500 ms finds it gone and starts the wait again.
                    Toast.makeText(getBaseContext(), R.string.back_key_warning,
                            Toast.LENGTH_SHORT).show();
                    mBackHandler.sendEmptyMessageDelayed(
                            BackKeyHandler.TICKER_WAIT_FOR_FINISH,
                            BackKeyHandler.TICKER_TIME);
                }
                // Returned as not consumed in the idle state, while presses that closed a player,
                // the live editor or the transfer list return true.
                consumed = false;
            }
        } else {
            // Keys other than back get the platform's default handling.
            consumed = super.onKeyDown(keyCode, event);
        }
        return consumed;
    }

    // ----------------------------------------------------------------------------
    // *********************** encode *************************************
    // ----------------------------------------------------------------------------

    /**
     * Create a thread to do background encoding
     */
    public void encode(final String fileName, final VideoEffects videoEffects) {
        // Selections are checked on the calling thread, so a toast can be shown; building and
        // queuing the task happens on a new thread.
        if (checkSelections()) {
            // The worker calls prepSources itself, so it works on whatever is selected when the
            // thread runs.
            new Thread() {
                public void run() {
                    ArrayList<Item> al = new ArrayList<Item>();
                    List<Source> sources = prepSources();
                    for (Source source : sources) {
                        Item item;
                        // A multi-file source becomes a MultiItem whose own offsets come from
                        // prepItem, with one sub-item for each track source that overlaps the
                        // selected span.
                        if (source instanceof SecurityCamSource) {
                            item = new MultiItem();
                            prepItem(source, item);
                            for (Track track : ((SecurityCamSource) source).getTracks()) {
                                for (Source subSource : track) {
                                    // Track sources that do not intersect the selected offsetted
                                    // start to end range are left out of the encode.
                                    if (FrameSelector.sourceIntersects(subSource,
                                            source.getOffsettedStart(), source.getOffsettedEnd()))
                                        ((MultiItem) item)
                                                .addSubItem(prepSubItem(source, subSource,
                                                        new Item()));
                                }
                            }
                        } else {
                            // Every other source maps to a single Item with offsets relative to
                            // its original source.
                            item = prepItem(source, new Item());
                        }
                        al.add(item);
                    }

                    // The typed name becomes a file inside OUTPUT_PATH.
                    String outputPath = new File(OUTPUT_PATH, fileName).getAbsolutePath();
                    // The check is only for a trailing mp4, so clip becomes clip.mp4, while a name
                    // already ending in .mp4 or in mp4 is kept as it is.
                    if (!outputPath.endsWith("mp4")) {
                        outputPath += ".mp4";
                    }
                    // The task gets the output directory, the prepared items, every received media
                    // path and the chosen effects. The builder calls set up the progress and
                    // completion notifications, their icons and actions, the completion intent,
                    // and adding the file to the system media library.
                    EncoderTask et = new EncoderTaskAcceleratedSplice(OUTPUT_PATH,
                            al, mMediaPaths, videoEffects)

                    .setIsAltered(true)

                    .setShowCompletedNotification(0, R.drawable.ic_stat_video_file,
                            R.string.encoding_complete, R.drawable.ic_action_play,
                            R.string.play, R.drawable.ic_action_share, R.string.share)

                    .setShowEncodingProcess(0, R.drawable.ic_stat_encoding,
                            R.drawable.ic_action_cancel, R.string.cancel, true)

                    .setEncoderTitle(getString(R.string.encoder_title))
                            .setEncoderDescription(getString(R.string.encoder_description))

                            .setEncoderCompletedIntent(new Intent(Intent.ACTION_VIEW))

                            .setAddToSystemLibrary(true)
                            .setOutputFilePath(outputPath);
                    // The service manager queues the task, so encoding continues outside this
                    // thread and activity.
                    EncoderService.EncoderServiceManager eds = EncoderService.getInstance(FrameSelectorActivity.this);
                    eds.addEncodingTask(et);
                }
            }.start();

            Toast
                    .makeText(this, getString(R.string.encoding_started),
                            Toast.LENGTH_LONG).show();
        }
    }

    private boolean checkSelections() {
        boolean result = true;
        // Every action that plays or encodes returns early through this check, which also keeps
        // prepSources from running on an empty selection.
        if (mFrameSelector.getSelectedSources().size() == 0) {
            Toast.makeText(this, getString(R.string.select_media_first),
                    Toast.LENGTH_LONG).show();
            result = false;
        }
        return result;
    }

    /**
     * Fill in the properties for the Item currently edited. <br>
     *
     * @param item The Item for which the properties are set
     * @return item
     */
    private Item prepItem(Source source, Item item) {
        // Offsets are measured from the start of the clip's original source when there is one;
        // otherwise the absolute offsetted start is used as the begin offset.
        Source originalSource = Clip.getOriginalSource(source);
        // Example: original start 1000, source start 1500, length 2000 and audio end 4000 give
        // begin 500, end 2500 and audio end 3000. Without an original source, begin is 1500 and
        // audio end is 2500.
        long beginOffset = source.getOffsettedStart()
                - (originalSource != null ? originalSource.getOffsettedStart() : 0);
        long endOffset = beginOffset + source.getLength();
        // The audio end is subtracted from the original's start, or from the source's own start
        // when there is no original, so it is always relative to the file that plays.
        long audioEndOffset = source.getAudioOffsettedEnd()
                - (originalSource != null ? originalSource.getOffsettedStart() : source
                        .getOffsettedStart());

        item.setBeginOffset(beginOffset);
        item.setEndOffset(endOffset);
        item.setAudioServing(source.serveAudio());
        item.setEndAudioOffset(audioEndOffset);
        item.setPath(source.getFile());
        item.setIsFadingAtBegining(false);
        item.setIsFadingAtEnd(false);
        return item;
    }

    /**
     * Fill in the properties for the Item currently edited. <br>
     *
     * @param item The Item for which the properties are set
     * @return item
     */
    private Item prepSubItem(Source selectedSource, Source subSource, Item item) {
        // The offset is taken inside the sub-source's file: a selection starting at 5000 over a
        // sub-source starting at 3000 begins at 2000 and ends at 2000 plus the selection's length.
        long beginOffset = selectedSource.getOffsettedStart() - subSource.getOffsettedStart();
        long endOffset = beginOffset + selectedSource.getLength();
        // Sub-items never serve audio, so their audio end stays 0.
        long audioEndOffset = 0;

        item.setBeginOffset(beginOffset);
        item.setEndOffset(endOffset);
        item.setAudioServing(false);
        item.setEndAudioOffset(audioEndOffset);
        item.setPath(subSource.getFile());
        item.setIsFadingAtBegining(false);
        item.setIsFadingAtEnd(false);
        return item;
    }

    /**
     * Sorts the selected sources by start and merges adjacent clips where
     * possible, then sets up fading and audio serving between them.
     */
    private List<Source> prepSources() {
        // Needs at least one selected source, because the first and last elements are read below;
        // the callers check this with checkSelections first.
        List<Source> sources = mFrameSelector.getSelectedSources();
        // Sorted by offsetted start alone, so sources with equal starts compare as equal and keep
        // the order the selector returned.
        Collections.sort(sources, new Comparator<Source>() {

            @Override
            public int compare(Source lhs, Source rhs) {
                int cmp = 0;
                if (lhs.getOffsettedStart() < rhs.getOffsettedStart())
                    cmp = -1;
                else if (lhs.getOffsettedStart() > rhs.getOffsettedStart())
                    cmp = 1;
                return cmp;
            }
        });

        // When a merges b, b is removed and the index is stepped back so the same a is tried
        // against the next source. Thus A,B,C where A absorbs B becomes A,C, and A is then
        // compared with C.
        for (int i = 0; i + 1 < sources.size(); i++) {
            Source a = sources.get(i), b = sources.get(i + 1);
            if (a.merge(b)) {
                sources.remove(b);
                i--;
            }
        }

        // When fading is on, every source except the last gets both fade flags.
        if (mFading) {
            setFadingFilters(sources);
        }
        // The first clip never fades in and the last never fades out, whatever flags were set.
        sources.get(0).setFadingIn(false);
        sources.get(sources.size() - 1).setFadingOut(false);

        // Any clip that fades out makes the next one fade in. With three clips A, B, C and fading
        // on, the result is A fading out, B fading in and out, and C fading in.
        for (int i = 0; i + 1 < sources.size(); i++) {
            Source a = sources.get(i), b = sources.get(i + 1);
            if (a.getIsFadingOut()) {
                b.setFadingIn(true);
            }
        }

        // The audio source starts as the first clip and moves to the latest clip that serves
        // audio. Each clip is then told, through isNextTo, which source carries audio and which
        // clip follows it.
        if (sources.size() > 0) {
            Source audioSource = sources.get(0);
            for (int i = 0; i + 1 < sources.size(); i++) {
                Source a = sources.get(i);
                if (a.serveAudio()) {
                    audioSource = a;
                }
                Source b = sources.get(i + 1);
                a.isNextTo(audioSource, b);
            }
        }

        return sources;
    }

    /**
     * Close sources
     */
    public void closeSources() {
        // Resets the title to the default and empties the selector and the media path list, so the
        // next provider rows are treated as a fresh set of sources.
        mTitle = getString(R.string.director_mode);
        setTitle(mTitle);
        mFrameSelector.clearSources();
        mMediaPaths.clear();
    }

    private void setFadingFilters(List<Source> sources) {
        // The loop stops before the last element, which therefore keeps the fade flags it already
        // had.
        for (int i = 0; i + 1 < sources.size(); i++) {
            sources.get(i).setFadingIn(true);
            sources.get(i).setFadingOut(true);
        }
    }

    public void setFadingFilter(boolean fadingCheck) {
        // Read by prepSources the next time a play or encode prepares sources.
        mFading = fadingCheck;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Also called from onCreate with the launching intent, so the first intent and later ones
        // take the same path.
        updateData(intent.getData());
    }

    /**
     * Refresh sources
     */
    @Override
    protected void onResume() {
        super.onResume();
        // onPause unregisters the sources observer, and it is registered again here so provider
        // changes keep arriving while the activity is visible.
        if (mContentObserver != null) {
            // onPause unregistered it; updates of the sources come through it again.
            getContentResolver().unregisterContentObserver(mContentObserver);
            getContentResolver().registerContentObserver(mSourcesUri, true, mContentObserver);
        }
        // Re-reads all rows, since changes made while paused were not observed.
        if (mSourcesUri != null)
            refreshCursor();
    }

    /**
     * Loads the provided data, or restores the last provider and project.
     * @param data provider uri, may be null
     */
    private void updateData(Uri data) {
        // Any loaded project is cleared first, even when the data turns out to be the one already
        // loaded.
        mFrameSelector.clearSourceSelections();
        closeSources();
        // check if has data and if they are the same
        Uri projectFile;
        // New data is loaded only if it differs from what was last loaded; null data or a repeat
        // falls back to the provider and project stored in preferences.
        if (data != null && !data.toString().equals(mLoadedData)) {
            mLoadedData = data.toString();
            Logging.Log("Data was provided");
            mProviderUri = data;

            // The sources uri is the provider uri with a sources path segment appended, and it is
            // the uri queried and observed for clip rows.
            mSourcesUri = data.buildUpon()
                    .appendPath("sources").build();
            // Must run after mLoadedData is updated, because getProjectFile checks it to recognise
            // the live uri.
            projectFile = getProjectFile(data);
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putString("last_provider",
                    mProviderUri.toString());
            editor.putString("last_sources",
                    mSourcesUri.toString());
            // The live uri is not kept as the last project file, so a restore after a live session
            // opens no project.
            if (!"content://live".equals(projectFile.toString())) {
                editor.putString("last_project_file", projectFile.toString());
            } else {
                editor.putString("last_project_file", null);
            }
            editor.commit();
            beginUpdate(projectFile, mTitle);
        } else {

            // Restore path: the stored provider is used only together with a stored sources uri.
            // If the sources uri is missing, the provider is cleared, which leaves beginUpdate
            // unable to run for it.
            String lastProvider = mPrefs.getString(
                    "last_provider", null);
            if (lastProvider != null) {
                mProviderUri = Uri.parse(lastProvider);
                lastProvider = mPrefs.getString(
                        "last_sources", null);
                if (lastProvider != null) {
                    mSourcesUri = Uri.parse(lastProvider);
                } else {
                    mProviderUri = null;
                }

                // A stored project is reopened through the external picker, and its result comes
                // back through onActivityResult into updateData.
                String file = mPrefs.getString("last_project_file", null);
                if (file != null) {
                    projectFile = Uri.parse(file);
                    // open ignores a uri equal to the last one it handled, so only a new project
                    // file starts the picker.
                    open(projectFile);
                } else {
                    closeSources();
                }
            }
        }
    }

    /**
     * @param data provider uri
     * @return the project file of the provided data
     */
    private Uri getProjectFile(Uri data) {
        Uri projectFile;
        // For the live uri the data itself is the project; otherwise the project file comes from
        // the project_file query parameter of the provider uri.
        if ("content://live".equals(mLoadedData))
            projectFile = data;
        else
            projectFile = Uri.parse(data.getQueryParameter("project_file"));
        return projectFile;
    }

    /**
     * @param projectFile
     */
    private void beginUpdate(Uri projectFile, String name) {
        // Both uris come from updateData; without them there is nothing to query or observe.
        if (mProviderUri != null && mSourcesUri != null) {
            // The provider supplies the project's name for the title, and the name parameter is
            // used when it returns null.
            mTitle = VideoTrackProvider.getProjectName(this, projectFile.toString());
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putString(PREFS_PROJECT_NAME, mTitle);
            editor.commit();
            if (mTitle == null)
                mTitle = name;
            setTitle(mTitle);

            // Only a real project file gets a history entry; the live uri leaves the current
            // history item null, so no screenshot is taken.
            if (projectFile != null && !"content://live".equals(projectFile.toString())) {
                mCurrentFileHistoryItem = new FileHistoryItem(getDir(HISTORY_SCREENSHOT_DIRNAME,
                        Context.MODE_PRIVATE), projectFile, mTitle);
                addSavedFile(mCurrentFileHistoryItem);
            } else {
                mCurrentFileHistoryItem = null;
            }

            ContentResolver cr = getContentResolver();
            // The observer of the previous project is dropped before a new one is registered, so
            // only one sources uri is observed at a time.
            if (mContentObserver != null) {
                cr.unregisterContentObserver(mContentObserver);
            }
            // Each change under the sources uri triggers a full re-query, delivered on mHandler,
            // which was created on the main thread.
            mContentObserver = new ContentObserver(mHandler) {
                /*
                 * (non-Javadoc)
                 * 
                 * @see
                 * android.database.ContentObserver#onChange(boolean,
                 * android.net.Uri)
                 */
                @Override
                public void onChange(boolean selfChange, Uri uri) {
                    FrameSelectorActivity.this.refreshCursor();
                };
            };
            cr.registerContentObserver(mSourcesUri, true,
                    mContentObserver);
            // The first query runs immediately instead of waiting for a change notification.
            refreshCursor();
            // Set only after the query and registration. The save observer compares notifications
            // with this value, so saves of a project that is still loading are not matched.
            mCurrentProjectFile = projectFile;
            // Not forced, so an existing screenshot is kept and a missing one is taken once frames
            // are available.
            updateScreenshot(mCurrentFileHistoryItem, false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cached frames are dropped while the activity is not visible.
        mFrameSelector.clearMemoryCache();
        // After this, the next setCursor finds no stored source for any row and treats every row
        // as newly received.
        mReceivedSources.clear();
        if (mContentObserver != null)
            getContentResolver().unregisterContentObserver(mContentObserver);
    }

    /**
     * Tracks the sources that an action is waiting on, and shows their names, progress and first
     * frames in the transfer list; when the last one completes, it hides the list and runs the
     * stored action.
     */
    private class TransferListAdapter extends BaseAdapter {

        /**
         * File paths in the order they were first tracked, giving the row positions; the map below
         * holds the Source for each path.
         */
        List<String> mTransferringSources = Collections
                .synchronizedList(new ArrayList<String>());

        /**
         * Keyed by file path, so tracking the same file again replaces its Source without adding a
         * second row.
         */
        ConcurrentHashMap<String, Source> mSourceSet = new ConcurrentHashMap<String, Source>();

        /**
         * Action id to run once every tracked source is complete; 0 means nothing is pending.
         */
        private int mAction;

        public TransferListAdapter() {
            super();
        }

        @Override
        public int getCount() {
            return mTransferringSources.size();
        }

        @Override
        public Object getItem(int position) {
            return mSourceSet.get(mTransferringSources.get(position));
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        private class ViewHolder {
            private TextView mLabel;

            private ImageView mScreenshot;

            private ProgressBar mProgress;

            public Source mSource;

            public ViewHolder(View v) {
                mScreenshot = (ImageView) v.findViewById(R.id.screenshot);
                mLabel = (TextView) v.findViewById(R.id.label);
                mProgress = (ProgressBar) v.findViewById(R.id.progress);
            }

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(FrameSelectorActivity.this).inflate(
                        R.layout.transfer_progress, null);
                convertView.setTag(new ViewHolder(convertView));
            }

            final ViewHolder holder = (ViewHolder) convertView.getTag();
            final Source source = (Source) getItem(position);
            // The holder remembers which source it shows, because recycled rows may be rebound
            // before an asynchronous frame arrives.
            holder.mSource = source;
            holder.mLabel.setText(new File(source.getFile()).getName());
            holder.mProgress.setProgress(source.getProgress());
            // Asks for a small first frame. A bitmap available now is shown immediately, and a
            // later one is delivered through the listener.
            Bitmap bmp = source.getFrame(0, 100, 100, new FrameLoadedListener() {

                /*
                 * (non-Javadoc)
                 * 
                 * @com.samsung.directormode.frametools.FrameLoadedListener#
                 * onFrameLoaded (long, android.graphics.Bitmap)
                 */
                @Override
                public void onFrameLoaded(long ts, final Bitmap bmp) {
                    runOnUiThread(new Runnable() {

                        /*
                         * (non-Javadoc)
                         * 
                         * @see java.lang.Runnable#run()
                         */
                        @Override
                        public void run() {
                            // Drops the late frame if this row has since been bound to another
                            // source.
                            if (holder.mSource == source)
                                holder.mScreenshot.setImageBitmap(bmp);
                        }
                    });
                }
            });
            holder.mScreenshot.setImageBitmap(bmp);
            return convertView;
        }

        /**
         * Clear transferring sources from list
         */
        public synchronized void clearProgress() {
            // Both collections are cleared together, so positions and keys stay in step.
            mTransferringSources.clear();
            mSourceSet.clear();
            notifyDataSetChanged();
        }

        /**
         * Set action after transferring
         * @param actionId Id of action to be executed after transferring sources
         */
        public void setFinishAction(final int actionId) {
            mAction = actionId;
        }

        /**
         * Add/Remove source from the list of transferring sources
         * @param source Source to be tracked.
         */
        public synchronized void trackProgress(final Source source) {
            // Incomplete sources are added or refreshed, and a source at 100 is removed from both
            // the map and the list.
            if (source.getProgress() != 100) {
                // put returns null only for a path not tracked before, so the path is appended to
                // the row list once.
                if (mSourceSet.put(source.getFile(), source) == null) {
                    mTransferringSources.add(source.getFile());
                }
            } else {
                mSourceSet.remove(source.getFile());
                mTransferringSources.remove(source.getFile());
            }
            // An empty set hides the list and runs the pending action, so a deferred play, encode
            // or save continues once the last transfer ends.
            if (mSourceSet.size() == 0) {
                mTransferListContainer.setVisibility(View.GONE);
                // The pending action is cleared before it runs, so a nested trackProgress that
                // finds the set empty during doAction cannot start it a second time.
                int action = mAction;
                mAction = 0;
                if (action != 0) {
                    doAction(action);
                }
            } else
                mTransferListContainer.setVisibility(View.VISIBLE);
            notifyDataSetChanged();
        }

        /**
         * Update progress of the source
         * @param source Source that is tracked
         */
        public synchronized void updateProgress(final Source source) {
            // Only files already in the transfer list are forwarded, so unrelated sources never
            // add rows here.
            if (mSourceSet.containsKey(source.getFile())) {
                trackProgress(source);
                if (mSourceSet.size() == 0) {
                    mTransferListContainer.setVisibility(View.GONE);
                    if (mAction != 0) {
                        doAction(mAction);
                    }
                    mAction = 0;
                } else
                    mTransferListContainer.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Cancel transferring
         */
        public void cancel() {
            // With the finish action reset first, emptying the list cannot trigger the deferred
            // action.
            mTransferListAdapter.setFinishAction(0);
            mTransferListContainer.setVisibility(View.GONE);
            clearProgress();
        }
    }

    private void refreshCursor() {
        // Re-reads every row under the sources uri, not just the changed ones; setCursor merges
        // them by file path.
        Cursor cursor = getContentResolver().query(mSourcesUri,
                null, null, null, null, null);
        setCursor(cursor);
    }

    private void setCursor(Cursor tracks) {
        if (tracks != null) {
            for (boolean hasItem = tracks.moveToFirst(); hasItem; hasItem = tracks.moveToNext()) {

                // Each row becomes a fresh Source, which is either stored as new or used to update
                // the one already stored for its path.
                final Source src = Source.fromCursor(tracks);
                Source dest = null;
                if (src.getFile() != null) {
                    File sourcePath = new File(src.getFile());
                    // Filter frames are built from the first complete file on disk, and retried on
                    // later rows while either the media paths or the filter frame list is still
                    // empty.
                    if ((mMediaPaths.size() == 0 || mFilterFrame.size() == 0)
                            && sourcePath.exists() && src.getProgress() == 100) {
                        setFilterFrame(sourcePath);
                        updateScreenshot(mCurrentFileHistoryItem, false);
                    }
                    // Rows whose file is already known update the stored Source, so objects handed
                    // to the selector keep receiving new progress.
                    dest = mReceivedSources.get(src.getFile());
                    if (dest == null) {
                        mReceivedSources.put(src.getFile(), src);
                        mMediaPaths.add(src.getFile());
                        final Source tempSource = src;
                        // Adding to the selector is posted to the view's thread, and the
                        // screenshot is retried after it, since it reads the selector's sources.
                        mFrameSelector.post(new Runnable() {
                            public void run() {
                                mFrameSelector.addSource(tempSource, mProviderUri);
                                updateScreenshot(mCurrentFileHistoryItem, false);
                            }
                        });
                    } else {
                        // From here on, dest always refers to the Source kept in the map.
                        dest.update(src);
                    }
                    // keep working on the already known source when there is one
                    dest = dest != null ? dest : src;
                    String sourcePathFromAdapter = dest.getFile();
                    // The condition groups as (fully loaded before and below 100) or (file exists
                    // on disk). Either case marks the source complete.
                    if (mFullyLoaded.contains(sourcePathFromAdapter)
                            && dest.getProgress() != 100
                            || new File(sourcePathFromAdapter).exists()) {
                        dest.setProgress(100);
                    }
                    if (mProgressView != null) {
                        // Incomplete sources update their entry in the multi-file progress view,
                        // and complete ones are removed from it.
                        if (dest.getProgress() != 100) {
                            mProgressView.setProgress(sourcePathFromAdapter, dest.getProgress());
                        } else {
                            mProgressView.removeProgress(dest.getFile());
                            if (sourcePathFromAdapter != null &&
                                    !mFullyLoaded.contains(sourcePathFromAdapter)) {
                                // The first time a path is seen complete with a frame grabber, its
                                // cached frames are cleared and the selector is redrawn, so frames
                                // taken from a partial file are replaced. The path is then
                                // recorded so this happens only once.
                                if (dest.getFrameGrabber() != null) {
                                    mFullyLoaded.add(sourcePathFromAdapter);
                                    dest.getFrameGrabber().clearMemoryCache();
                                    mFrameSelector.postInvalidate();
                                }
                            }
                        }
                    }
                    // Progress is forwarded only while the transfer list is showing, which is when
                    // an action is waiting on transfers.
                    if (mTransferListContainer.getVisibility() == View.VISIBLE)
                    mTransferListAdapter.updateProgress(dest);
                }
            }
            // The cursor is closed after all rows are merged, and the selector is redrawn even
            // when the query returned null.
            tracks.close();
        }
        mFrameSelector.postInvalidate();
    }

    /**
     * Removes the collapse player or, if there is none, the live editor.
     * @return whether one of them was found
     */
    public boolean removeFragmentPlayer() {
        // The collapse player is checked first. If both are present, only the player is removed on
        // this call and the live editor stays for the next one.
        boolean result = true;
        final FragmentManager fm = getFragmentManager();
        CollapsePlayer collapsePlayer = (CollapsePlayer) fm.findFragmentByTag("collapse_player");
        LiveEditorFragment liveEditor = (LiveEditorFragment) fm.findFragmentByTag("liveEditorFragment");
        if (collapsePlayer != null) {
            collapsePlayer.destroy();
            // The back stack is popped before the explicit remove. The player may hide the action
            // bar, so it is shown again after the player goes.
            fm.popBackStack();
            fm.beginTransaction().remove(collapsePlayer)
                    .commit();
            if (!getActionBar().isShowing()) {
                getActionBar().show();
            }
        } else if (liveEditor != null) {
            liveEditor.destroy();
        } else {
            // false tells onKeyDown that back should fall through to the press-twice-to-exit
            // logic.
            result = false;
        }

        return result;
    }

    /**
     * Start fade animation for removing fragment
     */
    public void fadeRemoveFragmentPlayer() {
        final FragmentManager fm = getFragmentManager();
        CollapsePlayer collapsePlayer = (CollapsePlayer) fm.findFragmentByTag("collapse_player");
        if (collapsePlayer != null) {
            collapsePlayer.fadeRemoveAnimation(-10000);
        }
    }

    /**
     * @return the actionb height
     */
    public int getActionbarHeight() {
        int actionbarHeight = 0;
        TypedValue tv = new TypedValue();
        // When the theme does not resolve actionBarSize, 0 is returned and no padding is added.
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionbarHeight = TypedValue.complexToDimensionPixelSize(tv.data,
                    getResources().getDisplayMetrics());
        }
        return actionbarHeight;
    }

    /**
     * @param videoEffects the VideoEffects
     */
    public void encode(final VideoEffects videoEffects) {
        // Asks for a file name with the same default and '/' replacement as the encode menu
        // action; on save it closes any player or live editor and then encodes with the given
        // effects.
        final Dialog saveDialog = new Dialog(this, android.R.style.Theme_Holo_Dialog);
        saveDialog.setContentView(R.layout.asp_name_your_video_dialog);
        saveDialog.setTitle(R.string.group_save_dialog_title);
        final EditText saveFileName = (EditText) saveDialog.findViewById(R.id.save_text);
        DateFormat formattedDate = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.SHORT,
                SimpleDateFormat.SHORT);
        saveFileName.setText(formattedDate.format(new Date(System.currentTimeMillis()))
                .replaceAll("/", "-"));
        saveDialog.findViewById(R.id.save).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                String fileName = saveFileName.getText().toString();
                fileName = fileName.replaceAll("/", "-");
                if (fileName.length() > 0) {
                    saveDialog.dismiss();
                    removeFragmentPlayer();
                    encode(fileName, videoEffects);
                }
            }
        });
        saveDialog.findViewById(R.id.cancel).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                saveDialog.dismiss();
            }
        });
        saveDialog.show();
    }

    private void addSavedFile(FileHistoryItem file) {
        // Only existing files other than the live uri are recorded.
        File f = IOUtil.getFile(file.mFile);
        if (f != null && f.exists() && !"content://live".equals(file.mFile.toString())) {
            if (mFileHistory == null)
                loadProjectHistory();
            // equals compares only the file uri, so an older entry for the same project is removed
            // before the new one goes to the front.
            mFileHistory.remove(file);
            mFileHistory.add(0, file);
            SharedPreferences.Editor hstedit = mProjectHistoryPrefs.edit();
            // The whole list is rewritten as a set of uri;label strings. A set keeps no order, so
            // a reload rebuilds the list in the set's iteration order.
            HashSet<String> projectFiles = new HashSet<String>();
            for (FileHistoryItem item : mFileHistory) {
                projectFiles.add(item.toString());
            }
            hstedit.putStringSet(PREFS_PROJECT_FILES, projectFiles);
            hstedit.commit();
            mFileHistoryAdapter.notifyDataSetChanged();
        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case RESULT_OPEN_FILE: {
                if (RESULT_OK == resultCode) {
                    // The picker returns the chosen project's uri, which is loaded as if it had
                    // arrived by intent; cancelled results are ignored.
                    Uri uri = data.getData();
                    updateData(uri);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Set the current filter frame
     */
    private void setFilterFrame(File sourcePath) {
        if (sourcePath.exists() && sourcePath.length() != 0) {
            // Each filter frame delivered is appended to mFilterFrame in arrival order; errors are
            // only logged, so that list can stay short.
            FrameGrabberListener frameGrabberListener = new FrameGrabberListener() {

                /*
                 * (non-Javadoc)
                 * @see com.samsung.ssl.mediarenderer.libmediacodec.MediaFrameGrabber.FrameGrabberListener#onFrameAvailable(java.lang.String, long, android.graphics.Bitmap)
                 */
                @Override
                public void onFrameAvailable(String surceFile, long requestedTime, Bitmap bmp) {
                    mFilterFrame.add(bmp);
                }

                /*
                 * (non-Javadoc)
                 * @see com.samsung.ssl.mediarenderer.libmediacodec.MediaFrameGrabber.FrameGrabberListener#onFinished(java.lang.String)
                 */
                @Override
                public void onFinished(String sourceFile) {
                }

                /*
                 * (non-Javadoc)
                 * @see com.samsung.ssl.mediarenderer.libmediacodec.MediaFrameGrabber.FrameGrabberListener#onError(java.lang.String, java.lang.Exception)
                 */
                @Override
                public void onError(String sourceFile, Exception e) {
                    Logging.LogW(new Exception("Unable generate filter frame " + sourceFile, e));
                }
            };
            // Filter previews are grabbed at a fixed 300 by 300 size.
            int w = 300;
            int h = 300;
            MediaFrameGrabber mediaFrameGrabber
            = new MediaFrameGrabber.MediaFrameGrabberBuilder(sourcePath.getAbsolutePath(),
                    frameGrabberListener)
                    .setWidth(w).setHeight(h).build(this);
            // One grab is requested for each filter index from 0 up to
            // VideoEffects.getFiltersNumber(), so one preview can be added per filter.
            for (int i = 0; i < VideoEffects.getFiltersNumber(); i++) {
                mediaFrameGrabber.grabFrameAt(0, i);
            }
        }
    }

    public void setVideoEffects(VideoEffects ve) {
        mVideoEffects = ve;
    }

    /**
     * Disable preview player when live editor is enabled
     */
    public void updateMenuVisibility(boolean flag) {
        if (flag) {
            mPreviewPlayerMenuItem.setEnabled(false);
            mPreviewPlayerMenuItem.setVisible(false);
            mLivePlayerMenuItem.setIcon(R.drawable.flip_out);
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.LEFT);
        }
        else {
            mPreviewPlayerMenuItem.setEnabled(true);
            mPreviewPlayerMenuItem.setVisible(true);
            mLivePlayerMenuItem.setIcon(R.drawable.flip_in);
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    /**
     * Ask for a project file
     */
    public void open(Uri uri) {
        // A null uri, or the same uri as the last call, is ignored.
        if (uri != null && !uri.equals(mOpenUri)) {
            mProgressView.clear();
            // A new map replaces the old one, so every source of the next project is treated as
            // new.
            mReceivedSources = new ConcurrentHashMap<String, Source>();
            mOpenUri = uri;
            // create the Intent
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            // The project is handed to whatever activity accepts this browsable view action for
            // the project mime type; if none does, the failure is only logged.
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setDataAndType(uri, "directormode/tracksource");

            try {
                startActivityForResult(intent, RESULT_OPEN_FILE);
            } catch (ActivityNotFoundException e) {
                Logging.LogW(e);
                //no application available to open Director Mode projects
            }
        }
    }

    /**
     * Entry of the project history with its label and screenshot.
     */
    private static class FileHistoryItem {
        /**
         * Identity of the entry: equals, hashCode and the stored string all use this uri.
         */
        private final Uri mFile;

        private String mLabel;

        private Bitmap mScreenshot;

        private final File mScreenshotFile;

        public FileHistoryItem(File screenshotPath, File file, String name) {
            // The absolute path is split on '/' and each segment is appended to a file-scheme
            // builder, so the stored uri names the same path.
            String[] path = file.getAbsolutePath().split("/");
            Uri.Builder builder = new Uri.Builder().scheme("file");
            for (String p : path) {
                builder.appendPath(p);
            }
            mFile = builder.build();
            // The screenshot path mirrors the project's absolute path under the screenshot
            // directory, with .png appended; for a project at /a/b.dmproject it is
            // dir/a/b.dmproject.png.
            mScreenshotFile = new File(screenshotPath, file.getAbsolutePath() + ".png");
            mLabel = name;
        }

        public FileHistoryItem(File screenshotPath, Uri uri, String name) {
            mFile = uri;
            // For uri-based entries the screenshot sits under the screenshot directory at the
            // uri's path.
            mScreenshotFile = new File(screenshotPath, uri.getPath());
            mLabel = name;
        }

        /* (non-Javadoc)
         * @see java.lang.Object#toString()
         */
        @Override
        public String toString() {
            // Written as uri;label. A null label becomes the text null, which fromString treats as
            // no label.
            return new StringBuilder().append(mFile).append(";").append(mLabel).toString();
        }

        /**
         * @return the screenshot
         */
        public Bitmap getScreenshot() {
            // Decoded lazily from disk; while no file exists, the result stays null and the decode
            // is tried again on the next call.
            if (mScreenshot == null)
                mScreenshot = BitmapFactory.decodeFile(mScreenshotFile.getAbsolutePath());
            return mScreenshot;
        }

        /**
         * @param title
         */
        public FileHistoryItem setTitle(String title) {
            mLabel = title;
            return this;
        }

        /**
         * @param bmp
         * @return this item
         */
        public FileHistoryItem setScreenshot(Bitmap bmp) {
            mScreenshot = bmp;
            return this;
        }

        /**
         * Writes the screenshot to its file if it is not stored yet.
         */
        public void saveScreenshot() {
            if (mScreenshot != null && !mScreenshotFile.exists()) {
                // The parent directories are created because the screenshot path mirrors the
                // project path as nested folders.
                mScreenshotFile.getParentFile().mkdirs();
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(mScreenshotFile);
                    // Stored as a JPEG at quality 80; on an IOException nothing is written, and
                    // the stream is still closed by the finally block.
                    mScreenshot.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                } catch (IOException e) {
                    return;
                } finally {
                    IOUtil.closeQuietly(fos);
                }

            }
        }

        /**
         * @return the label
         */
        public CharSequence getLabel() {
            return mLabel;
        }

        /* (non-Javadoc)
         * @see java.lang.Object#equals(java.lang.Object)
         */
        @Override
        public boolean equals(Object o) {
            // Labels are ignored, so one project keeps a single history entry even after it is
            // renamed.
            if (o instanceof FileHistoryItem) {
                FileHistoryItem b = (FileHistoryItem) o;
                return mFile.equals(b.mFile);
            }
            return super.equals(o);
        }

        /* (non-Javadoc)
         * @see java.lang.Object#hashCode()
         */
        @Override
        public int hashCode() {
            // Hashes the string form of the uri, so entries that are equal by file hash alike, as
            // the HashSet and the list removal need.
            return mFile.toString().hashCode();
        }

        /**
         * @param screenshotDir
         * @param value
         * @return the parsed item, or null
         */
        public static FileHistoryItem fromString(File screenshotDir, String value) {
            FileHistoryItem item = null;
            if (value != null) {
                // The split is limited to 2 parts, so a label containing ';' stays whole, and only
                // the first ';' separates the uri.
                String[] cols = value.split(";", 2);
                Uri uri = Uri.parse(cols[0]);
                String name = cols[1];

                if (uri.getPath() != null) {
                    item = new FileHistoryItem(screenshotDir, uri, null);
                    // Only a non-empty label other than the text null is applied; otherwise the
                    // entry keeps a null label.
                    if (cols.length > 1 && cols[1].length() > 0 && !"null".equals(cols[1]))
                        item.setTitle(cols[1]);

                }
            }
            return item;
        }

        /**
         * @return the file
         */
        public Uri getFile() {
            return mFile;
        }
    }

    private static final class BackKeyHandler extends Handler {
        /**
         * Milliseconds within which a second back press exits.
         */
        public static final long TICKER_TIME = 2000;

        public static final int TICKER_FINISH_APP = 0;

        public static final int TICKER_WAIT_FOR_FINISH = 1;

        /**
         * Held weakly, so a queued message does not keep a finished activity in memory.
         */
        private final WeakReference<FrameSelectorActivity> mActivity;

        public BackKeyHandler(FrameSelectorActivity activity) {
            mActivity = new WeakReference<FrameSelectorActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Only the finish message is handled here. The wait message is never processed; its
            // presence in the queue is what onKeyDown checks.
            switch (msg.what) {
                case TICKER_FINISH_APP:
                    // The pending wait marker is removed, so it cannot be seen by later back
                    // presses.
                    removeMessages(TICKER_WAIT_FOR_FINISH);
                    FrameSelectorActivity activity = mActivity.get();
                    if (activity != null) {
                        activity.finish();
                    }
                    break;
            }
        }
    }
}
