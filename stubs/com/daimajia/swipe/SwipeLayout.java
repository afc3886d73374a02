// Stand-in for the swipe-layout library's SwipeLayout: a row whose last child (the surface)
// slides left to reveal its first child (the bottom view) on open() or a horizontal drag.
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.FrameLayout;

public class SwipeLayout extends FrameLayout {

    private final int touchSlop;
    private float downX;
    private float downY;
    private boolean dragging;
    private boolean longPressed;
    private Runnable onOpenListener;

    // A row that took the touch passes a long press on to the list, as a plain row would.
    private final Runnable longPress = new Runnable() {
        @Override
        public void run() {
            longPressed = true;
            AdapterView<?> list = (AdapterView<?>) getParent();
            int position = list.getPositionForView(SwipeLayout.this);
            if (list.getOnItemLongClickListener() != null && position != AdapterView.INVALID_POSITION) {
                list.getOnItemLongClickListener().onItemLongClick(list, SwipeLayout.this, position, list.getItemIdAtPosition(position));
            }
        }
    };

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * Called whenever this row opens. Public only because BaseSwipeAdapter lives in another
     * package; it is meant for that adapter alone.
     */
    public void setOnOpenListener(Runnable listener) {
        onOpenListener = listener;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Closed: the bottom view must not take touches through the surface.
        getBottomView().setVisibility(INVISIBLE);
    }

    /** Reveals the bottom view by sliding the surface left by the bottom's content width. */
    public void open(boolean smooth) {
        getBottomView().setVisibility(VISIBLE);
        slideTo(-getRevealWidth(), smooth, null);
        if (onOpenListener != null) {
            onOpenListener.run();
        }
    }

    /** Slides the surface back and hides the bottom view when done. */
    public void close(boolean smooth) {
        slideTo(0, smooth, new Runnable() {
            @Override
            public void run() {
                getBottomView().setVisibility(INVISIBLE);
            }
        });
    }

    private void slideTo(float x, boolean smooth, Runnable endAction) {
        View surface = getSurfaceView();
        surface.animate().cancel();
        if (smooth) {
            surface.animate().translationX(x).withEndAction(endAction);
        } else {
            surface.setTranslationX(x);
            if (endAction != null) {
                endAction.run();
            }
        }
    }

    private View getBottomView() {
        return getChildAt(0);
    }

    private View getSurfaceView() {
        return getChildAt(getChildCount() - 1);
    }

    /** For a ViewGroup bottom: its widest child plus its end padding; else its width. */
    private int getRevealWidth() {
        View bottom = getBottomView();
        if (!(bottom instanceof ViewGroup)) {
            return bottom.getWidth();
        }
        ViewGroup group = (ViewGroup) bottom;
        int widest = 0;
        for (int i = 0; i < group.getChildCount(); i++) {
            widest = Math.max(widest, group.getChildAt(i).getWidth());
        }
        return widest + group.getPaddingEnd();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Children get taps; the row takes the gesture over only once it is a horizontal drag.
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startGesture(ev);
                return false;
            case MotionEvent.ACTION_MOVE:
                checkDrag(ev);
                return dragging;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Take the gesture so a drag that starts on a non-clickable part still comes here.
                startGesture(ev);
                longPressed = false;
                if (getParent() instanceof AdapterView) {
                    postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                checkDrag(ev);
                if (dragging) {
                    removeCallbacks(longPress);
                }
                return true;
            case MotionEvent.ACTION_UP:
                removeCallbacks(longPress);
                if (dragging) {
                    finishDrag(ev.getX() - downX);
                } else if (!longPressed) {
                    performListItemClick();
                }
                dragging = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(longPress);
                dragging = false;
                return true;
            default:
                return true;
        }
    }

    private void startGesture(MotionEvent ev) {
        downX = ev.getX();
        downY = ev.getY();
        dragging = false;
    }

    private void checkDrag(MotionEvent ev) {
        float dx = ev.getX() - downX;
        float dy = ev.getY() - downY;
        if (!dragging && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
            dragging = true;
            ViewParent parent = getParent();
            if (parent != null) {
                parent.requestDisallowInterceptTouchEvent(true);
            }
        }
    }

    /** Left by over a third of the reveal width opens; any drag to the right closes. */
    private void finishDrag(float dx) {
        if (dx < -getRevealWidth() / 3f) {
            open(true);
        } else if (dx > 0) {
            close(true);
        }
    }

    /** This row took the tap, so pass it on to the list as an item click, as a plain row would. */
    private void performListItemClick() {
        if (getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) getParent();
            int position = list.getPositionForView(this);
            if (position != AdapterView.INVALID_POSITION) {
                list.performItemClick(this, position, list.getItemIdAtPosition(position));
            }
        }
    }
}
