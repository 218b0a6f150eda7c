/*
 * Infers soft-keyboard visibility from layout changes: after every global layout it compares the
 * root view's height with the window's visible frame and tells the listener only when the inferred
 * state flips.
 */
package com.cylefen.chat;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Tells a listener when the soft keyboard shows or hides.
 */
public class KeyboardVisibilityListener {

    /**
     * The listener of the keyboard's visibility.
     */
    public interface KeyboardListener {
        void onVisibilityChanged(boolean isVisible);
    }

    /**
     * Watches the activity's layout: the keyboard is shown while the visible frame is much shorter than the root view.
     *
     * @param activity the activity
     * @param listener the listener
     */
    public static void register(Activity activity, final KeyboardListener listener) {
        final View root = activity.findViewById(android.R.id.content).getRootView();
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // Starts false, so a first layout with the keyboard hidden reports nothing.
            private boolean wasVisible;

            @Override
            public void onGlobalLayout() {
                Rect frame = new Rect();
                root.getWindowVisibleDisplayFrame(frame);
                // Shown when more than a quarter of the root is covered, e.g. root 1600 and frame
                // 1000 give 600 > 400, true, while frame 1300 gives 300, false.
                boolean isVisible = root.getHeight() - frame.height() > root.getHeight() / 4;
                if (isVisible != wasVisible) {
                    wasVisible = isVisible;
                    listener.onVisibilityChanged(isVisible);
                }
            }
        });
    }
}
