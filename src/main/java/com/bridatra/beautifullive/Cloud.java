package com.bridatra.beautifullive;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.Random;

/**
 * A cloud near the top of the sky that drifts to the right with the clock and comes back on the
 * left once it has left the screen.
 */
public class Cloud {
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private Bitmap mBitmap;
    private int mStartX;
    private int mY;
    /**
     * Pixels per second.
     */
    private int mSpeed;

    public void setBitmap(Random random, Bitmap bitmap, int maxWidth) {
        mBitmap = bitmap;
        mStartX = random.nextInt(maxWidth + bitmap.getWidth()) - bitmap.getWidth();
        mY = random.nextInt(2 * bitmap.getHeight()) - bitmap.getHeight() / 2;
        mSpeed = 4 + random.nextInt(12);
    }

    public void draw(Canvas c, int maxWidth, double luminosity, long clock) {
        int span = maxWidth + mBitmap.getWidth();
        long x = (mStartX + mBitmap.getWidth() + mSpeed * clock / 1000) % span - mBitmap.getWidth();
        mPaint.setAlpha(luminosity < 0 ? 110 : 255);
        c.drawBitmap(mBitmap, x, mY, mPaint);
    }
}
