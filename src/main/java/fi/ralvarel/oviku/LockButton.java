/*
 * Keeps two state fields that the owner sets through setConnectionState and setNewState; each
 * setter schedules a redraw, onDraw derives colour, label and ring from the pair, and performClick
 * maps the same pair onto a listener call. The button never changes its own state: after
 * onLockToggled it keeps its look until the owner pushes the new LockState.
 */
package fi.ralvarel.oviku;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import oviku.smartlock.R;

/**
 * The round lock button, drawn in code: green when open, red when locked, grey while not
 * connected, with a ring while connecting or busy. A tap toggles the lock when connected and asks
 * for a reconnect when disconnected or away; taps while connecting or busy are ignored.
 */
public final class LockButton extends View {

    /**
     * Called from performClick on the thread that handles the click.
     */
    public interface LockCircleListener {
        /** True asks to open, false to lock. */
        void onLockToggled(boolean isOpenCommand);

        /**
         * Fired for a tap in the DISCONNECTED or AWAY state.
         */
        void onDisconnectedTap();
    }

    /**
     * Separate from BleWrapper.ConnectionState; only these five values drive drawing and taps.
     */
    public enum ConnectionState {
        CONNECTING,
        BUSY,
        CONNECTED,
        DISCONNECTED,
        AWAY
    }

    public enum LockState {
        STATE_OPEN,
        STATE_CLOSED
    }

    private LockCircleListener listener;
    /**
     * Before any update the button draws a grey "CONNECT", and a tap asks for a reconnect.
     */
    private ConnectionState connectionState = ConnectionState.DISCONNECTED;
    private LockState currentState = LockState.STATE_CLOSED;
    /**
     * The paints and the ring bounds are reused on every draw, so onDraw allocates nothing.
     */
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ringBounds = new RectF();

    public LockButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Makes the view take touches so that a tap reaches performClick.
        setClickable(true);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setColor(Color.WHITE);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(true);
    }

    public final void setLockCircleListener(LockCircleListener listener) {
        this.listener = listener;
    }

    public final void setConnectionState(ConnectionState state) {
        this.connectionState = state;
        // postInvalidate, because BLE events may arrive off the main thread.
        postInvalidate();
    }

    public final void setNewState(LockState state) {
        this.currentState = state;
        postInvalidate();
    }

    @Override
    public boolean performClick() {
        // Runs any OnClickListener first; its result is returned unchanged when the button itself
        // ignores the tap.
        boolean handled = super.performClick();
        // With no listener the button acts as a plain clickable view.
        if (listener == null) {
            return handled;
        }
        switch (connectionState) {
            case CONNECTED:
                // Asks for the opposite of the shown state: STATE_CLOSED gives true (open),
                // STATE_OPEN gives false (lock).
                listener.onLockToggled(currentState != LockState.STATE_OPEN);
                return true;
            case DISCONNECTED:
            case AWAY:
                listener.onDisconnectedTap();
                return true;
            default:
                // CONNECTING and BUSY: wait for the connection.
                return handled;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // A 0.9 margin keeps the circle inside the view: a 200x300 view gives cx 100, cy 150 and
        // radius 90.
        float radius = Math.min(cx, cy) * 0.9f;
        // Width or height is zero before layout, and then nothing is drawn.
        if (radius <= 0) {
            return;
        }
        String label;
        boolean showRing = false;
        if (connectionState == ConnectionState.CONNECTED) {
            boolean open = currentState == LockState.STATE_OPEN;
            fillPaint.setColor(ContextCompat.getColor(getContext(), open ? R.color.colorOvikuGreen : R.color.colorOvikuRed));
            label = open ? "OPEN" : "LOCKED";
        } else if (connectionState == ConnectionState.CONNECTING || connectionState == ConnectionState.BUSY) {
            fillPaint.setColor(Color.GRAY);
            label = "...";
            showRing = true;
        } else {
            fillPaint.setColor(Color.GRAY);
            label = "CONNECT";
        }
        canvas.drawCircle(cx, cy, radius, fillPaint);
        if (showRing) {
            // For radius 90: inset 13.5 and stroke 5.4. The arc starts at the top (-90 degrees)
            // and sweeps 270 degrees clockwise, leaving a quarter gap; it is redrawn the same each
            // time, not animated.
            float inset = radius * 0.15f;
            ringPaint.setStrokeWidth(radius * 0.06f);
            ringBounds.set(cx - radius + inset, cy - radius + inset, cx + radius - inset, cy + radius - inset);
            canvas.drawArc(ringBounds, -90, 270, false, ringPaint);
        }
        // The text scales with the circle: 27 px at radius 90.
        textPaint.setTextSize(radius * 0.3f);
        // Centres the text vertically on the baseline.
        canvas.drawText(label, cx, cy - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
    }
}
