/*
 * Loads the raw shader resource of every filter index VideoEffects counts and checks each one.
 * Every shader must declare the external-image extension, the sTexture sampler, the vTextureCoord
 * varying and a main function.
 */
package com.samsung.ssl.mediarenderer.libmediacodec;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class FragmentShadersTest {

    /** OutputSurface's vertex shader and the player's GL view feed every filter through these names. */
    @Test
    public void everyFilterShaderSamplesTheDecoderImageByTheSharedNames() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        for (int filter = 0; filter < VideoEffects.getFiltersNumber(); filter++) {
            InputStream in = context.getResources().openRawResource(VideoEffects.getShaderResourceId(filter));
            // The "\A" delimiter makes Scanner return the whole stream as one token; next() throws
            // on an empty resource.
            String shader = new Scanner(in).useDelimiter("\\A").next();
            in.close();
            // The filter index in the message names which shader lacks one of the four
            // declarations.
            assertTrue("filter " + filter, shader.contains("#extension GL_OES_EGL_image_external : require")
                    && shader.contains("uniform samplerExternalOES sTexture;")
                    && shader.contains("varying vec2 vTextureCoord;")
                    && shader.contains("void main()"));
        }
    }
}
