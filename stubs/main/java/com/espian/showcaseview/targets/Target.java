// Stand-in for the ShowcaseView library's targets.Target (com.espian.showcaseview), written from
// its one caller, com.samsung.directormode.utils.ShowcaseUtils: what a ShowcaseView points at.
package com.espian.showcaseview.targets;

import android.graphics.Point;

public interface Target {

    /** The centre of what is shown, in the window's coordinates. */
    Point getPoint();
}
