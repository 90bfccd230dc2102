/*
 * Makes an activity draw edge to edge and pads its root view so content clears the system bars,
 * display cutout and keyboard.
 */
package com.zentavia.xhttpdemo;

import android.app.Activity;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

final class WindowInsetsHelper {
    private WindowInsetsHelper() {
    }

    static void apply(Activity activity, int rootId) {
        // Edge-to-edge is switched on even when the root view is missing. In that case no inset
        // padding is applied.
        WindowCompat.setDecorFitsSystemWindows(activity.getWindow(), false);
        View root = activity.findViewById(rootId);
        if (root == null) {
            return;
        }
        // The layout's own padding is captured once, so each inset pass adds to this base instead
        // of piling onto the padding from the previous pass.
        int startPadding = root.getPaddingLeft();
        int topPadding = root.getPaddingTop();
        int endPadding = root.getPaddingRight();
        int bottomPadding = root.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
            // Example: base padding 16, navigation bar 48 and keyboard 300 give a bottom padding
            // of 316. With the keyboard hidden it is 64.
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                | WindowInsetsCompat.Type.displayCutout());
            Insets keyboard = insets.getInsets(WindowInsetsCompat.Type.ime());
            // Bottom padding covers whichever is taller: the navigation bar or the keyboard.
            view.setPadding(
                startPadding + systemBars.left,
                topPadding + systemBars.top,
                endPadding + systemBars.right,
                bottomPadding + Math.max(systemBars.bottom, keyboard.bottom));
            // The insets are returned unconsumed, so child views still receive them.
            return insets;
        });
        // Requests an immediate inset pass so the padding is set without waiting for the next
        // layout change.
        ViewCompat.requestApplyInsets(root);
    }
}
