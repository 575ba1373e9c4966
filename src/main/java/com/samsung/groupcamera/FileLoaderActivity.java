/*
 * Opens a project given as the intent's data URI and hands it to an editor once a content provider
 * has loaded it. onCreate passes the live project on at once. For any other project it registers
 * observers on the provider's load and sources URIs and checks whether loading has already
 * finished. If loading is not finished, it shows the project's source files with their progress,
 * fed by a CursorLoader. The load observer ends the activity on failure or completion, and the
 * sources observer restarts the loader so the list follows each change. loadCompleted either
 * launches the editor or returns the editor intent as this activity's result.
 */
package com.samsung.groupcamera;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.groupcamera.providers.utils.Source;
import com.samsung.ssl.chordservice.utils.IOUtil;
import com.samsung.groupcameraservice.R;

import java.io.FileNotFoundException;

public class FileLoaderActivity extends Activity implements LoaderManager.LoaderCallbacks<Cursor> {

  /**
   * The only loader id that onCreateLoader handles.
   */
  private static final int LOADER_SOURCES = 0;

  private FileLoadAdapter mAdapter;
  private ListView mFileList;

  private Uri mLoadUri;
  /**
   * Provider URI keyed by the project path as a query parameter; the load, sources and frame URIs
   * all extend it. It stays null for the live project.
   */
  private Uri mProviderUri;
  private Uri mSourcesUri;

  private ContentObserver mContentObserver = new ContentObserver(new Handler()) {
    @Override
    public void onChange(boolean selfChange, Uri uri) {
      // The provider reports status through a "result" query parameter on the changed URI. 0 is
      // failure, shown to the user with "result_reason"; 3 is completion; any other value is
      // ignored here.
      int status = Integer.parseInt(uri.getQueryParameter("result"));
      switch (status) {
      case 0x00: // failed
        Toast.makeText(FileLoaderActivity.this, getResources()
            .getString(R.string.archive_error, uri.getQueryParameter("result_reason")),
            Toast.LENGTH_LONG).show();
        setResult(Activity.RESULT_CANCELED);
        finish();
        break;
      case 0x03: // completed
        loadCompleted(mProviderUri);
        break;
      default:
        break;
      }
      super.onChange(selfChange, uri);
    }
  };

