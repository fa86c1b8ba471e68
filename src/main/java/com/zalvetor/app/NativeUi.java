/*
 * Supplies the shared palette and small view factories that CertificateActivity uses to build its
 * screens in code, with sizes given in dp and converted here. background is the rounded drawable
 * behind buttons, cards and inputs, and spaced produces full-width LinearLayout params with a
 * bottom gap.
 */
package com.zalvetor.app;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

final class NativeUi {
    static final int NAVY = Color.rgb(8, 38, 83), BLUE = Color.rgb(5, 91, 211), INK = Color.rgb(20, 45, 76), MUTED = Color.rgb(90, 112, 139), PALE = Color.rgb(242, 247, 253), LINE = Color.rgb(213, 226, 242);
    private NativeUi() {}
    /**
     * Multiplies by screen density and rounds; 12dp at density 2.75 gives 33 pixels.
     */
    static int dp(Context c, int v) { return Math.round(v * c.getResources().getDisplayMetrics().density); }
    static GradientDrawable background(Context c, int fill, int stroke, int radius) {
        GradientDrawable d = new GradientDrawable(); d.setColor(fill); d.setCornerRadius(dp(c, radius));
        // A stroke of 0 means no border, which primary buttons rely on; one-dp borders are drawn
        // for any other colour.
        if (stroke != 0) d.setStroke(dp(c, 1), stroke); return d;
    }
    static TextView text(Context c, String value, int sp, boolean bold, int color) {
        TextView t = new TextView(c); t.setText(value); t.setTextSize(sp); t.setTextColor(color);
        if (bold) t.setTypeface(Typeface.DEFAULT, Typeface.BOLD); return t;
    }
    static Button button(Context c, String label, boolean primary, Runnable action) {
        Button b = new Button(c); b.setText(label); b.setTextSize(14); b.setAllCaps(false); b.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        b.setMinimumHeight(dp(c, 48)); b.setTextColor(primary ? Color.WHITE : BLUE);
        b.setBackground(background(c, primary ? BLUE : Color.WHITE, primary ? 0 : LINE, 12));
        // Clearing the tint keeps the theme from recolouring the custom drawable, and zero
        // elevation removes the button shadow.
        b.setBackgroundTintList(null); b.setElevation(0); b.setOnClickListener(v -> action.run()); return b;
    }
    static LinearLayout card(Context c) {
        LinearLayout out = new LinearLayout(c); out.setOrientation(LinearLayout.VERTICAL);
        out.setPadding(dp(c, 16), dp(c, 15), dp(c, 16), dp(c, 15));
        out.setBackground(background(c, Color.WHITE, LINE, 16)); return out;
    }
    static LinearLayout.LayoutParams spaced(Context c, int height, int bottom) {
        // Non-negative heights are converted to pixels while negative ones pass through, so -1
        // (MATCH_PARENT) and -2 (WRAP_CONTENT) keep their meaning; spaced(c, 48, 12) gives a 48dp
        // row with a 12dp gap below.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, height >= 0 ? dp(c, height) : height);
        p.bottomMargin = dp(c, bottom); return p;
    }
    static void fitSystemBars(View root) {
        // Pads the root by the status and navigation bar heights so content is not drawn under
        // them; insets are returned unconsumed for child views.
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            view.setPadding(0, bars.top, 0, bars.bottom); return insets;
        });
        // Requests an inset pass so the padding is applied without waiting for another layout
        // event.
        ViewCompat.requestApplyInsets(root);
    }
}
