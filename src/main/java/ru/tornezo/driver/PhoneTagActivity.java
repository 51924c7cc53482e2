package ru.tornezo.driver;

import android.app.Activity;
import android.graphics.Insets;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;

/** Screen helpers shared by the edge-to-edge driver screens. */
final class PhoneTagActivity {
    /**
     * Adds the system bar and cutout insets to the content view's own padding and consumes them,
     * so the screens drawn edge to edge keep their content clear of the bars.
     */
    static void applyInsets(Activity activity) {
        View content = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        int left = content.getPaddingLeft(), top = content.getPaddingTop();
        int right = content.getPaddingRight(), bottom = content.getPaddingBottom();
        content.setOnApplyWindowInsetsListener((view, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
            view.setPadding(left + insets.left, top + insets.top, right + insets.right, bottom + insets.bottom);
            return WindowInsets.CONSUMED;
        });
        content.requestApplyInsets();
    }

    private PhoneTagActivity() { }
}
