/*
 * Inflates each of the app's layouts into a detached FrameLayout parent. It checks that every id
 * the screen code looks up finds a view of the class that code casts it to, along with the layout
 * params some code casts. The second test inflates the director mode menu and four card-flip
 * animators, pins attribute positions inside styleable arrays, and decodes the frame and icon
 * drawables with BitmapFactory. All checks use the one Resources of a Robolectric-built plain
 * Activity.
 */
package com.samsung.groupcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.app.Activity;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.samsung.directormode.widgets.FrameSelector;
import com.samsung.directormode.widgets.LiveEditor;
import com.samsung.directormode.widgets.MultifileProgressView;
import com.samsung.directormode.widgets.VideoPlayer;
import com.samsung.directormode.widgets.gl.GLTextureView;
import com.samsung.directormode.widgets.horizontallistview.HListView;
import com.samsung.directormode.widgets.wheel.view.Wheel;
import com.samsung.ssl.mediarenderer.libmediacodec.VideoEffects;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app's one resource table holds what each screen's code looks up, in the types it casts to. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    /**
     * A bare Activity built by Robolectric supplies the context, inflater and resources. JUnit
     * makes a new instance for each test method, so each test gets its own.
     */
    private final Activity activity = Robolectric.setupActivity(Activity.class);
    private final Resources res = activity.getResources();

    /**
     * Passing a FrameLayout parent with attach false gives the root FrameLayout layout params,
     * which the layout-params checks rely on, while leaving the root detached.
     */
    private View inflate(int layout) {
        return LayoutInflater.from(activity).inflate(layout, new FrameLayout(activity), false);
    }

    /** Pairs of view id and the type the code casts that view to. */
    private void has(View root, Object... idsAndTypes) {
        // Arguments come as id, type pairs; with an odd count, the last idsAndTypes[i + 1] throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < idsAndTypes.length; i += 2) {
            int id = (Integer) idsAndTypes[i];
            Class<?> type = (Class<?>) idsAndTypes[i + 1];
            // isInstance is false for null, so a missing id fails too. The message names the id's
            // resource entry, for example "user_list is a ListView".
            assertTrue(res.getResourceEntryName(id) + " is a " + type.getSimpleName(),
                    type.isInstance(root.findViewById(id)));
        }
    }

    @Test
    public void everyLayoutHoldsTheViewsItsCodeLooksUp() {
        View camera = inflate(R.layout.activity_group_camera);
        // Camera screen ids paired with the classes the code casts them to; View means the code
        // only needs some view.
        has(camera, R.id.camera_preview, FrameLayout.class, R.id.button_capture, ImageView.class,
                R.id.zoom_indicator, ZoomIndicator.class, R.id.record_container, View.class,
                R.id.record_circle, View.class, R.id.record_time, TextView.class, R.id.time_warning, View.class,
                R.id.button_edit, CameraButton.class, R.id.slave_mode, View.class, R.id.left_drawer, View.class,
                R.id.left_drawer_grid, GridView.class, R.id.drawer_backing, View.class,
                R.id.settings_button, View.class, R.id.button_wifi, ImageView.class,
                R.id.user_list, ListView.class);
        // handleGroupCameraOrientation casts the user list's layout params.
        assertTrue(camera.findViewById(R.id.user_list).getLayoutParams() instanceof FrameLayout.LayoutParams);
        // Here the root element itself is checked, since these two layouts are inflated whole as
        // one button or one row.
        assertTrue(inflate(R.layout.grid_button) instanceof Button);
        assertTrue(inflate(R.layout.camera_user_list_item) instanceof PreviewUserView);

        has(inflate(R.layout.file_loader_activity), R.id.file_list, ListView.class, R.id.root_progress_bar, View.class);
        View row = inflate(R.layout.load_progress_item);
        has(row, R.id.screenshot, ImageView.class, R.id.name, TextView.class, R.id.progress, ProgressBar.class);
        // The screenshot's params must be RelativeLayout ones, so it has to sit directly in a
        // RelativeLayout.
        assertTrue(row.findViewById(R.id.screenshot).getLayoutParams() instanceof RelativeLayout.LayoutParams);

        has(inflate(R.layout.styled_popup_layout), R.id.popup_root_container, View.class,
                R.id.popup_contents, FrameLayout.class, R.id.triangle, ImageView.class);
        View devices = inflate(R.layout.wifi_direct_device_list);
        has(devices, R.id.root, View.class);
        // These lookups are scoped under root and under connected_layout. If either is missing,
        // findViewById returns null and the nested check throws a NullPointerException instead of
        // failing an assertion.
        has(devices.findViewById(R.id.root), R.id.host, View.class, R.id.leave, View.class,
                R.id.groups, ListView.class, R.id.cancel, View.class, R.id.progress, View.class);
        has(devices.findViewById(R.id.connected_layout), R.id.name, TextView.class, R.id.email, TextView.class,
                R.id.icon, ImageView.class);
        has(inflate(R.layout.details_layout), R.id.name, TextView.class, R.id.email, TextView.class,
                R.id.icon, ImageView.class);

        has(inflate(R.layout.activity_director_mode_intro), R.id.root, View.class, R.id.finger, View.class,
                R.id.frame1, View.class, R.id.frame2, View.class, R.id.frame3, View.class, R.id.frame4, View.class,
                R.id.do_not_show, CheckBox.class, R.id.ok, View.class);
        has(inflate(R.layout.frame_selector_activity), R.id.drawer_layout, DrawerLayout.class,
                R.id.frameselector_layout, ViewGroup.class, R.id.file_transfer_progress, MultifileProgressView.class,
                R.id.frame_selector, FrameSelector.class, R.id.transfer_list_container, LinearLayout.class,
                R.id.transfer_list, ListView.class, R.id.left_drawer_container, View.class,
                R.id.left_drawer, ListView.class, R.id.camera_icon, View.class,
                R.id.return_to_group_camera, View.class);
        has(inflate(R.layout.history_item), R.id.label, TextView.class, R.id.screenshot, ImageView.class);
        has(inflate(R.layout.transfer_progress), R.id.screenshot, ImageView.class, R.id.label, TextView.class,
                R.id.progress, ProgressBar.class);
        has(inflate(R.layout.asp_name_your_video_dialog), R.id.save_text, EditText.class, R.id.save, View.class,
                R.id.cancel, View.class);
        // text1 is the framework's id, not the app's, so the row must use that id for its text.
        has(inflate(R.layout.filter_list_item), android.R.id.text1, TextView.class, R.id.image, ImageView.class);

        // The custom views inflate their own layouts (live_video_editor, video_player_layout).
        View live = inflate(R.layout.live_editor_fragment);
        has(live, R.id.liveEditor, LiveEditor.class, R.id.sec_cam_holder, RelativeLayout.class,
                R.id.sec_cam_btn, Button.class, R.id.sec_cam_btn_bg, Button.class,
                R.id.filter_selector_holder, RelativeLayout.class, R.id.frame_selector_holder, RelativeLayout.class,
                R.id.control_panel, RelativeLayout.class, R.id.actionbar_buttons_panel, RelativeLayout.class,
                R.id.filter_selector, ViewPager.class, R.id.frame_selector, ViewPager.class,
                R.id.play_button, Button.class, R.id.seek_bar, SeekBar.class, R.id.wheel, Wheel.class,
                R.id.save_actionbar_landscape, View.class, R.id.encoding_text_actionbar, View.class,
                R.id.flip_actionbar_landscape, View.class, R.id.flip_text_actionbar, View.class);
        // The three arrays run in parallel: index i names stream i's holder, its player and its
        // empty holder.
        int[] holders = {R.id.stream_holder_0, R.id.stream_holder_1, R.id.stream_holder_2, R.id.stream_holder_3};
        int[] players = {R.id.stream_player_0, R.id.stream_player_1, R.id.stream_player_2, R.id.stream_player_3};
        int[] empty = {R.id.empty_holder_0, R.id.empty_holder_1, R.id.empty_holder_2, R.id.empty_holder_3};
        for (int i = 0; i < 4; i++) {
            // All holders sit in one RelativeLayout; the code places them by each other's ids.
            RelativeLayout holder = (RelativeLayout) live.findViewById(holders[i]);
            // The player must be the holder's first child; the cast throws ClassCastException if
            // that child is not a GLTextureView.
            assertEquals(live.findViewById(players[i]), (GLTextureView) holder.getChildAt(0));
            assertEquals(holder.getParent(), live.findViewById(empty[i]).getParent());
            // The empty holder must be a RelativeLayout with at least one child; the cast throws
            // otherwise.
            assertNotNull(((RelativeLayout) live.findViewById(empty[i])).getChildAt(0));
        }
        View collapse = inflate(R.layout.collapse_player_layout);
        has(collapse, R.id.videoPlayer, VideoPlayer.class, R.id.control_pane, RelativeLayout.class,
                R.id.video_playback1_holder, RelativeLayout.class, R.id.video_playback2_holder, RelativeLayout.class,
                R.id.security_playback_holder, RelativeLayout.class, R.id.collapse_btn, View.class,
                R.id.save_btn, View.class, R.id.preview_loading_rogress, ProgressBar.class,
                R.id.video_playback1, GLTextureView.class, R.id.video_playback2, GLTextureView.class,
                R.id.security_playback4, GLTextureView.class, R.id.progress_bar, ProgressBar.class,
                R.id.play_overlay, View.class, R.id.play_stop, ImageView.class, R.id.previous_clip, View.class,
                R.id.next_clip, View.class, R.id.filterbtn, Button.class, R.id.framebtn, Button.class,
                R.id.hListView1, HListView.class, R.id.hListView2, HListView.class);
        // play_overlay's params must be RelativeLayout ones, so it has to sit directly in a
        // RelativeLayout.
        assertTrue(collapse.findViewById(R.id.play_overlay).getLayoutParams() instanceof RelativeLayout.LayoutParams);
        has(inflate(R.layout.popup_player_activity), R.id.videoPlayer1, VideoPlayer.class);
    }

    @Test
    public void menusAnimatorsStyleablesAndDecodedArtAreThere() {
        // A PopupMenu with no anchor is used only for its empty Menu to inflate into.
        Menu menu = new PopupMenu(activity, null).getMenu();
        activity.getMenuInflater().inflate(R.menu.director_mode, menu);
        for (int id : new int[] {R.id.action_live_edit, R.id.action_reset, R.id.action_play, R.id.action_encode,
                R.id.action_save, R.id.action_export, R.id.action_clear_cache, R.id.action_return_to_camera}) {
            // A missing item makes findItem return null, and this line then throws. An item that
            // is present needs a non-empty title.
            assertTrue(menu.findItem(id).getTitle().length() > 0);
        }
        for (int id : new int[] {R.animator.card_flip_right_out, R.animator.card_flip_right_in,
                R.animator.card_flip_left_in, R.animator.card_flip_left_out}) {
            // Each card-flip animator must inflate to an AnimatorSet, not a single animator.
            assertTrue(AnimatorInflater.loadAnimator(activity, id) instanceof AnimatorSet);
        }

        // The views read their attributes by these indexes.
        assertEquals(android.R.attr.textSize, com.samsung.groupcamera.sdk.R.styleable.PreviewUserView[0]);
        // A view that reads its TypedArray by index gets the wrong attribute if these positions
        // shift, for example after attributes are added to or removed from the styleable.
        assertEquals(R.attr.userIconSize, com.samsung.groupcamera.sdk.R.styleable.PreviewUserView[5]);
        assertEquals(R.attr.labelAutohideDelay, com.samsung.groupcamera.sdk.R.styleable.PreviewUserView[9]);
        assertEquals(R.attr.frame_width, R.styleable.FrameSelector[3]);
        assertEquals(R.attr.scale_color, R.styleable.FrameSelector[8]);
        assertEquals(R.attr.progressBarHeight, R.styleable.MultifileProgressView[0]);
        assertEquals(R.attr.progressAlpha, R.styleable.MultifileProgressView[3]);
        assertEquals(R.attr.borderThickness, R.styleable.CameraControlContainer[0]);
        assertEquals(R.attr.backingHeight, R.styleable.CameraControlContainer[4]);

        // Decoded with BitmapFactory, so these must be images.
        for (int i = 0; i < VideoEffects.getFramesNumber(); i++) {
            // decodeResource returns null for a resource that is not a bitmap, such as an XML
            // drawable. Both the full frame and its sample are checked for each of the
            // getFramesNumber() frames.
            assertNotNull(BitmapFactory.decodeResource(res, VideoEffects.getFrameResourceId(i)));
            assertNotNull(BitmapFactory.decodeResource(res, VideoEffects.getSampleFrameResourceId(i)));
        }
        // The default user icon is decoded the same way, so it too must be a bitmap resource.
        assertNotNull(BitmapFactory.decodeResource(res, R.drawable.ic_user_icon));
    }
}
