/*
 * Draws a hue wheel under a white centre that fades to transparent at the rim, and a thumb at the
 * picked point. A touch is clamped to the rim and turned into an angle (hue) and a distance
 * (saturation) at full value; the thumb moves there and the listener gets the position, angle and
 * colour. onSizeChanged must run before drawing or touching, since it sets the centre, the radius
 * and both shaders.
 */
package com.dalriza.zevo.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dalriza.zevo.interfaces.OnColorPositionChangedListener;

/**
 * A colour wheel: the hue follows the angle, counter-clockwise from 3 o'clock (0 red, 120 green,
 * 240 blue), and the saturation grows from white at the centre to full colour at the rim. A thumb
 * shows the picked point and colour.
 */
public class ColorPickerView extends View {
    // The wheel's radius in pixels, set once the view is laid out.
    public static int mColorWheelradius;

    private final Paint mHuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mSaturationPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mThumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mThumbOutlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * 10 dp in pixels, fixed at construction.
     */
    private final float mThumbRadius;
    private float mCenterX;
    private float mCenterY;
    private float mThumbX;
    private float mThumbY;
    private int mThumbColor = Color.WHITE;
    private OnColorPositionChangedListener mListener;

    public ColorPickerView(Context context) {
        this(context, null);
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        // With density 2 the thumb is 20 px in radius and its outline 4 px wide.
        mThumbRadius = 10 * density;
        mThumbOutlinePaint.setStyle(Paint.Style.STROKE);
        mThumbOutlinePaint.setStrokeWidth(2 * density);
    }

    public void setXYCordinateListner(OnColorPositionChangedListener listener) {
        mListener = listener;
    }

    public float calculateXCordinate(int angle) {
        // With angle 0 this is the right edge of the rim, with angle 90 the centre's x.
        return mCenterX + mColorWheelradius * (float) Math.cos(Math.toRadians(angle));
    }

    public float calculateYCordinate(int angle) {
        // Minus because screen y grows downward: angle 90 gives mCenterY - radius, the top of the
        // rim.
        return mCenterY - mColorWheelradius * (float) Math.sin(Math.toRadians(angle));
    }

    /**
     * Sets the thumb directly, with no listener calls.
     */
    public void resetThumview(float x, float y, int color) {
        mThumbX = x;
        mThumbY = y;
        mThumbColor = color;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mCenterX = w / 2f;
        mCenterY = h / 2f;
        // The thumb radius and outline width are taken off so a thumb on the rim stays inside the
        // view; 400 × 300 px at density 2 gives 150 - 20 - 4 = 126.
        mColorWheelradius = (int) (Math.min(w, h) / 2f - mThumbRadius - mThumbOutlinePaint.getStrokeWidth());
        mThumbX = mCenterX;
        mThumbY = mCenterY;

        // SweepGradient turns clockwise on the screen, so the hues are listed in reverse to make
        // them run counter-clockwise: red, magenta, blue, cyan, green, yellow, red.
        int[] hues = {Color.RED, Color.MAGENTA, Color.BLUE, Color.CYAN, Color.GREEN, Color.YELLOW, Color.RED};
        // Positions null spreads the seven colours evenly round the circle.
        mHuePaint.setShader(new SweepGradient(mCenterX, mCenterY, hues, null));
        mSaturationPaint.setShader(new RadialGradient(mCenterX, mCenterY, mColorWheelradius,
                Color.WHITE, Color.TRANSPARENT, Shader.TileMode.CLAMP));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The saturation circle is drawn over the hue circle, whitening it toward the centre.
        canvas.drawCircle(mCenterX, mCenterY, mColorWheelradius, mHuePaint);
        canvas.drawCircle(mCenterX, mCenterY, mColorWheelradius, mSaturationPaint);

        mThumbPaint.setColor(mThumbColor);
        canvas.drawCircle(mThumbX, mThumbY, mThumbRadius, mThumbPaint);
        // A dark ring, then a white ring one stroke width inside it, keeps the thumb visible on
        // any colour.
        mThumbOutlinePaint.setColor(Color.DKGRAY);
        canvas.drawCircle(mThumbX, mThumbY, mThumbRadius, mThumbOutlinePaint);
        mThumbOutlinePaint.setColor(Color.WHITE);
        canvas.drawCircle(mThumbX, mThumbY, mThumbRadius - mThumbOutlinePaint.getStrokeWidth(), mThumbOutlinePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Other actions, such as cancel, are consumed without moving the thumb.
        int action = event.getAction();
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE
                && action != MotionEvent.ACTION_UP) {
            return true;
        }

        // dy points up, as on a maths circle.
        float dx = event.getX() - mCenterX;
        float dy = mCenterY - event.getY();
        float distance = (float) Math.hypot(dx, dy);
        // Scaling dx and dy keeps the direction, so a touch outside the wheel puts the thumb on
        // the rim at the same angle.
        if (distance > mColorWheelradius) {
            dx = dx * mColorWheelradius / distance;
            dy = dy * mColorWheelradius / distance;
            distance = mColorWheelradius;
        }
        // atan2 gives -180..180 degrees; adding 360 and taking the remainder maps it to 0..359, so
        // a touch straight below the centre gives -90 + 360 = 270.
        int angle = ((int) Math.round(Math.toDegrees(Math.atan2(dy, dx))) + 360) % 360;
        // 0 at the centre (white), 1 at the rim (full hue).
        float saturation = Math.min(1f, distance / mColorWheelradius);
        int color = Color.HSVToColor(new float[]{angle, saturation, 1f});

        mThumbX = mCenterX + dx;
        mThumbY = mCenterY - dy;
        mThumbColor = color;
        invalidate();

        if (mListener != null) {
            mListener.colorXCordinate(mThumbX);
            mListener.colorYCordinate(mThumbY);
            mListener.colorAngle(angle);
            mListener.colorValue(color);
            // ACTION_UP ends the drag with onColorMoved; down and move report onColorSelected.
            if (action == MotionEvent.ACTION_UP) {
                mListener.onColorMoved(color);
            } else {
                mListener.onColorSelected(color);
            }
        }
        // Returning true for ACTION_DOWN keeps the move and up events coming to this view.
        return true;
    }
}
