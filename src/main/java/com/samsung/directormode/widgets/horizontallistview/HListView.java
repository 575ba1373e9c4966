/*
 * Rebuilds one child per adapter item whenever the adapter is set or reports a change, measures
 * the children at their natural widths, and lays them out left to right with divider gaps between
 * them. Scrolling is horizontal only, and scrollTo keeps the offset between 0 and the content
 * width minus the view width. A touch remembers the child under the finger. Once the finger moves
 * past the touch slop it becomes a drag, and a release without a drag goes through
 * performItemClick. That method updates mCheckStates by choice mode before calling the listener.
 * Check states are keyed by adapter position and applied to children by index, which match because
 * fillFromAdapter adds one child per item in order.
 */
package com.samsung.directormode.widgets.horizontallistview;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ArrayAdapter;
import android.widget.Checkable;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.samsung.groupcameraservice.R;

/**
 * A list that shows all items of its adapter in one row and scrolls sideways. A tap on an item
 * marks it by the choice mode (checked, or activated when the item is not Checkable) and calls
 * the item click listener. It holds no header or footer views.
 */
public class HListView extends AdapterView<ListAdapter> {

    private ListAdapter mAdapter;
    /**
     * Both callbacks rebuild every child. Check states are not cleared here, so they stay tied to
     * positions even if the items behind them change.
     */
    private final DataSetObserver mDataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            fillFromAdapter();
        }

        @Override
        public void onInvalidated() {
            fillFromAdapter();
        }
    };
    private Drawable mDivider;
    private int mDividerWidth;
    private Drawable mSelector;
    private boolean mDrawSelectorOnTop;
    private boolean mStackFromRight;
    private int mChoiceMode;
    /**
     * Keyed by adapter position; a position with no entry reads as false (not checked).
     */
    private final SparseBooleanArray mCheckStates = new SparseBooleanArray();
    /**
     * Total width of all children plus the dividers between them, without padding. onMeasure sets
     * it, and onLayout and scrollTo read it.
     */
    private int mContentWidth;
    private final int mTouchSlop;
    private float mDownX;
    private float mLastX;
    private boolean mIsScrolling;
    /**
     * Index of the child under the finger since ACTION_DOWN, or -1 if none. It drives the pressed
     * state, the selector and the click.
     */
    private int mTouchPosition = -1;

    public HListView(Context context) {
        this(context, null);
    }

    public HListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AbsHListView, defStyle, 0);
        mSelector = a.getDrawable(R.styleable.AbsHListView_android_listSelector);
        mDrawSelectorOnTop = a.getBoolean(R.styleable.AbsHListView_android_drawSelectorOnTop, false);
        mStackFromRight = a.getBoolean(R.styleable.AbsHListView_stackFromRight, false);
        mChoiceMode = a.getInt(R.styleable.AbsHListView_android_choiceMode, ListView.CHOICE_MODE_NONE);
        a.recycle();

        a = context.obtainStyledAttributes(attrs, R.styleable.HListView, defStyle, 0);
        mDivider = a.getDrawable(R.styleable.HListView_android_divider);
        int dividerWidth = mDivider != null ? mDivider.getIntrinsicWidth() : 0;
        // The dividerWidth attribute wins. Otherwise the divider's intrinsic width is used, and a
        // drawable with no intrinsic size (-1) counts as 0.
        mDividerWidth = a.getDimensionPixelSize(R.styleable.HListView_dividerWidth, Math.max(dividerWidth, 0));
        CharSequence[] entries = a.getTextArray(R.styleable.HListView_android_entries);
        a.recycle();

        if (entries != null) {
            // Items given in XML get a plain text adapter, as ListView does.
            setAdapter(new ArrayAdapter<CharSequence>(context, android.R.layout.simple_list_item_1, entries));
        }
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The old adapter must stop calling back, or its changes would rebuild this list.
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataSetObserver);
        }
        mAdapter = adapter;
        // Old check states and scroll offset belong to the old items.
        mCheckStates.clear();
        scrollTo(0, 0);
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mDataSetObserver);
        }
        fillFromAdapter();
    }

    /**
     * Switches the divider next to header views. This list holds no header or footer views, so
     * there is no such divider and this and setFooterDividersEnabled change nothing.
     */
    public void setHeaderDividersEnabled(boolean headerDividersEnabled) {
    }

    public void setFooterDividersEnabled(boolean footerDividersEnabled) {
    }

    /**
     * @param choiceMode ListView.CHOICE_MODE_NONE, CHOICE_MODE_SINGLE or CHOICE_MODE_MULTIPLE
     */
    public void setChoiceMode(int choiceMode) {
        mChoiceMode = choiceMode;
        mCheckStates.clear();
        updateCheckedViews();
    }

    @Override
    public boolean performItemClick(View view, int position, long id) {
        if (mChoiceMode == ListView.CHOICE_MODE_SINGLE) {
            mCheckStates.clear();
            mCheckStates.put(position, true);
            updateCheckedViews();
        } else if (mChoiceMode == ListView.CHOICE_MODE_MULTIPLE) {
            // Multiple mode toggles, so tapping position 2 twice leaves it unchecked.
            mCheckStates.put(position, !mCheckStates.get(position));
            updateCheckedViews();
        }
        // The listener runs after the check state is updated, so it can read the new state.
        return super.performItemClick(view, position, id);
    }

    /**
     * Makes one child per adapter item, in a row.
     */
    private void fillFromAdapter() {
        removeAllViewsInLayout();
        int count = mAdapter != null ? mAdapter.getCount() : 0;
        for (int i = 0; i < count; i++) {
            // No convert view is passed, so nothing is recycled and every rebuild inflates all
            // items.
            View child = mAdapter.getView(i, null, this);
            LayoutParams params = child.getLayoutParams();
            // Adding without a layout request per child; the single requestLayout below covers
            // them all.
            addViewInLayout(child, -1, params != null ? params : generateDefaultLayoutParams(), true);
        }
        updateCheckedViews();
        requestLayout();
        invalidate();
    }

    private void updateCheckedViews() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof Checkable) {
                ((Checkable) child).setChecked(mCheckStates.get(i));
            } else {
                child.setActivated(mCheckStates.get(i));
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int verticalPadding = getPaddingTop() + getPaddingBottom();
        // Unspecified width lets each child take its natural width, so the row can be wider than
        // the view. For example, three 100 px children with a 2 px divider give contentWidth 100 +
        // 102 + 102 = 304.
        int widthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int contentWidth = 0;
        int maxHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams params = child.getLayoutParams();
            child.measure(getChildMeasureSpec(widthSpec, 0, params.width),
                    getChildMeasureSpec(heightMeasureSpec, verticalPadding, params.height));
            contentWidth += child.getMeasuredWidth() + (i > 0 ? mDividerWidth : 0);
            maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
        }
        mContentWidth = contentWidth;
        setMeasuredDimension(
                resolveSize(contentWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(maxHeight + verticalPadding, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int x = getPaddingLeft();
        // Free width left in the view. With stackFromRight the row is pushed to the right end: a
        // 400 px view with no padding and 304 px of content starts at x = 96.
        int space = r - l - getPaddingLeft() - getPaddingRight() - mContentWidth;
        if (mStackFromRight && space > 0) {
            x += space;
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(x, getPaddingTop(), x + child.getMeasuredWidth(),
                    getPaddingTop() + child.getMeasuredHeight());
            // The divider gap is added after every child, but the extra gap after the last child
            // moves nothing.
            x += child.getMeasuredWidth() + mDividerWidth;
        }
        // Re-clamps the current offset, since the content or the view may have become narrower.
        scrollTo(getScrollX(), 0);
    }

    @Override
    public void scrollTo(int x, int y) {
        // For example, 304 px of content in a 200 px view without padding gives maxScroll 104. The
        // requested y is ignored.
        int maxScroll = Math.max(0, mContentWidth + getPaddingLeft() + getPaddingRight() - getWidth());
        super.scrollTo(Math.max(0, Math.min(x, maxScroll)), 0);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The selector is drawn under the children unless drawSelectorOnTop is set.
        if (!mDrawSelectorOnTop) {
            drawSelector(canvas);
        }
        super.dispatchDraw(canvas);
        if (mDivider != null && mDividerWidth > 0) {
            // Dividers are drawn only between children, at the right edge of each child except the
            // last.
            for (int i = 0; i < getChildCount() - 1; i++) {
                int right = getChildAt(i).getRight();
                mDivider.setBounds(right, getPaddingTop(), right + mDividerWidth,
                        getHeight() - getPaddingBottom());
                mDivider.draw(canvas);
            }
        }
        if (mDrawSelectorOnTop) {
            drawSelector(canvas);
        }
    }

    private void drawSelector(Canvas canvas) {
        if (mSelector != null && mTouchPosition >= 0 && mTouchPosition < getChildCount()) {
            View child = getChildAt(mTouchPosition);
            mSelector.setBounds(child.getLeft(), child.getTop(), child.getRight(), child.getBottom());
            mSelector.setState(child.isPressed() ? PRESSED_ENABLED_STATE_SET : EMPTY_STATE_SET);
            mSelector.draw(canvas);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Interception starts only past the slop, so taps still reach clickable children. From
        // then on the moves arrive in onTouchEvent with mIsScrolling already set.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = event.getX();
                mIsScrolling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(event.getX() - mDownX) > mTouchSlop) {
                    mIsScrolling = true;
                    mLastX = event.getX();
                    return true;
                }
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = event.getX();
                mIsScrolling = false;
                // Adding the scroll offset turns the touch x into content coordinates, which child
                // bounds use.
                mTouchPosition = getChildIndexAt((int) event.getX() + getScrollX());
                setTouchedChildPressed(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mIsScrolling && Math.abs(event.getX() - mDownX) > mTouchSlop) {
                    mIsScrolling = true;
                    setTouchedChildPressed(false);
                    // Keeps a scrolling parent from taking the drag once this list has claimed it.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (mIsScrolling) {
                    // A finger moving left scrolls right: mLastX 150 and x 130 add 20 to scrollX.
                    scrollTo(getScrollX() + (int) (mLastX - event.getX()), 0);
                    mLastX = event.getX();
                }
                return true;
            case MotionEvent.ACTION_UP:
                setTouchedChildPressed(false);
                // A drag never counts as a click.
                if (!mIsScrolling && mTouchPosition >= 0) {
                    performItemClick(getChildAt(mTouchPosition), mTouchPosition,
                            mAdapter.getItemId(mTouchPosition));
                }
                mTouchPosition = -1;
                return true;
            case MotionEvent.ACTION_CANCEL:
                setTouchedChildPressed(false);
                mTouchPosition = -1;
                return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Returns the first child whose span [left, right) holds x. Points in a divider gap or past
     * the last child give -1.
     */
    private int getChildIndexAt(int x) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (x >= child.getLeft() && x < child.getRight()) {
                return i;
            }
        }
        return -1;
    }

    private void setTouchedChildPressed(boolean pressed) {
        if (mTouchPosition >= 0) {
            getChildAt(mTouchPosition).setPressed(pressed);
            invalidate();
        }
    }
}
