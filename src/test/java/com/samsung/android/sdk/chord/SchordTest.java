package com.samsung.android.sdk.chord;

import com.samsung.android.sdk.SsdkUnsupportedException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class SchordTest {
    /** The vendor check stays in force: a phone of another maker does not get chord. */
    @Test(expected = SsdkUnsupportedException.class)
    public void anotherMakersPhoneIsRefused() throws Exception {
        ShadowBuild.setManufacturer("Google");
        new Schord().initialize(RuntimeEnvironment.getApplication());
    }
}
