/*
 * Keeps the activity's content view sized to the window's visible area, so it shrinks when
 * something such as the soft keyboard covers part of the window. One instance attaches a
 * global-layout listener to the first child of the content frame. On each layout pass it measures
 * the visible height, and only when that height differs from the last pass does it write it into
 * the child's layout height and request another layout.
 */
package com.brimeza.plugin.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

public class AndroidBug5497Workaround {
    
    // To use this class, simply invoke assistActivity() on an Activity that already has its content view set.
    
    public static void assistActivity(Activity activity) {
        // The instance is not stored anywhere; the anonymous listener holds a reference to it, so
        // it lives as long as that listener stays registered.
        new AndroidBug5497Workaround(activity);
    }
    
    private AndroidBug5497Workaround(Activity activity) {
        // Requires the content view to be set first, otherwise getChildAt(0) returns null and the
        // next line throws.
        mChildOfContent = ((FrameLayout) activity.findViewById(android.R.id.content)).getChildAt(0);
        mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    possiblyResizeChildOfContent();
                }
            });
        frameLayoutParams = (FrameLayout.LayoutParams) mChildOfContent.getLayoutParams();
    }
    
    private void possiblyResizeChildOfContent() {
        int usableHeightNow = computeUsableHeight();
        // usableHeightPrevious starts at 0, so the first pass always resizes; each requestLayout
        // triggers another layout pass and another call here, and this equality check ends that
        // cycle.
        if (usableHeightNow != usableHeightPrevious) {
            int usableHeightSansKeyboard = mChildOfContent.getRootView().getHeight();

            int heightDifference = usableHeightSansKeyboard - usableHeightNow;
            // The subtraction cancels out: with a root height of 1920 and a visible height of
            // 1100, the difference is 820 and the new height is 1920 - 820 = 1100, the usable
            // height itself.
            frameLayoutParams.height = usableHeightSansKeyboard - heightDifference;
            mChildOfContent.requestLayout();
            
            this.usableHeightPrevious = usableHeightNow;
        }
    }
    
    private int computeUsableHeight() {
        Rect r = new Rect();
        mChildOfContent.getWindowVisibleDisplayFrame(r);
        // Before Lollipop the result is the visible frame's height; from Lollipop on it is the
        // frame's bottom coordinate, which also includes anything above its top.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return (r.bottom - r.top);
        } else {
            return (r.bottom);
        }
    }
    
    private View mChildOfContent;
    private int usableHeightPrevious;
    private FrameLayout.LayoutParams frameLayoutParams;
}