  private ContentObserver mSourcesObserver = new ContentObserver(new Handler()) {
    @Override
    public void onChange(boolean selfChange, Uri uri) {
      // Restarting the loader queries the sources list again, so the adapter's progress bars
      // advance with each change.
      getLoaderManager().restartLoader(LOADER_SOURCES, null, FileLoaderActivity.this);
    };
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.file_loader_activity);
    mLoadUri = getIntent().getData();
    String projectPath = mLoadUri.toString();
    // The live project needs no loading: it is passed straight on, as the provider URI the editor reads.
    if ("content://live".equals(projectPath)) {
        loadCompleted(Uri.parse(GroupCameraContract.DATA_VIDEO_TRACK_PROVIDER).buildUpon()
            .appendQueryParameter("project_file", projectPath).build());
    } else {

      mProviderUri = Uri.parse("content://com.samsung.groupcamera.videotrackprovider").buildUpon()
          .appendQueryParameter("project_file", projectPath)
          .build();
      mSourcesUri = mProviderUri.buildUpon().appendPath("sources").build();
      Uri loaderUri = mProviderUri.buildUpon().appendPath("load").build();

      // The observers are registered before the status query, so a completion that arrives just
      // after the query still reaches mContentObserver.
      getContentResolver().registerContentObserver(loaderUri, true, mContentObserver);
      getContentResolver().registerContentObserver(mSourcesUri, true, mSourcesObserver);
      Cursor cursor = getContentResolver().query(loaderUri, null, null, null, null);
      // The project counts as loaded only if the first row's load result equals the completed
      // code; an empty cursor counts as not loaded.
      boolean loaded = cursor.moveToFirst() && cursor.getInt(VideoTrackProvider.COLUMN_IDX_LOAD_RESULT) == VideoTrackProvider.LOAD_COMPLETED;
      cursor.close();
      if (loaded) {
        loadCompleted(mProviderUri);
      } else {
        setTitle(getString(R.string.project_loading));
        // Archive projects, whose path ends in "dpx", get a title saying that they are being
        // extracted.
        if (projectPath.endsWith("dpx")) {
            setTitle(getString(R.string.extracting_project_archive));
        }
        // mFileList is set, and the loader started, only on this path, which is what lets
        // onLoadFinished use mFileList without a check.
        mFileList = (ListView) findViewById(R.id.file_list);
        // The progress bar stands in for the list until the sources cursor has rows.
        mFileList.setEmptyView(findViewById(R.id.root_progress_bar));
        getLoaderManager().initLoader(LOADER_SOURCES, null, this);
      }
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    getContentResolver().unregisterContentObserver(mContentObserver);
    getContentResolver().unregisterContentObserver(mSourcesObserver);
  }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    Loader<Cursor> loader = null;
    switch (id) {
    case LOADER_SOURCES:
      // Any other id yields a null loader.
      loader = new CursorLoader(this, mSourcesUri, null, null, null, null);
      break;
    }
    return loader;
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
    // The first cursor creates the adapter; later cursors replace its cursor, and swapCursor
    // leaves closing the old cursor to the loader.
    if (mAdapter == null) {
      mAdapter = new FileLoadAdapter(this, c);
      mFileList.setAdapter(mAdapter);
    } else {
      mAdapter.swapCursor(c);
    }
  }

  @Override
  public void onLoaderReset(Loader<Cursor> loader) {
    if (mAdapter != null) {
      // Dropping the cursor keeps the adapter from reading one that the loader is about to close.
      mAdapter.swapCursor(null);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.file_loader, menu);
    return true;
  }

  /**
   * Binds one row per source file of the project, showing its name and progress and, once the file
   * is complete, a thumbnail of its first frame.
   */
  private class FileLoadAdapter extends CursorAdapter {

    public FileLoadAdapter(Context context, Cursor c) {
      super(context, c, true);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
      ViewHolder holder = (ViewHolder) view.getTag();
      Source source = Source.fromCursor(cursor);
      if (source != null) {
        holder.mName.setText(source.getFile().getName());
        // A negative progress means the amount done is unknown, so the bar is shown as
        // indeterminate.
        if (source.getProgress() < 0) {
          holder.mProgress.setIndeterminate(true);
        } else {
          holder.mProgress.setIndeterminate(false);
        }
        holder.mProgress.setProgress(source.getProgress());
        // reset screenshot
        holder.mScreenshot.setImageDrawable(null);
        // Row views are recycled, so any thumbnail from a previous row is cleared and shrunk to 1
        // pixel wide before this row decides whether it gets one.
        holder.mScreenshot.setVisibility(View.INVISIBLE);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.mScreenshot.getLayoutParams();
        params.width = 1;
        params.setMargins(0, 0, 0, 0);
        holder.mScreenshot.setLayoutParams(params);
        // activate if source is completed
        if (source.getProgress() == 100) {
          try {
            // Asks the provider for the frame at 0 ms of this file, which comes back as a file
            // descriptor that BitmapFactory decodes.
            Uri thumbUri = mProviderUri.buildUpon().appendPath("frame")
                .appendQueryParameter("file", source.getFile()
                    .getAbsolutePath())
                .appendQueryParameter("ms", "0")
                .build();
            ParcelFileDescriptor pfd = null;
            pfd = context.getContentResolver().openFileDescriptor(thumbUri, "r");
            if (pfd != null) {
              Bitmap bm = BitmapFactory.decodeFileDescriptor(pfd.getFileDescriptor());
              holder.mScreenshot.setImageBitmap(bm);
              // resize shot
              params = (RelativeLayout.LayoutParams) holder.mScreenshot.getLayoutParams();
              params.setMargins(0, 0, 10, 0);
              // Setting the width to the layout height gives a square thumbnail, with a 10 pixel
              // gap on its right.
              params.width = params.height;
              holder.mScreenshot.setLayoutParams(params);
              holder.mScreenshot.setVisibility(View.VISIBLE);
              IOUtil.closeQuietly(pfd);
            }
          } catch (FileNotFoundException e) {
            // no screenshot available
          }
        }
      }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
      LayoutInflater li = LayoutInflater.from(context);
      // The view is inflated without a parent, and a holder is stored as its tag so that bindView
      // skips repeated view lookups.
      View view = li.inflate(R.layout.load_progress_item, null);
      view.setTag(new ViewHolder(view));
      return view;
    }

    private class ViewHolder {
      private ImageView mScreenshot;
      private TextView mName;
      private ProgressBar mProgress;

      public ViewHolder(View view) {
        mScreenshot = (ImageView) view.findViewById(R.id.screenshot);
        mName = (TextView) view.findViewById(R.id.name);
        mProgress = (ProgressBar) view.findViewById(R.id.progress);
      }
    }
  }

  /**
   * One intent serves both cases. If the caller used startActivityForResult, it receives the
   * intent as the result; otherwise the intent launches the editor directly. NEW_TASK is set in
   * both cases, and the activity finishes either way.
   */
  private void loadCompleted(Uri uri) {
    Intent action = new Intent("com.samsung.directormode.action.EDIT");
    action.setDataAndType(uri, "directormode/tracksource");
    action.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    if (getCallingActivity() == null) {
      startActivity(action);
    } else {
      setResult(Activity.RESULT_OK, action);
    }
    finish();
  }

}
