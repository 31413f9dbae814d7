/*
 * Animates the picture by rewriting the image matrix on every frame, from onDraw. nextMove picks a
 * random target zoom and pan position, and each frame blends linearly from the previous target to
 * the new one. The scale is always at least the cover scale, so no empty edge shows. Drawing stops
 * scheduling frames when there is no sized picture or no view size.
 */
package com.brisatix.weather.forecast.network.weather.kenburnsview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.util.Random;

/**
 * An ImageView whose picture slowly zooms and pans (the Ken Burns effect). The picture always
 * covers the view; each move runs for 10 s from the end of the last one to a new random zoom and
 * position.
 */
public class KenBurnsView extends ImageView {
    private static final long DURATION = 10000L;
    private final Matrix matrix = new Matrix();
    private final Random random = new Random();
    private long startTime = -1;
    /**
     * Scales are multipliers on the cover scale, starting at 1; positions are fractions 0 to 1 of
     * the free space, starting at the centre.
     */
    private float fromScale = 1f, toScale = 1f, fromX = 0.5f, toX = 0.5f, fromY = 0.5f, toY = 0.5f;

    public KenBurnsView(Context context) {
        this(context, null);
    }

    public KenBurnsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // MATRIX scale type is needed for setImageMatrix to take effect.
        setScaleType(ScaleType.MATRIX);
    }

    private void nextMove(long now) {
        fromScale = toScale;
        fromX = toX;
        fromY = toY;
        // The target zoom lies between 1.0 and 1.3 times the cover scale.
        toScale = 1f + random.nextFloat() * 0.3f;
        toX = random.nextFloat();
        toY = random.nextFloat();
        startTime = now;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0
                && getWidth() > 0 && getHeight() > 0) {
            long now = SystemClock.uptimeMillis();
            // The first draw starts the first move from the centred, unzoomed start; each later
            // move starts where the last one ended.
            if (startTime < 0 || now - startTime >= DURATION) nextMove(now);
            // t runs from 0 to just under 1, since a full DURATION starts a new move with t 0.
            float t = (now - startTime) / (float) DURATION;
            float width = drawable.getIntrinsicWidth(), height = drawable.getIntrinsicHeight();
            // Cover the view, then zoom; the free (negative) space is panned across
            float scale = Math.max(getWidth() / width, getHeight() / height)
                    * (fromScale + (toScale - fromScale) * t);
            float panX = fromX + (toX - fromX) * t, panY = fromY + (toY - fromY) * t;
            matrix.setScale(scale, scale);
            // The free space is negative, so panning moves the picture left and up. In the
            // example, 1080-2208 = -1128, and with panX 0.5 the x shift is -564.
            matrix.postTranslate((getWidth() - width * scale) * panX, (getHeight() - height * scale) * panY);
            setImageMatrix(matrix);
            // Asks for another frame each draw, which keeps the animation running while the view
            // is drawn.
            postInvalidateOnAnimation();
        }
        // Drawn after the matrix is set, so this frame already uses it.
        super.onDraw(canvas);
    }
}
