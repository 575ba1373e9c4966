// Stand-in for the ShowcaseView library's ShowcaseView (com.espian.showcaseview), written from its
// one caller, com.samsung.directormode.utils.ShowcaseUtils: an overlay over the whole window that
// rings the target, shows a title and a text, and goes away on a tap.
package com.espian.showcaseview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.espian.showcaseview.targets.Target;

public class ShowcaseView extends View {

    /** Settings of one showcase; shotType and showcaseId are kept, the caller shows each once. */
    public static class ConfigOptions {
        public int shotType;
        public int fadeInDuration;
        public int fadeOutDuration;
        public int showcaseId;
    }

    private final Target mTarget;
    private final String mTitle;
    private final String mText;
    private final ConfigOptions mOptions;
    private final float mDensity;
    private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint mTitlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    private ShowcaseView(Context context, Target target, String title, String text, ConfigOptions options) {
        super(context);
        mTarget = target;
        mTitle = title;
        mText = text;
        mOptions = options;
        mDensity = context.getResources().getDisplayMetrics().density;
        mRingPaint.setStyle(Paint.Style.STROKE);
        mRingPaint.setStrokeWidth(4 * mDensity);
        mRingPaint.setColor(Color.WHITE);
        mTitlePaint.setColor(Color.WHITE);
        mTitlePaint.setFakeBoldText(true);
        mTitlePaint.setTextSize(22 * mDensity);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextSize(16 * mDensity);
    }

    /**
     * Shows a showcase over the activity's window, fading in.
     */
    public static ShowcaseView insertShowcaseView(Target target, Activity activity, int titleRes, int descRes,
            ConfigOptions options) {
        ShowcaseView view = new ShowcaseView(activity, target, activity.getString(titleRes),
                activity.getString(descRes), options);
        ((ViewGroup) activity.getWindow().getDecorView()).addView(view,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        view.setAlpha(0f);
        view.animate().alpha(1f).setDuration(options.fadeInDuration);
        return view;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Point point = mTarget.getPoint();
        float radius = 48 * mDensity;
        canvas.drawCircle(point.x, point.y, radius, mRingPaint);

        // The texts go below the target when it is in the upper half, else above it.
        int margin = (int) (16 * mDensity);
        int width = Math.max(1, getWidth() - 2 * margin);
        StaticLayout title = new StaticLayout(mTitle, mTitlePaint, width, Layout.Alignment.ALIGN_CENTER, 1, 0, false);
        StaticLayout text = new StaticLayout(mText, mTextPaint, width, Layout.Alignment.ALIGN_CENTER, 1, 0, false);
        float top = point.y < getHeight() / 2 ? point.y + radius + margin
                : point.y - radius - margin - title.getHeight() - text.getHeight();
        canvas.save();
        canvas.translate(margin, top);
        title.draw(canvas);
        canvas.translate(0, title.getHeight());
        text.draw(canvas);
        canvas.restore();
    }

    /** Takes every touch while shown; a tap fades it out and removes it. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            animate().alpha(0f).setDuration(mOptions.fadeOutDuration).withEndAction(new Runnable() {
                @Override
                public void run() {
                    if (getParent() != null) {
                        ((ViewGroup) getParent()).removeView(ShowcaseView.this);
                    }
                }
            });
        }
        return true;
    }
}
