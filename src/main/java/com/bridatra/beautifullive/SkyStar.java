/*
 * Draws a single fixed white dot of the night sky, whose place, radius and brightness are picked
 * once when it is built.
 */
package com.bridatra.beautifullive;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.Random;

/**
 * A fixed point of light in the night sky, above the grass.
 */
public class SkyStar {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mX;
    private final float mY;
    private final float mRadius;

    public SkyStar(int maxWidth, int maxHeight, Random random) {
        mX = random.nextInt(maxWidth);
        // Only the top 60% of the height is used: on 800 px, y stays under 480.
        mY = random.nextInt((int) (maxHeight * 0.6));
        mRadius = 1 + random.nextFloat();
        mPaint.setColor(Color.WHITE);
        // Alpha runs from 150 to 255.
        mPaint.setAlpha(150 + random.nextInt(106));
    }

    public void draw(Canvas c) {
        c.drawCircle(mX, mY, mRadius, mPaint);
    }
}
