/*
 * Draws a filled circle under each finger that is touching the view. Touch events add, move and
 * remove points in a map keyed by pointer id. Each event then invalidates the view, so onDraw
 * repaints every tracked point in a colour chosen by the point's position in that map.
 */
package de.im.RemoDroid.client.gui.testing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import de.im.RemoDroid.server.utils.Utils;

public class MultitouchView extends View {
    /**
     * Maps each pointer id to its last known position. A finger keeps the same id for the whole
     * gesture, even when its index inside the event changes.
     */
    private SparseArray<PointF> mActivePointers;
    private Paint mPaint;
    private Paint textPaint;
    private int colors[] = { Color.BLUE, Color.GREEN, Color.MAGENTA, Color.BLACK, Color.CYAN, Color.GRAY, Color.RED, Color.DKGRAY, Color.LTGRAY, Color.YELLOW };
    /**
     * Circle radius in px. The field is static, so each constructor overwrites it for all
     * instances with 15 dp converted for its own context.
     */
    private static int SIZE = 60;

    public MultitouchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
        SIZE = Utils.convertDpToPx(context, 15);
    }

    private void initView() {
        mActivePointers = new SparseArray<PointF>();
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(Color.BLUE);
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(20);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int pointerIndex = event.getActionIndex();
        int pointerId = event.getPointerId(pointerIndex);
        int maskedAction = event.getActionMasked();
        switch (maskedAction) {
            // Only the pointer that triggered this event is removed; other fingers stay tracked.
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                mActivePointers.remove(pointerId);
                break;
            }
            // A move event carries every pointer, so each tracked point is updated through its
            // current index; ids not in the map are ignored.
            case MotionEvent.ACTION_MOVE: {
                int pointerCount = event.getPointerCount();
                for (int i = 0; i < pointerCount; i++) {
                    PointF point = mActivePointers.get(event.getPointerId(i));
                    if (point != null) {
                        point.x = event.getX(i);
                        point.y = event.getY(i);
                    }
                }
                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN:
            // This is the last case, so no break is needed. The new point is keyed by the id of
            // the pointer that went down.
            case MotionEvent.ACTION_DOWN: {
                PointF point = new PointF();
                point.x = event.getX(pointerIndex);
                point.y = event.getY(pointerIndex);
                mActivePointers.put(pointerId, point);
            }
        }
        // Redraws after every event; returning true keeps the later events of the gesture coming
        // to this view.
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int size = mActivePointers.size();
        for (int i = 0; i < size; i++) {
            PointF point = mActivePointers.valueAt(i);
            if (point != null) {
                // The colour follows the point's position in the id-sorted map, not its id: with
                // eleven fingers, the eleventh uses colors[10 % 10], which is blue again.
                mPaint.setColor(colors[i % colors.length]);
            }
            canvas.drawCircle(point.x, point.y, SIZE, mPaint);
        }
    }
}
