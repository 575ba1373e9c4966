// Stand-in for the ShowcaseView library's targets.ViewTarget (com.espian.showcaseview), written
// from its one caller, com.samsung.directormode.utils.ShowcaseUtils: a Target on a view.
package com.espian.showcaseview.targets;

import android.graphics.Point;
import android.view.View;

public class ViewTarget implements Target {

    private final View mView;

    public ViewTarget(View view) {
        mView = view;
    }

    @Override
    public Point getPoint() {
        int[] location = new int[2];
        mView.getLocationInWindow(location);
        return new Point(location[0] + mView.getWidth() / 2, location[1] + mView.getHeight() / 2);
    }
}
