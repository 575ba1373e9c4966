package com.samsung.groupcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class UserInfoActivityTest {

    private final File picture = new File(RuntimeEnvironment.getApplication().getFilesDir(), "user.png");

    private UserInfoActivity open() throws Exception {
        FileOutputStream out = new FileOutputStream(picture);
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // As GroupCamera opens it: the current name and the path of the current picture.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserInfoActivity.class)
                .putExtra("name", "Anna").putExtra("image", picture.getAbsolutePath());
        return Robolectric.buildActivity(UserInfoActivity.class, intent).setup().get();
    }

    /** GroupCamera reads "name", and opens "image" as Uri.parse(..) with the content resolver. */
    @Test
    public void returnsTheEditedNameAndThePickedPicture() throws Exception {
        UserInfoActivity activity = open();
        ShadowActivity shadow = shadowOf(activity);
        EditText name = (EditText) activity.findViewById(R.id.name);
        assertEquals("Anna", name.getText().toString());
        name.setText("Anna B");

        activity.findViewById(R.id.user_image).performClick();
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File picked = new File(activity.getCacheDir(), "picked.png");
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        shadow.clickMenuItem(R.id.ok);

        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Intent result = shadow.getResultIntent();
        assertEquals("Anna B", result.getStringExtra("name"));
        assertEquals(Uri.fromFile(picked), Uri.parse(result.getStringExtra("image")));
    }

    /** The picture came in as a plain path, which GroupCamera could not open as a URI: it is not sent back. */
    @Test
    public void keptPictureIsNotReturned() throws Exception {
        UserInfoActivity activity = open();
        shadowOf(activity).clickMenuItem(R.id.ok);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertFalse(shadowOf(activity).getResultIntent().hasExtra("image"));
    }
}
