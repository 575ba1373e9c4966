/*
 * Shows a ShowcaseView tutorial overlay on a view at most once per id. A prefixed preference flag
 * records that it was shown and is set right after the overlay is inserted, so a later call with
 * the same id does nothing.
 */
package com.samsung.directormode.utils;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import com.espian.showcaseview.ShowcaseView;
import com.espian.showcaseview.targets.Target;
import com.espian.showcaseview.targets.ViewTarget;
import com.samsung.groupcameraservice.R;

public class ShowcaseUtils {
    private static final String SHOWCASE_ONESHOT_KEY = "SHOWCASE_ONESHOT_";

    public static void showShowcase(View v, int titleId, int descId, String id) {
        // The prefix keeps these flags apart from other keys in the default preferences.
        id = SHOWCASE_ONESHOT_KEY + id;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(v.getContext());
        boolean completed = pref.getBoolean(id, false);

        if (!completed) {
            Target target = new ViewTarget(v);
            ShowcaseView.ConfigOptions configOptions = new ShowcaseView.ConfigOptions();

            configOptions.shotType = 1;
            configOptions.fadeInDuration = 700;
            configOptions.fadeOutDuration = 200;
            // The overlay's id is derived from the prefixed key's hash.
            configOptions.showcaseId = id.hashCode();

            // The view's context is cast to Activity, so the view must belong to an Activity.
            ShowcaseView sv = ShowcaseView.insertShowcaseView(target, (Activity) v.getContext(), titleId, descId, configOptions);
            sv.setBackgroundColor(v.getResources().getColor(R.color.showcase_color));

            // The flag is set as soon as the overlay is inserted, whether or not the user finishes
            // it; commit writes synchronously.
            SharedPreferences.Editor e = pref.edit();
            e.putBoolean(id, true);
            e.commit();
        }
    }
}
