package com.samsung.ssl.wifidirectgroupmanager;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;

/**
 * Provides a custom "popup" which can be used to show customized information.
 */
public class StyledPopupWindow extends PopupWindow {

  /**
   * Fills a right-pointing triangle: top-left, then the middle of the right edge, then
   * bottom-left.
   */
  private class TriangleDrawable extends Drawable {

    private Paint mPaint = new Paint();
    private Path mPath;

    public TriangleDrawable(int borderColor) {
      mPaint.setColor(borderColor);
      mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
      mPath = new Path();
    }

    @Override
    public void draw(Canvas canvas) {
      Rect bounds = getBounds();
      mPath.reset();
      mPath.moveTo(bounds.left, bounds.top);
      mPath.lineTo(bounds.right, bounds.top + bounds.height() / 2.0f);
      mPath.lineTo(bounds.left, bounds.bottom);
      mPath.lineTo(bounds.left, bounds.top);
      canvas.drawPath(mPath, mPaint);
    }

    @Override
    public int getOpacity() {
      return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {
      mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
      // Noop.
    }
  }

  private FrameLayout mContents;
  private View mPopupView;
  private ImageView mTriangle;
  private Context mContext;

  /**
   * Constructs an instance of the popup.
   * @param context The context to use.
   */
  public StyledPopupWindow(Context context) {
    super(context);

    mContext = context;
    mPopupView = LayoutInflater.from(context).inflate(R.layout.styled_popup_layout, null);
    // Calls super so the inflated frame becomes the window content. The override below instead
    // places views inside popup_contents.
    super.setContentView(mPopupView);
    mContents = (FrameLayout) mPopupView.findViewById(R.id.popup_contents);

    mTriangle = (ImageView) mPopupView.findViewById(R.id.triangle);
    // One drawable instance serves as both the image and the background.
    Drawable triangleDrawable = new TriangleDrawable(context.getResources().getColor(
            R.color.dropdown_color_border));
    mTriangle.setImageDrawable(triangleDrawable);
    mTriangle.setBackground(triangleDrawable);

    setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
    setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
    setOutsideTouchable(true);
    setFocusable(true);
    setBackgroundDrawable(null);

    // Any touch on the root container, including its padded area, dismisses the popup and consumes
    // the event.
    mPopupView.findViewById(R.id.popup_root_container).setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        StyledPopupWindow.this.dismiss();
        return true;
      }
    });
  }

  /**
   * Shows the modal view on top of the window.
   * @param relativeTo The view to use a location reference for the view to calculate its position.
   */
  public void show(View relativeTo) {
    final int triSize = mContext.getResources().getDimensionPixelSize(R.dimen.triangle_size);
    final int screenWidth = mContext.getResources().getDisplayMetrics().widthPixels;

    int[] loc = new int[2];
    relativeTo.getLocationInWindow(loc);

    // Anchored top-right at zero offset; the actual position comes from the padding set next.
    showAtLocation(relativeTo, Gravity.RIGHT | Gravity.TOP, 0, 0);

    // The right padding puts the popup's right edge at the anchor's left edge. For example, a 1080
    // px screen with the anchor at x=900 gives 180 px of right padding.
    mPopupView.findViewById(R.id.popup_root_container).setPadding(0, loc[1],
            screenWidth - loc[0], 0);
    // Centres the triangle on the anchor: a 96 px anchor and a 24 px triangle give a 36 px offset.
    mTriangle.setTranslationY(relativeTo.getHeight() / 2.0f - triSize / 2.0f);
  }

  public void setContentView(int layoutResId) {
    setContentView(LayoutInflater.from(mContext).inflate(layoutResId, null));
  }

  @Override
  public void setContentView(View contentView) {
    mContents.removeAllViews();
    mContents.addView(contentView);
  }

  /**
   * Finds a view that was identified by the specified ID.
   * @param id The ID to search for.
   * @return The view with the corresponding ID, or null.
   */
  public View findViewById(int id) {
    // Searches only the swapped-in contents, not the frame around them.
    return mContents.findViewById(id);
  }
}
