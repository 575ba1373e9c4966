/*
 * Drives the app on a simulated phone owned by Alex. It launches GroupCamera and waits for the
 * first row of the user list to show the owner's name. It then opens the info screen from the
 * drawer, renames the owner and answers the picture request with a red PNG. Finally it runs the
 * phone until the main screen is back on top and that row shows the new name and a red centre
 * pixel. The @After step stops the group camera session through its broadcast, so the next test
 * does not find one.
 */
package com.samsung.groupcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** The drawer's "your user info" changes this device's name and picture in its row of the user list. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UserInfoActivityTest {

    /**
     * JUnit makes a new instance for each test method, so each test gets its own simulated phone
     * from this field.
     */
    private final Host host = Host.phoneOnWifi("samsung", "Alex");

    /** The user stops group camera from its notification, which leaves no session behind for the next test. */
    @After
    public void stop() {
        host.app.sendBroadcast(new Intent("com.samsung.groupcamera.action.STOP_GROUP_CAMERA"));
        // Running 200 ms lets the broadcast's receivers act before the test ends.
        host.run(200);
    }

    @Test
    public void changedNameAndPictureShowInThisDevicesRow() throws Exception {
        final GroupCamera camera = (GroupCamera) host.launch();
        // runUntil returns whether the condition came true within 10 s, so a row that never fills
        // fails here instead of hanging.
        assertTrue(host.runUntil(10000, () -> "Alex".equals(ownRow(camera).getText())));

        camera.findViewById(R.id.settings_button).performClick();
        ((GridView) camera.findViewById(R.id.left_drawer_grid)).getChildAt(3).performClick(); // "Your info"
        // The 100 ms run lets the started activity reach the top before host.top() is read and
        // cast.
        host.run(100);
        UserInfoActivity info = (UserInfoActivity) host.top();
        EditText name = (EditText) info.findViewById(R.id.name);
        assertEquals("Alex", name.getText().toString());
        name.setText("Anna");

        info.findViewById(R.id.user_image).performClick();
        // The gallery's part: it hands back a red picture.
        Intent pick = shadowOf(info).getNextStartedActivityForResult().intent;
        // The picked picture is a real PNG file the test writes itself and hands back as a file
        // Uri, as a gallery would.
        File picture = new File(info.getCacheDir(), "picked.png");
        Bitmap red = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        FileOutputStream out = new FileOutputStream(picture);
        red.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // The result is delivered for the very intent the activity started, so it arrives as the
        // answer to the activity's own request.
        shadowOf(info).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        shadowOf(info).clickMenuItem(R.id.ok);

        // The condition polls until the info screen has finished and GroupCamera is on top again,
        // the row shows the new name, and the row's picture is red at its centre.
        assertTrue(host.runUntil(10000, () -> host.top() == camera && "Anna".equals(ownRow(camera).getText())
                && centre(ownRow(camera).getDrawable()) == Color.RED));
    }

    /**
     * The first child is taken as this device's row. While the list has no children, a blank
     * PreviewUserView is returned instead, so the polled condition reads no text rather than
     * failing on a null row.
     */
    private static PreviewUserView ownRow(GroupCamera camera) {
        ListView list = (ListView) camera.findViewById(com.samsung.groupcamera.sdk.R.id.user_list);
        return list.getChildCount() == 0 ? new PreviewUserView(camera) : (PreviewUserView) list.getChildAt(0);
    }

    /**
     * Draws the drawable into a 32 by 32 bitmap and reads pixel (16, 16). A missing drawable gives
     * 0, which never equals Color.RED, so the wait keeps polling.
     */
    private static int centre(Drawable drawable) {
        if (drawable == null) return 0;
        Bitmap bitmap = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, 32, 32);
        drawable.draw(new Canvas(bitmap));
        return bitmap.getPixel(16, 16);
    }
}
