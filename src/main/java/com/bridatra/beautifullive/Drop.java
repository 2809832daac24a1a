package com.bridatra.beautifullive;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.Random;

/**
 * A rain drop of the front or the rear layer, chosen at random. It falls with the clock and starts
 * again at the top once it has left the screen.
 */
public class Drop {
    final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final boolean mFront;
    private final int mX;
    private final int mStartY;
    /**
     * Pixels per second.
     */
    private final int mSpeed;
    /**
     * Height of what draws, so that it leaves the screen whole before it starts again.
     */
    int mSize;
    private Bitmap mBitmap;

    public Drop(Random random, int maxWidth, int maxHeight) {
        this(random, maxWidth, maxHeight, 500 + random.nextInt(400));
    }

    Drop(Random random, int maxWidth, int maxHeight, int speed) {
        mFront = random.nextBoolean();
        mX = random.nextInt(maxWidth);
        mStartY = random.nextInt(maxHeight);
        mSpeed = speed;
    }

    public void setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
        mSize = bitmap.getHeight();
    }

    public void draw(Canvas c, int maxWidth, int maxHeight, double luminosity, boolean front, long clock) {
        if (front != mFront) return;
        mPaint.setAlpha(luminosity < 0 ? 120 : 255);
        float y = (mStartY + mSpeed * clock / 1000) % (maxHeight + mSize) - mSize;
        drawAt(c, mX, y, clock);
    }

    void drawAt(Canvas c, float x, float y, long clock) {
        c.drawBitmap(mBitmap, x, y, mPaint);
    }
}
