/*
 * Draws one filled blade of grass as two quadratic curves from its base up to a tip and back down,
 * coloured by the time of day and leaning further while a push lasts. push only stores the force.
 * The next draw pins the sway's start to its own clock, and a draw at or past SWAY_DURATION clears
 * the force, which is what turns isMoving false.
 */
package com.bridatra.beautifullive;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.Random;

/**
 * One blade of grass, drawn on a canvas whose origin is at the bottom of the screen. A push makes
 * it sway, and the sway dies out after SWAY_DURATION ms.
 */
public class GrassBlade {
    private static final long SWAY_DURATION = 3000;
    private static final double SWAY_PERIOD = 1200;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private final int mX;
    private final int mHeight;
    private final int mWidth;
    private final double mLean;
    private final int mGreen;

    private double mForce = 0;
    /**
     * Clock of the first frame drawn after a push, -1 until that frame.
     */
    private long mSwayStart = -1;

    public GrassBlade(int x, int height, int width, Random random) {
        mX = x;
        // Height runs from half of the given height to all of it: 40 gives 20 to 40.
        mHeight = height / 2 + random.nextInt(height / 2 + 1);
        // Width varies by up to 2 px either side of the given one, and is never below 2.
        mWidth = Math.max(2, width - 2 + random.nextInt(5));
        mLean = random.nextDouble() * 0.3 - 0.15;
        mGreen = 140 + random.nextInt(60);
        mPaint.setStyle(Paint.Style.FILL);
    }

    public int getWidth() {
        return mWidth;
    }

    public void push(double force) {
        mForce = force;
        mSwayStart = -1;
    }

    public boolean isMoving() {
        return mForce != 0;
    }

    public void draw(Canvas c, int offsetPos, int maxWidth, double dayTime, boolean darker, long clock) {
        double lean = mLean;
        if (isMoving()) {
            if (mSwayStart < 0) mSwayStart = clock;
            long elapsed = clock - mSwayStart;
            // Past the end the lean falls back to mLean. Before it, 0.3·force·sin with a 1200 ms
            // period shrinks linearly to zero at 3000 ms.
            if (elapsed >= SWAY_DURATION) mForce = 0;
            else lean += 0.3 * mForce * Math.sin(2 * Math.PI * elapsed / SWAY_PERIOD) * (1 - (double) elapsed / SWAY_DURATION);
        }
        int green = mGreen;
        int red = 40;
        int blue = 30;
        if (darker) {
            green = green * 3 / 4;
            // mGreen 140 gives green 105, with red and blue 78.
            red = blue = green * 3 / 4;
        }
        if (dayTime < 0) {
            red /= 4;
            green /= 4;
            blue /= 4;
        }
        mPaint.setColor(Color.rgb(red, green, blue));

        // mX 90 with offset 20 wraps to x 10 on a 100 px width.
        float x = (mX + offsetPos) % maxWidth;
        float tip = (float) (x + mWidth / 2f + lean * mHeight);
        mPath.reset();
        mPath.moveTo(x, 0);
        mPath.quadTo(x + mWidth / 2f, -mHeight / 2f, tip, -mHeight);
        mPath.quadTo(x + mWidth, -mHeight / 2f, x + mWidth, 0);
        mPath.close();
        c.drawPath(mPath, mPaint);
    }
}
