/*
 * Touch and placement arithmetic for a floating overlay, using no Android types. Gesture turns raw
 * touch coordinates into drag deltas, a hold or a tap. Bounds maps a window position to and from a
 * fraction 0..1 of the usable area, so a stored fraction can be reapplied after the size or insets
 * change.
 */
package ai.docu.doitflow;

/**
 * Placement and drag handling for the floating overlay.
 */
final class OverlayMotion {
    private OverlayMotion() {}

    static float unit(float value) {
        // NaN or infinity falls back to the centre, 0.5. Other values are clamped, so 1.4 becomes
        // 1 and -0.2 becomes 0.
        return Float.isNaN(value) || Float.isInfinite(value)
            ? 0.5f : Math.max(0f, Math.min(1f, value));
    }

    /** Platform-free touch state machine for dragging, holding and tapping. */
    static final class Gesture {
        private final float slopSquared;
        private boolean active;
        private boolean dragging;
        private boolean held;
        private float downX;
        private float downY;
        private float lastX;
        private float lastY;
        float deltaX;
        float deltaY;

        Gesture(int touchSlop) {
            // Distances are compared squared to avoid a square root. A slop of 8 gives 64.
            slopSquared = (float) touchSlop * touchSlop;
        }

        void down(float rawX, float rawY) {
            active = true;
            dragging = false;
            held = false;
            lastX = rawX;
            lastY = rawY;
            downX = rawX;
            downY = rawY;
            deltaX = deltaY = 0f;
        }

        /**
         * Returns true once the movement has passed the touch slop and the gesture drags the window.
         */
        boolean move(float rawX, float rawY) {
            // Deltas are cleared first, so a caller that applies them after a move that is not a
            // drag moves nothing.
            deltaX = deltaY = 0f;
            if (!active) return false;
            float dx = rawX - downX;
            float dy = rawY - downY;
            // With a slop of 8, moving from (0,0) to (6,6) gives 72 > 64, so dragging starts with
            // the full delta (6,6). Later moves give only the step since the previous point.
            if (!dragging && dx * dx + dy * dy > slopSquared) {
                dragging = true;
                // Apply the entire displacement accumulated since the down event.
                deltaX = dx;
                deltaY = dy;
            } else if (dragging) {
                deltaX = rawX - lastX;
                deltaY = rawY - lastY;
            }
            lastX = rawX;
            lastY = rawY;
            return dragging;
        }

        /**
         * A hold is accepted only before a drag starts. It does not prevent a later drag, but it
         * does rule out a tap.
         */
        boolean hold() {
            if (!active || dragging) return false;
            held = true;
            return true;
        }

        boolean dragging() { return active && dragging; }
        /**
         * A tap needs an active gesture with no drag and no hold. After cancel, both tap and
         * dragging are false.
         */
        boolean tap() { return active && !dragging && !held; }

        void cancel() {
            active = dragging = held = false;
            deltaX = deltaY = 0f;
        }
    }

    /**
     * Placement range inside the parent after the insets, the margin and the view
     * size have been subtracted; the range is never inverted.
     */
    static final class Bounds {
        final int left;
        final int right;
        final int top;
        final int bottom;

        Bounds(int parentWidth, int parentHeight, int leftInset, int topInset,
               int rightInset, int bottomInset, int viewWidth, int viewHeight, int margin) {
            left = Math.max(0, leftInset + margin);
            top = Math.max(0, topInset + margin);
            // right never falls below left. For example, with parent width 1080, zero insets,
            // margin 16 and view width 200, left = 16 and right = 864.
            right = Math.max(left, parentWidth - rightInset - margin - Math.max(0, viewWidth));
            bottom = Math.max(top, parentHeight - bottomInset - margin - Math.max(0, viewHeight));
        }

        int x(float fraction) {
            // With that range, x(0.5) = 16 + round(848 × 0.5) = 440.
            return left + Math.round((right - left) * unit(fraction));
        }

        int y(float fraction) {
            return top + Math.round((bottom - top) * unit(fraction));
        }

        int clampX(int value) { return Math.max(left, Math.min(right, value)); }
        int clampY(int value) { return Math.max(top, Math.min(bottom, value)); }

        float fractionX(int value) {
            // The inverse of x: 440 maps back to 424 / 848 = 0.5. A collapsed range returns the
            // centre instead of dividing by zero.
            return right == left ? 0.5f : unit((float) (value - left) / (right - left));
        }

        float fractionY(int value) {
            return bottom == top ? 0.5f : unit((float) (value - top) / (bottom - top));
        }
    }
}
