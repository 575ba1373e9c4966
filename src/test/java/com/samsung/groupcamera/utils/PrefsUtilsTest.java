/*
 * Checks that a preferences map survives a round trip through a project file. A name with
 * characters such as <, >, quotes and &, and string sets with semicolons, spaces and an empty
 * member, go into an in-memory SharedPreferences. They are then saved to a file in a temporary
 * folder, loaded into a second in-memory store and compared as whole maps.
 */
package com.samsung.groupcamera.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class PrefsUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** VideoTrackProvider saves a project's name, tracks and sources to a .dmproject file and opens it again. */
    @Test
    public void projectFileSavedAndLoadedGivesTheSameValues() {
        PrefsUtils.MemorySharedPreferences saved = new PrefsUtils.MemorySharedPreferences();
        // The empty member of sources checks that an empty string inside a set is written and read
        // back rather than dropped.
        saved.edit()
                .putString("name", "Trip <to> \"the\" sea & back")
                .putStringSet("tracks", new HashSet<String>(Arrays.asList("a1b2;Anna", "c3d4;Bob")))
                .putStringSet("sources", new HashSet<String>(Arrays.asList(
                        "1000;3500;0;/sdcard/a b.mp4;/data/x/a b.mp4;7;a1b2", "")))
                .commit();
        File file = new File(tmp.getRoot(), "trip.dmproject");
        assertTrue(PrefsUtils.saveSharedPreferencesToFile(file, saved));

        PrefsUtils.MemorySharedPreferences loaded = new PrefsUtils.MemorySharedPreferences();
        assertTrue(PrefsUtils.loadSharedPreferencesFromFile(file, loaded));
        // getAll compares whole maps, so any added, missing or changed key or set member fails the
        // test.
        assertEquals(saved.getAll(), loaded.getAll());
    }
}
