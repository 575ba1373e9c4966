package com.samsung.groupcamera;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import com.google.common.collect.HashMultimap;
import com.samsung.directormode.frametools.FrameGrabber;
import com.samsung.directormode.utils.ProjectArchiver;
import com.samsung.groupcamera.providers.utils.Source;
import com.samsung.groupcamera.providers.utils.Track;
import com.samsung.ssl.chordservice.utils.IOUtil;
import com.samsung.groupcamera.utils.PrefsUtils;
import com.samsung.ssl.chordservice.utils.logging.AndroidLogger;
import com.samsung.ssl.chordservice.utils.logging.Logging;
import com.samsung.ssl.mediarenderer.libmediacodec.MediaFrameGrabber;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * {@link ContentProvider} implementation that provides the current state
 * of tracks and their sources. Sources without a track are placed on a
 * track they don't intersect with in time.<br/>
 * <br/>
 * The {@link VideoTrackProvider} automatically manages cache file creation
 * of video frames for video clips in the application's cache directory.<br/>
 * <br/>
 * Track, source, load, project, save and export requests need the project
 * file given with {@link #QUERY_PARAMETER_PROJECT_FILE}.<br/>
 * <br/>
 * Path format(s):<br/>
 * <br/>
 * To request the current tracks:<br/>
 * 			{@link VideoTrackProvider#TRACKS_URI}<br/>
 * To get the columns for tracks:<br/>
 * 			{@link #TRACKS_COLUMN_ID}
 * 			{@link #TRACKS_COLUMN_NAME}
 * To request all sources contained by a track:<br/>
 * 			{@link VideoTrackProvider#SOURCES_URI} with the
 * 			{@link #QUERY_PARAMETER_TRACK} query parameter; without it all
 * 			sources of the project are returned.<br/>
 * To get all of the columns for the sources:<br/>
 * 			{@link #COLUMN_SOURCES_ID}
 * 			{@link #COLUMN_SOURCES_TRACK_ID}
 * 			{@link #COLUMN_SOURCES_FILE}
 * 			{@link #COLUMN_SOURCES_LOCAL_FILE}
 * 			{@link #COLUMN_SOURCES_START}
 * 			{@link #COLUMN_SOURCES_DURATION}
 * 			{@link #COLUMN_SOURCES_IS_READY}
 * 			{@link #COLUMN_SOURCES_PROGRESS}
 * Deleting a single source is done by passing the source file name as
 * 			the selection.
 */
public class VideoTrackProvider extends ContentProvider {
	private ConcurrentHashMap<String, Project> mOpenedProjects = new ConcurrentHashMap<String, Project>();
	private Set<String> mBulkGrabberTaskList = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
	private Boolean mLoading = false;
    private Executor mDurationExecutor = Executors.newSingleThreadExecutor();
	ProjectArchiver mProjectArchiver;
	public static final int LOAD_FAILED = 0;
	public static final int LOAD_STARTED = 1;
	public static final int LOAD_IN_PROGRESS = 2;
	public static final int LOAD_COMPLETED = 3;
	public static final int LOAD_NOT_STARTED = 4;

	/**
	 * Authority used to GCVideoTrackProvider
	 */
	public static final String AUTHORITY = "com.samsung.groupcamera.videotrackprovider";

	/**
	 * Query parameter for the millisecond offset of a frame.
	 */
	public static final String QUERY_PARAMETER_MS = "ms";

	public static final String QUERY_PARAMETER_START_OFFSET = "start_offset";

	/**
	 * Query parameter for setting the track of a query.
	 */
	public static final String QUERY_PARAMETER_TRACK = "track";

	/**
	 * Query parameter for setting the project file of a query.
	 */
	public static final String QUERY_PARAMETER_PROJECT_FILE = "project_file";
	
	/**
	 * Query parameter for setting the width of frame grabbing/loading
	 */
	public static final String QUERY_PARAMETER_WIDTH = "width";
	
	/**
	 * Query parameter for setting the height of frame grabbing/loading
	 */
	public static final String QUERY_PARAMETER_HEIGHT = "height";
	
	/**
	 * Query parameter for setting the file name of frame grabbing/loading
	 */
	public static final String QUERY_PARAMETER_FILE = "file";
	
	/**
	 * Query parameter for setting the saved file name of a save.
	 */
	public static final String QUERY_PARAMETER_SAVED_FILE = "savedFile";

	/**
	 * Base URI of this provider.
	 */
	public static final Uri PROVIDER_URI = Uri.parse("content://" + AUTHORITY);

	/**
	 * Path to the tracks listing.
	 */
	public static final String TABLE_TRACKS_PATH = "tracks";

	/**
	 * URI for all of the tracks.
	 */
	public static final Uri TRACKS_URI = PROVIDER_URI.buildUpon()
			.appendPath(TABLE_TRACKS_PATH).build();

	/**
	 * Tracks table id column.
	 */
	public static final String TRACKS_COLUMN_ID = "_id";

	/**
	 * Tracks table name column.
	 */
	public static final String TRACKS_COLUMN_NAME = "name";

	/**
	 * Path to the sources listing for a given track.
	 */
	public static final String TABLE_SOURCES_PATH = "sources";

	/**
	 * Path for getting a video frame at a given offset.
	 */
	public static final String TABLE_FRAME_PATH = "frame";

	/**
	 * Path to getting a video stream of a given file.
	 */
	public static final String TABLE_VIDEO_PATH = "video";

	public static final String TABLE_LOAD_PATH = "load";

	public static final String TABLE_PROJECT_PATH = "project";

	public static final String TABLE_SAVE_PATH = "save";

	public static final String TABLE_EXPORT_PATH = "export";

	/**
	 * URI for all of the media grabber frame requests.
	 */
	public static final Uri FRAME_URI = PROVIDER_URI.buildUpon()
			.appendPath(TABLE_FRAME_PATH).build();

	/**
	 * URI for all of sources on a track.
	 */
	public static final Uri SOURCES_URI = PROVIDER_URI.buildUpon()
			.appendPath(TABLE_SOURCES_PATH).build();

	/**
	 * URI for all of video sources.
	 */
	public static final Uri VIDEO_URI = PROVIDER_URI.buildUpon()
			.appendPath(TABLE_VIDEO_PATH).build();

	/**
	 * URI for project name requests.
	 */
	public static final Uri PROJECT_URI = PROVIDER_URI.buildUpon()
			.appendPath(TABLE_PROJECT_PATH).build();

	/**
	 * URI for saving projects.
	 */
	public static final Uri SAVE_URI = PROVIDER_URI.buildUpon()
			.appendPath(TABLE_SAVE_PATH).build();

	/**
	 * URI for exporting projects.
	 */
	public static final Uri EXPORT_URI = PROVIDER_URI.buildUpon()
			.appendPath(TABLE_EXPORT_PATH).build();

	/**
	 * Sources table column id.
	 */
	public static final String COLUMN_SOURCES_ID = "_id";

	/**
	 * Sources table track id for the given source.
	 */
	public static final String COLUMN_SOURCES_TRACK_ID = "track_id";

	/**
	 * Sources table column name identifying the given video source.
	 */
	public static final String COLUMN_SOURCES_FILE = "file";

	/**
	 * Sources table column name containing the local file to the given
	 * video source.
	 */
	public static final String COLUMN_SOURCES_LOCAL_FILE = "local_file";

	/**
	 * Sources table start column name for tracking when the given source
	 * starts on the timeline.
	 */
	public static final String COLUMN_SOURCES_START = "start";
	
	/**
	 * Sources table column name for tracking whether the given source
	 * is ready.
	 */
	public static final String COLUMN_SOURCES_IS_READY = "isReady";

	/**
	 * Sources table duration column name containing the duration of the
	 * source clip.
	 */
	public static final String COLUMN_SOURCES_DURATION = "duration";
	
	/**
	 * Sources table column name for tracking the copy progress of a clip.
	 */
	public static final String COLUMN_SOURCES_PROGRESS = "progress";

	public static final String COLUMN_LOAD_URI = "load_uri";

	public static final String COLUMN_LOAD_RESULT = "result";

	public static final String COLUMN_LOAD_RESULT_REASON = "result_reason";

	public static final int COLUMN_IDX_LOAD_RESULT = 0;

	/**
	 * Index for the ID of the source.
	 */
	public static final int COLUMN_IDX_SOURCES_ID = 0;

	/**
	 * Index for the track ID of the source.
	 */
	public static final int COLUMN_IDX_SOURCES_TRACK_ID = 1;

	/**
	 * Index for the server path of the source.
	 */
	public static final int COLUMN_IDX_SOURCES_FILE = 2;

	/**
	 * Index for the local path of the source.
	 */
	public static final int COLUMN_IDX_SOURCES_LOCAL_FILE = 3;

	/**
	 * Index for the date the source starts recording.
	 */
	public static final int COLUMN_IDX_SOURCES_START = 4;

	/**
	 * Index for the duration of the source.
	 */
	public static final int COLUMN_IDX_SOURCES_DURATION = 5;
	
	/**
	 * Index for the ready flag of the source.
	 */
	public static final int COLUMN_IDX_SOURCES_IS_READY = 6;
	
	/**
	 * Index for the copy progress for incoming clips.
	 */
	public static final int COLUMN_IDX_SOURCES_PROGRESS= 7;

	private static final int TABLE_TRACKS = 0;
	private static final int TABLE_SOURCES = 1;
	private static final int TABLE_FRAME = 2;
	private static final int TABLE_VIDEO = 3;
	private static final int TABLE_LOAD = 4;
	private static final int TABLE_PROJECT = 5;
	private static final int TABLE_SAVE = 6;
	private static final int TABLE_EXPORT = 7;

	private static int mEmptyTrackId = 0;
	private static int mSourceIds = 0;
	// Caches information regarding the files that will be thumbnailed
	private static HashMultimap<String, Long> mCacheRequestQueue = HashMultimap
			.create();
	/**
	 * Flag for grabbing frames directly with the hardware frame grabber.
	 */
	private static final boolean USE_HW_DIRECT_FRAMEGRABBER = false;
	private static final boolean VERBOSE_LOGGING = false;
	private static final boolean DEBUG_UPDATES = false;
	private static String COLUMN_PROJECT_NAME = "project_name";

	/**
	 * The default projection for the track cursor.
	 */
	public static final String[] PROJECTION_TRACKS = new String[] {
			TRACKS_COLUMN_ID, TRACKS_COLUMN_NAME };

	/**
	 * The default projection for the sources cursor.
	 */
	public static final String[] PROJECTION_SOURCES = new String[] {
			COLUMN_SOURCES_ID, COLUMN_SOURCES_TRACK_ID, COLUMN_SOURCES_FILE,
			COLUMN_SOURCES_LOCAL_FILE, COLUMN_SOURCES_START,
			COLUMN_SOURCES_DURATION, COLUMN_SOURCES_IS_READY, COLUMN_SOURCES_PROGRESS };

	// The default projection for the load cursor.
	public static final String[] PROJECTION_LOAD = new String[] { COLUMN_LOAD_RESULT };

	private static UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		Logging.logger = AndroidLogger.createAndroidLogger("VideoTrackProvider");
		sUriMatcher.addURI(AUTHORITY, TABLE_TRACKS_PATH, TABLE_TRACKS);
		sUriMatcher.addURI(AUTHORITY, TABLE_SOURCES_PATH, TABLE_SOURCES);
		sUriMatcher.addURI(AUTHORITY, TABLE_FRAME_PATH, TABLE_FRAME);
		sUriMatcher.addURI(AUTHORITY, TABLE_VIDEO_PATH, TABLE_VIDEO);
		sUriMatcher.addURI(AUTHORITY, TABLE_LOAD_PATH, TABLE_LOAD);
		sUriMatcher.addURI(AUTHORITY, TABLE_PROJECT_PATH, TABLE_PROJECT);
		sUriMatcher.addURI(AUTHORITY, TABLE_SAVE_PATH, TABLE_SAVE);
		sUriMatcher.addURI(AUTHORITY, TABLE_EXPORT_PATH, TABLE_EXPORT);
	}

	public class Project {
		private ConcurrentHashMap<String, Track> mTracks;
		private String mTitle;
		private String mSource;
		private Set<Source> mSources = Collections
				.synchronizedSet(new HashSet<Source>());
		private int mLoadStatus = LOAD_NOT_STARTED;

		public Project(String uri) {
			mSource = uri;
			mTracks = new ConcurrentHashMap<String, Track>();
			DateFormat dt = SimpleDateFormat.getDateTimeInstance(
					DateFormat.SHORT, DateFormat.SHORT);
			mTitle = dt.format(new Date(System.currentTimeMillis()))
					.replaceAll("/", "-");
		}

		public List<Track> getTracks() {
			List<Track> tracks = new ArrayList<Track>();
			synchronized (mTracks) {
				tracks.addAll(mTracks.values());
			}
			return tracks;
		}

		public List<Source> getSources(Track track) {
			if (track == null)
				return Collections.emptyList();
			return track.getSources();
		}

		public List<Source> getSources(String track) {
			return getSources(mTracks.get(track));
		}

		public void close() {
			mOpenedProjects.remove(getSource());
			mTracks.clear();
			mSources.clear();
			mLoadStatus = LOAD_NOT_STARTED;
			notifyObservers(getContext().getContentResolver());
		}

		public void remove(Source source) {
			Track t = mTracks.get(source.getTrack());
			if (t != null) {
				t.remove(source);
			}
			synchronized (mSources) {
				mSources.remove(source);
			}
			if (t != null && t.getSourceCount() == 0) {
				mTracks.remove(t.getId());
			}
		}

		public void remove(Track track) {
			mTracks.remove(track.getId());
		}

		public void add(Track track) {
			// A track inserted again for the same id keeps the sources of the one it replaces.
			Track replaced = mTracks.put(track.getId(), track);
			if (replaced != null) {
				for (Source source : replaced.getSources()) {
					track.add(source);
				}
			}
		}

		public boolean hasSource(Source source) {
			Track t = mTracks.get(source.getTrack());
			return t != null && t.contains(source);
		}

		public void add(Source source) {
			Logging.Log("Adding source: " + source.getFileName()
					+ " to project " + mSource);
			source.setSourceId(Integer.toString(mSourceIds++));
			synchronized (mSources) {
				mSources.add(source);
			}
			Track track = null;
			if (source.getTrack() != null)
				track = mTracks.get(source.getTrack());
			if (track == null) {
				// Place the source on the first track it doesn't overlap with
				Collection<Track> trackList = mTracks.values();
				for (Track t : trackList) {
					if (!t.intersects(source)) {
						track = t;
						break;
					}
				}
			}
			if (track == null) {
				String key;
				do {
					key = Integer.toString(mEmptyTrackId++);
				} while (mTracks.containsKey(key));
				track = new Track(key, "");
				add(track);
			}
			source.setTrackId(track.getId());
			track.add(source);
		}

		public Cursor getTrackCursor() {
			MatrixCursor c = new MatrixCursor(PROJECTION_TRACKS);
			Collection<Track> trackList = mTracks.values();
			for (Track t : trackList) {
				c.addRow(t.getRow());
			}
			return c;
		}

		public Cursor getSourcesCursor(String trackId) {
			MatrixCursor sources = new MatrixCursor(PROJECTION_SOURCES);
			if (trackId != null) {
				Track track = mTracks.get(trackId);
				for (Source source : getSources(track)) {
					sources.addRow(source.getRow());
				}
				return sources;
			}
			for (Source source : getSources()) {
				sources.addRow(source.getRow());
			}
			return sources;
		}

		public String getSource() {
			return mSource;
		}

		public synchronized int openProject() {
			if (LOAD_NOT_STARTED == mLoadStatus) {
				if (mSource.endsWith("dmproject")) {
					mLoadStatus = LOAD_STARTED;
					new Thread() {
						public void run() {
							openProjectFile();
						}
					}.start();
				} else if (mSource.endsWith("dpx")) {
					mLoadStatus = LOAD_STARTED;
					new Thread() {
						public void run() {
							openProjectArchive();
						}
					}.start();
				}
			}
			return mLoadStatus;
		}

		private void openProjectFile() {
			mLoading = true;
			ContentResolver cr = getContext().getContentResolver();
			PrefsUtils.MemorySharedPreferences prefs = new PrefsUtils.MemorySharedPreferences();
			File f = IOUtil.getFile(mSource);
			PrefsUtils.loadSharedPreferencesFromFile(f, prefs);
			setTitle(f);
			mTitle = prefs.getString(COLUMN_PROJECT_NAME, mTitle);

			Set<String> trackSet = new HashSet<String>();
			Set<String> tracks = prefs.getStringSet("tracks", trackSet);
			for (String track : tracks) {
				Track t = Track.parseTrack(track);
				mTracks.put(t.getId(), t);
			}

			Set<String> sourceSet = new HashSet<String>();
			Set<String> sources = prefs.getStringSet("sources", sourceSet);
			for (String source : sources) {
				Source s = Source.parseSource(source);

				if (s.getFile().exists() && s.getFile().length() > 0) {
					updateSourceProgress(s);
				} else if (s.getFile().exists() && s.getFile().length() == 0) {
					Logging.LogW("Source file had zero length: " + s.getFile());
				} else {
					Logging.LogW("Source file doesn't exist: " + s.getFile());
				}
			}

			cacheFrames();

			Uri source = Uri.parse(
					"content://" + VideoTrackProvider.AUTHORITY).buildUpon()
					.appendQueryParameter(QUERY_PARAMETER_PROJECT_FILE, mSource)
					.build();

			Uri uri = Uri.parse("content://" + VideoTrackProvider.AUTHORITY)
					.buildUpon().appendPath(TABLE_LOAD_PATH)
					.appendQueryParameter(QUERY_PARAMETER_PROJECT_FILE, mSource)
					.appendQueryParameter(COLUMN_LOAD_RESULT,
							Integer.toString(LOAD_COMPLETED))
					.appendQueryParameter(COLUMN_LOAD_URI, source.toString())
					.build();
			cr.notifyChange(uri, null);
			mLoadStatus = LOAD_COMPLETED;
		}
		
		private void openProjectArchive() {
			mLoading = true;
			ProjectArchiver archiver = new ProjectArchiver();
			File d = new File(
					Environment.getExternalStorageDirectory(),
					getContext()
							.getString(com.samsung.groupcameraservice.R.string.group_camera_project_dir));
			File f = IOUtil.getFile(mSource);
			setTitle(f);
			String target = new File(d, f.getName()).getAbsolutePath();
			String archive = IOUtil.getFile(mSource).getAbsolutePath();
			archiver.importArchive(archive, target,
					new ProjectArchiver.ArchiveProgressListener() {
						private long mMinStartTime;

						@Override
						public void onStarted(Collection<Source> sources,
								String extractPath) {
							for (Source s : sources) {
								s.setProgress(0);
								updateSourceProgress(s);
							}
							mMinStartTime = Long.MAX_VALUE;
							List<Source> sources2 = getSources();

							for (Source source : sources2) {
								mMinStartTime = Math.min(
										source.getStartTime(), mMinStartTime);
							}
							for (Source source : sources2) {
								if (source.getFile().exists()) {
									cacheSource(source, mMinStartTime);
								}
							}
						}

						@Override
						public void onProgress(long current, long total) {
						}

						@Override
						public void onFileProgress(Source source,
								long current, long total) {
							int progress;
							if (current<0)
								progress = -1;
							else
								progress = (int) (((float) current / total) * 100);
							if (progress != source.getProgress() || current == 0) {
								source.setProgress(progress);
								updateSourceProgress(source);
							}

							if (current == total) {
								cacheSource(source, mMinStartTime);
							}
						}

						@Override
						public void onComplete(Collection<Source> sources,
								String zipfile, String extractPath) {
							mDurationExecutor
									.execute(new Runnable() {
									
										@Override
										public void run() {
											for (Source s : mSources) {
												long duration = IOUtil
														.getDuration(getContext(), s.getFile());
												s.setDuration(duration);
											}
											notifyProjectOpened(Project.this);
											synchronized (mLoading) {
												mLoading = false;
											}
											mLoadStatus = LOAD_COMPLETED;
											notifyProjectFile(mSource);
										}
									});

						}

						@Override
						public void onError(Exception e) {
							Uri resultUri = Uri
									.parse("content://"
											+ VideoTrackProvider.AUTHORITY)
									.buildUpon()
									.appendPath(TABLE_LOAD_PATH)
									.appendQueryParameter(
											QUERY_PARAMETER_PROJECT_FILE,
											mSource)
									.appendQueryParameter(
											COLUMN_LOAD_RESULT,
											Integer.toString(LOAD_FAILED))
									.appendQueryParameter(
											COLUMN_LOAD_RESULT_REASON,
											e.getMessage()).build();
							mLoadStatus = LOAD_NOT_STARTED;
							getContext().getContentResolver().notifyChange(
									resultUri, null);
							synchronized (mLoading) {
								mLoading = false;
							}
						}
					});
		}

		private void setTitle(File f) {
			mTitle = f.getName();
			mTitle = mTitle.substring(0, mTitle.lastIndexOf("."));
		}

		public List<Source> getSources() {
			List<Source> sources = new ArrayList<Source>();
			synchronized (mSources) {
				sources.addAll(mSources);
			}
			return sources;
		}

		private void updateSourceProgress(final Source source) {
			if (source != null) {
				if (!mSources.contains(source))
					add(source);

				Uri sourceUri = SOURCES_URI
						.buildUpon()
						.appendQueryParameter(QUERY_PARAMETER_PROJECT_FILE,
								mSource)
						.appendQueryParameter(COLUMN_SOURCES_ID,
								source.getSourceId())
						.appendQueryParameter(COLUMN_LOAD_RESULT,
								Integer.toString(LOAD_IN_PROGRESS)).build();
				getContext().getContentResolver().notifyChange(sourceUri, null);
			}
		}

		private void cacheFrames() {
			long minStartTime = Long.MAX_VALUE;
			List<Source> sources = getSources();
			for (Source source : sources) {
				minStartTime = Math.min(source.getStartTime(), minStartTime);
			}

			for (Source source : sources) {
				cacheSource(source, minStartTime);
			}
		}

		public String getTitle() {
			return mTitle;
		}

		/**
		 * Sets the title of the project.
		 * 
		 * @param title
		 */
		public void setTitle(String title) {
			this.mTitle = title;
		}

		/**
		 * Saves the project file to the given location.
		 * 
		 * @param zipFile
		 */
		public void save(String zipFile) {
			PrefsUtils.MemorySharedPreferences prefs = new PrefsUtils.MemorySharedPreferences();
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(COLUMN_PROJECT_NAME, mTitle);
			Set<String> trackSet = new HashSet<String>();
			List<Track> tracks = getTracks();
			for (Track t : tracks) {
				trackSet.add(t.toString());
			}
			editor.putStringSet("tracks", trackSet);
			Set<String> sourceSet = new HashSet<String>();
			List<Source> sources = getSources();
			for (Source s : sources) {
				sourceSet.add(s.toString());
			}
			editor.putStringSet("sources", sourceSet);
			editor.commit();

			PrefsUtils.saveSharedPreferencesToFile(new File(zipFile), prefs);
			notifyProjectFile(zipFile);
		}

		private void notifyProjectFile(String zipFile) {
			getContext()
					.getContentResolver()
					.notifyChange(
							SAVE_URI.buildUpon()
									.appendQueryParameter(
											QUERY_PARAMETER_FILE, mSource)
									.appendQueryParameter(
											QUERY_PARAMETER_SAVED_FILE, zipFile)
									.build(), null);
		}

		public void export(String zipFile) {
			if (mProjectArchiver == null)
				mProjectArchiver = new ProjectArchiver();
			mProjectArchiver.exportArchive(getContext(), getSources(), zipFile,
					mTitle);
		}
	}
	
	public VideoTrackProvider() {
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		Project project = getProject(uri);
		if (project == null)
			return 0;
		switch (sUriMatcher.match(uri)) {
		case TABLE_SOURCES:
			Collection<Source> sources = project.getSources();
			// Find the source with the selected file name
			Source file = null;
			for (Source f : sources) {
				if (selection.equals(f.getFileName())) {
					file = f;
					break;
				}
			}
			if (file != null) {
				project.remove(file);
				List<Track> trash = new ArrayList<Track>();
				for (Track t : project.getTracks()) {
					List<Source> tracks = project.getSources(t);
					if (tracks.size() == 0) {
						trash.add(t);
					}
				}
				for (Track t : trash)
					project.remove(t);
				notifyObservers(getContext().getContentResolver());
			}
			break;
		case TABLE_TRACKS:
			if ("all".equals(selection)) {
				Logging.Log("Clearing tracks.");
				project.close();
				mOpenedProjects.remove(project.getSource());
				return 1;
			} else if ("missing".equals(selection)) {
				Logging.Log("Clearing missing tracks.");
				int count = 0;
				List<Track> trash = new ArrayList<Track>();
				for (Track t : project.getTracks()) {
					boolean hasSource = true;
					List<Source> files = new ArrayList<Source>();
					for (Source f : project.getSources(t.getId())) {
						if (!f.getFile().exists()) {
							files.add(f);
						} else
							hasSource = false;
					}
					for (Source f : files) {
						project.remove(f);
						count++;
					}
					if (hasSource)
						trash.add(t);

				}
				for (Track t : trash)
					project.remove(t);
				notifyObservers(getContext().getContentResolver());
				return count;
			}
		}
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		String type = null;
		switch (sUriMatcher.match(uri)) {
		case TABLE_TRACKS:
			type = MatrixCursor.class.getSimpleName();
			break;
		case TABLE_SOURCES:
			type = MatrixCursor.class.getSimpleName();
			break;
		case TABLE_FRAME:
			type = "image/jpeg";
			break;
		case TABLE_VIDEO:
			type = "video/mp4";
			break;
		default:
			throw new IllegalArgumentException("Invalid uri " + uri.toString());
		}
		return type;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode)
			throws FileNotFoundException {
		try {
			ParcelFileDescriptor fd;
			switch (sUriMatcher.match(uri)) {
			case TABLE_FRAME:
				String ms = uri.getQueryParameter(QUERY_PARAMETER_MS);
				long time = Long.parseLong(ms);
				// Index of the 500 ms sampling window the time falls in
				long index = (time == 0) ? 0
						: (int) ((((float) time) / 500)) + 1;

				String swidth = uri.getQueryParameter(QUERY_PARAMETER_WIDTH);
				int width = (swidth != null) ? Integer.parseInt(swidth) : 441;
				String sheight = uri.getQueryParameter(QUERY_PARAMETER_HEIGHT);
				int height = (sheight != null) ? Integer.parseInt(sheight)
						: 253;

				File result = null;
				final File inputFile = new File(
						uri.getQueryParameter(QUERY_PARAMETER_FILE));
				final File cacheFile = getCacheIndexFileName(getContext(),
						inputFile, index);
				final File cacheFile2 = getCacheFileName(getContext(),
						inputFile, time);
				if (cacheFile2.exists()) {
					result = cacheFile2;
				} else if (!cacheFile2.exists() && cacheFile.exists()) {
					result = cacheFile;
					if (inputFile.exists()) {
						// Cache the exact frame in the background
						new Thread() {
							public void run() {
								cacheLocalVideo(getContext(), inputFile, width,
										height, time);
							}
						}.start();
					}
				} else if (inputFile.exists()) {
					result = cacheLocalVideo(getContext(), inputFile, width,
							height, time);
				}

				if (result != null && result.exists()) {
					fd = ParcelFileDescriptor.open(result,
							ParcelFileDescriptor.MODE_READ_ONLY);
					break;
				} else if (inputFile.exists()) {
					Logging.LogW("Could not create cache file for an existing video: "
							+ inputFile.getAbsolutePath());
				}
				fd = null;
				break;
			case TABLE_VIDEO:
				String filename = uri.getQueryParameter(QUERY_PARAMETER_FILE);
				if (filename.toLowerCase(Locale.getDefault()).endsWith("mp4")) {
					final File file = new File(filename);
					if (file.exists()) {
						fd = ParcelFileDescriptor.open(file,
								ParcelFileDescriptor.MODE_READ_ONLY);
						break;
					}
				}
				throw new FileNotFoundException();
			default:
				throw new IllegalArgumentException("Invalid uri "
						+ uri.toString());
			}
			return fd;
		} catch (RuntimeException e) {
			Logging.Log(e);
			throw e;
		}
	}

	public static File cacheLocalVideo(final Context context,
			final File inputFile, final int width, final int height,
			final long time) {
		return cacheLocalVideo(context, inputFile, width, height, time,
				Long.MIN_VALUE);
	}

	public static File cacheLocalVideo(final Context context,
			final File inputFile, final int width, final int height, long time,long index) {
		File cacheFile = null;

		if (Long.MIN_VALUE == index) {
			cacheFile = getCacheFileName(context, inputFile, time);
		} else {
			cacheFile = getCacheIndexFileName(context, inputFile, index);
		}
		if (!cacheFile.exists() && inputFile.exists()) {
			cacheFile.getParentFile().mkdirs();
			FileOutputStream out = null;
			try {
				FrameGrabber grabber = new FrameGrabber(
						context.getApplicationContext(),
						inputFile.getAbsolutePath(), width, height);
				Bitmap bitmap = grabber.getFrameInForeground(time);
				if (bitmap != null) {
					out = new FileOutputStream(cacheFile);
					bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
					IOUtil.closeQuietly(out);
					bitmap.recycle();
				}
			} catch (IOException e) {
				cacheFile = null;
			}
		}
		return cacheFile;
	}

	/**
	 * Grabs a single frame with the hardware frame grabber and writes it to
	 * the cache file. Requests for a frame that is already pending are
	 * skipped.
	 * 
	 * @param context
	 *            the context to process the load on.
	 * @param time
	 *            the time to load frames from
	 * @param width
	 *            the width of the frames
	 * @param height
	 *            the height of the frames
	 * @param inputFile
	 *            the file to load the frames from
	 * @param cacheFile
	 *            the file to place the cache information in
	 * @throws FileNotFoundException
	 */
	@SuppressWarnings("unused")
	private static void requestFrameFromHw(final Context context,
			final long time, final int width, final int height,
			final File inputFile, final File cacheFile)
			throws FileNotFoundException {
		try {
			if (!mCacheRequestQueue.containsEntry(
					inputFile.getAbsolutePath(), time)) {
				mCacheRequestQueue.put(inputFile.getAbsolutePath(), time);
				final File taskCacheFile = cacheFile;

				final CountDownLatch latch = new CountDownLatch(1);
				new MediaFrameGrabber.MediaFrameGrabberBuilder(inputFile.getAbsolutePath(), null)
						.setWidth(width)
						.setHeight(height)
						.setListener(new MediaFrameGrabber.FrameGrabberListener() {
							@Override
							public void onFrameAvailable(String fileName,
									long ms, Bitmap bitmap) {
								FileOutputStream out = null;
								try {
									out = new FileOutputStream(taskCacheFile);
									bitmap.compress(
											Bitmap.CompressFormat.JPEG, 80, out);
									bitmap.recycle();
								} catch (IOException e) {
									Logging.Log(e);
								} finally {
									IOUtil.closeQuietly(out);
								}
							}

							@Override
							public void onFinished(String fileName) {
								latch.countDown();
							}

							@Override
							public void onError(String file, Exception e) {
								Logging.LogW(new Exception(
										"Unable to cache files from " + file, e));
								latch.countDown();
							}
						}).build(context).grabFrameAt((int) time, 0);
				latch.await();
				mCacheRequestQueue.remove(inputFile.getAbsolutePath(), time);
			}
		} catch (Throwable t) {
			Logging.Log(t);
			throw new FileNotFoundException(t.getMessage());
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Project project = getProject(uri);
		try {
			if (project != null) {
				switch (sUriMatcher.match(uri)) {
				case TABLE_TRACKS:
					Track track = new Track(values);
					project.add(track);
					notifyObservers(getContext().getContentResolver());
					uri = uri
							.buildUpon()
							.appendQueryParameter(QUERY_PARAMETER_TRACK,
									track.getId()).build();
					break;
				case TABLE_SOURCES:
					Source s = Source.fromValues(values);
					if (s != null) {
						if (project.hasSource(s)) {
							update(uri, values, null, null);
						} else {
							project.add(s);
							Logging.Log(false, "Inserted new row for "
									+ new File(s.getFileName()).getName());
						}

						notifyObservers(getContext().getContentResolver());
						uri = uri.buildUpon()
								.appendQueryParameter(QUERY_PARAMETER_TRACK, s.getTrack())
								.appendQueryParameter(COLUMN_SOURCES_ID,
										s.getSourceId()).build();
					}
					break;
				case TABLE_SAVE:
					project.setTitle(values.getAsString(COLUMN_PROJECT_NAME));
					project.save(values.getAsString(QUERY_PARAMETER_FILE));
					break;
				case TABLE_EXPORT:
					project.setTitle(values.getAsString(COLUMN_PROJECT_NAME));
					project.export(values.getAsString(QUERY_PARAMETER_FILE));
					break;
				}
			}
			return uri;
		} catch (RuntimeException e) {
			Logging.Log(e);
			throw e;
		}
	}

	/**
	 * Retrieves the project for the project file given in the query
	 * parameters, creating and remembering a new one if it isn't opened yet.
	 * 
	 * @param uri
	 *            the requested uri with query parameters for a project file.
	 * 
	 * @return The project created with the file
	 * 
	 * @see VideoTrackProvider#QUERY_PARAMETER_PROJECT_FILE
	 */
	private synchronized Project getProject(Uri uri) {
		Project project = null;
		String projectSource = uri
				.getQueryParameter(QUERY_PARAMETER_PROJECT_FILE);
		if (projectSource != null) {
			project = mOpenedProjects.get(projectSource);
			if (project == null) {
				project = new Project(
						uri.getQueryParameter(QUERY_PARAMETER_PROJECT_FILE));
				mOpenedProjects.put(project.getSource(), project);
			}
		}
		return project;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Cursor cursor = null;
		Project project = getProject(uri);
		try {
			switch (sUriMatcher.match(uri)) {
			case TABLE_TRACKS:
				cursor = project.getTrackCursor();
				break;
			case TABLE_SOURCES:
				cursor = project.getSourcesCursor(uri
						.getQueryParameter(QUERY_PARAMETER_TRACK));
				break;
			case TABLE_PROJECT:
				if (!COLUMN_PROJECT_NAME.equals(selection)) {
					throw new IllegalArgumentException("Invalid selection "
							+ selection);
				}
				MatrixCursor project_names = new MatrixCursor(
						new String[] { TRACKS_COLUMN_NAME });
				project_names.addRow(new Object[] { project.getTitle() });
				cursor = project_names;
				break;
			case TABLE_LOAD:
				MatrixCursor result = new MatrixCursor(PROJECTION_LOAD);
				result.addRow(new Object[] { project.openProject() });
				cursor = result;
				break;
			default:
				throw new IllegalArgumentException("Invalid uri "
						+ uri.toString());
			}
			return cursor;
		} catch (RuntimeException e) {
			Logging.Log(e);
			throw e;
		}
	}

	private boolean fileExists(String source) {
		boolean exists = false;
		if (source != null) {
			File check = new File(source);
			if (check.exists()) {
				exists = true;
			} else {
				try {
					check = new File(URI.create(source));
					if (check.exists()) {
						exists = true;
					}
				} catch (IllegalArgumentException e) {
					// no-op
				}
			}
		}
		return exists;
	}

	@Override
	public int update(Uri uri, ContentValues updates, String selection,
			String[] selectionArgs) {
		Project project = getProject(uri);
		try {
			if (project != null) {
				switch (sUriMatcher.match(uri)) {
				case TABLE_SOURCES:
					Source updated = Source.fromValues(updates);
					List<Source> sources = project
							.getSources(updated.getTrack());
					for (Source source : sources) {
						if (source.equals(updated)) {
							source.updateFrom(updated);
							getContext().getContentResolver().notifyChange(
									SOURCES_URI, null);
							return 1;
						}
					}
					return 0;
				case TABLE_PROJECT:
					project.setTitle(updates.getAsString(COLUMN_PROJECT_NAME));
					getContext().getContentResolver().notifyChange(
							PROJECT_URI, null);
					break;
				default:
					return 0;
				}
				return 1;
			}
		} catch (RuntimeException e) {
			Logging.Log(e);
			throw e;
		}
		return 0;
	}

	/**
	 * Alerts the source and track cursors that there was an update.
	 * 
	 * @param resolver
	 */
	public static void notifyObservers(ContentResolver resolver) {
		resolver.notifyChange(TRACKS_URI, null);
		resolver.notifyChange(SOURCES_URI, null);
	}

	private String getLoadPath(Uri uri) {
		return uri.getQueryParameter(QUERY_PARAMETER_PROJECT_FILE);
	}

	private void notifyProjectOpened(final Project project) {
		Uri source = Uri.parse("content://" + VideoTrackProvider.AUTHORITY)
				.buildUpon()
				.appendQueryParameter(QUERY_PARAMETER_PROJECT_FILE,
						project.getSource()).build();
		Uri uri = Uri.parse("content://" + VideoTrackProvider.AUTHORITY)
				.buildUpon()
				.appendPath(TABLE_LOAD_PATH)
				.appendQueryParameter(QUERY_PARAMETER_PROJECT_FILE,
						project.getSource())
				.appendQueryParameter(COLUMN_LOAD_RESULT,
						Integer.toString(LOAD_COMPLETED))
				.appendQueryParameter(COLUMN_LOAD_URI, source.toString())
				.build();

		getContext().getContentResolver().notifyChange(uri, null);
	}

	private void cacheSource(final Source source, final long minStartTime) {
		long offset = source.getStartTime() - minStartTime;
		File cacheIndexFile = new File(getCacheFileName(getContext(),
				source.getFile(), 0).getAbsolutePath() + ".index");

		if (!cacheIndexFile.exists() && source.getFile().exists()
				&& mBulkGrabberTaskList.add(source.getFile().getAbsolutePath())) {

			MediaFrameGrabber grabber = new MediaFrameGrabber.MediaFrameGrabberBuilder(source
					.getFile().getAbsolutePath(), null).setWidth(441)
					.setHeight(253).setStartOffsetTime(500 - offset)
					.setSamplingWindow(500)
					.setListener(new MediaFrameGrabber.FrameGrabberListener() {
						private int mFrameCount;

						private ArrayList<Long> mCacheFiles = new ArrayList<Long>();

						@Override
						public void onFrameAvailable(String file, long ms,
								Bitmap bitmap) {
							mFrameCount++;
							Logging.Log("Offset: " + offset);
							saveFrameCacheFile(source, ms, bitmap);
							mCacheFiles.add(ms);
						}

						@Override
						public void onFinished(String fileName) {
							Logging.Log("Finished grabbing frames for "
									+ fileName);
							FileOutputStream out = null;
							try {
								out = new FileOutputStream(cacheIndexFile);
								DataOutputStream dos = new DataOutputStream(out);
								dos.write(mFrameCount);
								for (Long ms : mCacheFiles) {
									dos.writeUTF(Long.toString(ms) + ":"
											+ getCacheFileName(getContext(),
													source.getFile(), ms));
								}
								dos.close();
							} catch (IOException e) {
								Logging.Log(e);
							} finally {
								IOUtil.closeQuietly(out);
							}
							mBulkGrabberTaskList.remove(source.getFile()
									.getAbsolutePath());
						}

						@Override
						public void onError(String file, Exception e) {
							Logging.LogW(new Exception(
									"Unable to cache files from " + file, e));
						}
					}).build(getContext());
			grabber.generateFrames();
		}
	}

	private void saveFrameCacheFile(final Source source, final long ms,
			Bitmap bitmap) {
		File cacheFile = getCacheFileName(getContext(), source.getFile(), ms);
		if (!cacheFile.exists()) {
			cacheFile.getParentFile().mkdirs();
			FileOutputStream out = null;
			try {
				out = new FileOutputStream(cacheFile);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
				bitmap.recycle();
			} catch (FileNotFoundException e) {
				Logging.Log(e);
			} finally {
				IOUtil.closeQuietly(out);
			}
		}
	}

	/**
	 * Retrieves the cache path associated with the given file (keeps everything
	 * inside of the caches directory).
	 * 
	 * @param context
	 *            the context to get the app's caches directory from
	 * @param file
	 *            the source file to retrieve the cache location from
	 * @return the location where this file should be stored
	 */
	public static File getSourceCachePath(Context context, File file) {
		File cacheFile = new File(context.getCacheDir(), file.getName()
				+ ".cache/");
		return cacheFile;
	}

	/**
	 * Retrieves the name of the cache entry from the given millisecond offset
	 * as well as the width and height.
	 * 
	 * @param context
	 *            the context to retrieve the application's cache directory
	 * @param file
	 *            the source file to base the cache location from
	 * @param ms
	 *            the millisecond offset from the start of the video
	 * @return the name of the file cache in the caches directory
	 */
	public static File getCacheFileName(Context context, File file, long ms) {
		int width = 441;
		int height = 253;
		File cacheFile = new File(getSourceCachePath(context, file),
				Long.toString(ms) + "." + width + "x" + height + ".jpg");
		return cacheFile;
	}

	public static File getCacheIndexFileName(Context context, File file,
			long index) {
		File cacheFile = new File(getSourceCachePath(context, file),
				Long.toString(index) + ".jpg");
		return cacheFile;
	}

	public static void deleteAll(Context ctx) {
		ctx.getContentResolver().delete(
				TRACKS_URI
						.buildUpon()
						.appendQueryParameter(QUERY_PARAMETER_PROJECT_FILE,
								"content://live").build(), "all", null);
	}

	public static void delete(Context ctx, Source v) {
		ctx.getContentResolver().delete(
				SOURCES_URI
						.buildUpon()
						.appendQueryParameter(QUERY_PARAMETER_PROJECT_FILE,
								"content://live").build(), v.getFileName(),
				null);
	}

	public static void openProject(Context ctx, String projectFile) {
		Uri load = Uri.parse("content://" + AUTHORITY).buildUpon()
				.appendQueryParameter(QUERY_PARAMETER_PROJECT_FILE, projectFile)
				.appendPath(TABLE_LOAD_PATH).build();
		Cursor status = ctx.getContentResolver().query(load, null, null, null, null);
		if (status != null)
			status.close();
	}

	public static void update(Context ctx, Source v) {
		ctx.getContentResolver().update(
				SOURCES_URI
						.buildUpon()
						.appendQueryParameter(QUERY_PARAMETER_PROJECT_FILE,
								"content://live").build(), v.getContentValues(),
				null, null);
	}

	public static void insert(Context ctx, Track v) {
		ctx.getContentResolver().insert(
				TRACKS_URI
						.buildUpon()
						.appendQueryParameter(QUERY_PARAMETER_PROJECT_FILE,
								"content://live").build(), v.getContentValues());
	}

	public static void insert(Context ctx, Source v) {
		ctx.getContentResolver().insert(
				SOURCES_URI
						.buildUpon()
						.appendQueryParameter(QUERY_PARAMETER_PROJECT_FILE,
								"content://live").build(), v.getContentValues());
	}

	public static void setProjectName(Context ctx, String uri, String name) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_PROJECT_NAME, name);
		ctx.getContentResolver()
				.update(PROJECT_URI.buildUpon()
						.appendQueryParameter(QUERY_PARAMETER_PROJECT_FILE, uri)
						.build(), values, null, null);
	}

	public static String getProjectName(Context ctx, String uri) {
		String result = null;
		Cursor projects = ctx.getContentResolver().query(
				PROJECT_URI.buildUpon()
						.appendQueryParameter(QUERY_PARAMETER_PROJECT_FILE, uri)
						.build(), null, COLUMN_PROJECT_NAME, null, null);
		if (projects != null && projects.moveToFirst()) {
			result = projects.getString(0);
		}
		if (projects != null)
			projects.close();
		return result;
	}

	public static void save(Context ctx, Uri source, String selection,
			File saveFile, String projectName) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_PROJECT_NAME, projectName);
		values.put(QUERY_PARAMETER_FILE, saveFile.getAbsolutePath());
		ctx.getContentResolver().insert(
				source.buildUpon().appendPath(TABLE_SAVE_PATH)
						.appendQueryParameter(QUERY_PARAMETER_PROJECT_FILE,
								selection).build(), values);
	}

	public static void export(Context ctx, Uri source, String selection,
			File saveFile, String title) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_PROJECT_NAME, title);
		values.put(QUERY_PARAMETER_FILE, saveFile.getAbsolutePath());
		ctx.getContentResolver().insert(
				source.buildUpon().appendPath(TABLE_EXPORT_PATH)
						.appendQueryParameter(QUERY_PARAMETER_PROJECT_FILE,
								selection).build(), values);
	}
}
