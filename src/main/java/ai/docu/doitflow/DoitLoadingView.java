/*
 * ChatActivity's indicator while a reply is pending: a pulsing dot and a status label. The pulse
 * runs only while running is set and the view is attached.
 */
package ai.docu.doitflow;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

final class DoitLoadingView extends LinearLayout {
    private final View dot;
    private final TextView label;
    private final ObjectAnimator pulse;
    private boolean running;

    DoitLoadingView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(android.view.Gravity.CENTER_VERTICAL);
        dot = new View(context);
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.OVAL);
        shape.setColor(Ui.FOREST);
        dot.setBackground(shape);
        addView(dot, new LayoutParams(Ui.dp(context, 10), Ui.dp(context, 10)));
        label = Ui.text(context, "", 12, Ui.MUTED);
        Ui.weighted(this, label, 8);
        setAccessibilityLiveRegion(ACCESSIBILITY_LIVE_REGION_POLITE);
        pulse = ObjectAnimator.ofFloat(dot, View.ALPHA, 1f, 0.25f);
        pulse.setDuration(700);
        pulse.setRepeatMode(ValueAnimator.REVERSE);
        pulse.setRepeatCount(ValueAnimator.INFINITE);
    }

    void setRunning(boolean value) {
        running = value;
        update();
    }

    void setStatus(String text) {
        label.setText(text);
        setContentDescription(text);
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        update();
    }

    @Override protected void onDetachedFromWindow() {
        pulse.cancel();
        super.onDetachedFromWindow();
    }

    private void update() {
        if (running && isAttachedToWindow()) {
            if (!pulse.isStarted()) pulse.start();
        } else {
            pulse.cancel();
            dot.setAlpha(1f);
        }
    }
}
