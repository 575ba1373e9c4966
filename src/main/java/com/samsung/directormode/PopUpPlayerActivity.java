/*
 * Plays a list of clips passed as a Parcelable array extra in a VideoPlayer. Media is set and
 * playback starts only once the player's TextureView surface is available. If setting or playing
 * fails, the error is logged, a toast is shown and the activity finishes. Configuration changes
 * re-run the player's three sizing methods, and onDestroy finishes the player.
 */
package com.samsung.directormode;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.TextureView;
import android.widget.Toast;

import com.samsung.directormode.widgets.VideoPlayer;
import com.samsung.groupcameraservice.R;
import com.samsung.ssl.chordservice.utils.logging.Logging;

import java.util.ArrayList;

public class PopUpPlayerActivity extends Activity {

    /**
     * Intent extra key for a Parcelable array whose elements must all be VideoPlayer.Clip.
     */
    public static final String EXTRA_CLIPS = "clips";

    private VideoPlayer player;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup_player_activity);
    }

    @Override
    protected void onStart() {
        super.onStart();

        player = (VideoPlayer)findViewById(R.id.videoPlayer1);
        // Installed in onStart, so each start replaces the previous listener.
        player.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {

            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture st, int width, int height) {
                Intent it = getIntent();
                // Without the extra nothing is played and the screen stays open and empty.
                if (it != null && it.hasExtra(EXTRA_CLIPS)) {
                    ArrayList<VideoPlayer.Clip> clips = new ArrayList<VideoPlayer.Clip>();
                    for (Parcelable p : it.getParcelableArrayExtra(EXTRA_CLIPS)) {
                        clips.add((VideoPlayer.Clip)p);
                    }
                    try {
                        player.setMedia(clips);
                        player.play();
                    } catch (Exception e) {
                        Logging.Log(e);
                        Toast.makeText(PopUpPlayerActivity.this, "No frame has been selected yet.",
                                                        Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture arg0) {
                // Returning false tells TextureView not to release the SurfaceTexture itself.
                return false;
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture arg0, int arg1, int arg2) {
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture arg0) {
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The player's video ratio, security-camera playback size and play overlay ratio are
        // recomputed, in that order, for the new configuration.
        player.setVideoRatio();
        player.setSecurityCamPlaybackSize();
        player.setPlayOverlayRatio();
    }

    @Override
    protected void onDestroy() {
        // The player is finished with the activity, not on a pause: a finished player cannot
        // play again, and a surface that outlived the pause does not call back to restart it.
        player.finish();
        super.onDestroy();
    }
}
