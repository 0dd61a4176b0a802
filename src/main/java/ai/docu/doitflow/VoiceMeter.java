/*
 * Draws a scrolling microphone level meter made of 35 rounded vertical bars. Each level() call
 * shifts the history one slot left, stores the new clamped value at the right end and redraws.
 * setActive switches the bar colour and clears the history when turned off.
 */
package ai.docu.doitflow;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import java.util.Arrays;

public final class VoiceMeter extends View {
    private final float[] bars = new float[35];
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private boolean active;

    public VoiceMeter(Context context) { super(context); setContentDescription("麦克风声音强度"); }

    public void setActive(boolean value) {
        active = value;
        if (!value) Arrays.fill(bars, 0);
        invalidate();
    }

    public void level(float value) {
        System.arraycopy(bars, 1, bars, 0, bars.length - 1);
        // The value is clamped to 0..1, so 1.4 is stored as 1 and -0.2 as 0.
        bars[bars.length - 1] = Math.max(0, Math.min(1, value));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setStrokeWidth(Ui.dp(getContext(), 2.5f));
        paint.setStrokeCap(Paint.Cap.ROUND);
        // The width is split into 36 steps, leaving one step of margin at each edge.
        float step = getWidth() / (float) (bars.length + 1);
        for (int index = 0; index < bars.length; index++) {
            // The 3dp minimum keeps silent bars visible as dots, and a full level adds 80% of the
            // view height.
            float height = Ui.dp(getContext(), 3f) + bars[index] * (getHeight() * 0.8f);
            paint.setColor(active ? Ui.FOREST : Ui.LINE);
            float x = step * (index + 1), midY = getHeight() / 2f;
            canvas.drawLine(x, midY - height / 2f, x, midY + height / 2f, paint);
        }
    }
}
