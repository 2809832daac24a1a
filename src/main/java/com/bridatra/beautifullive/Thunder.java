package com.bridatra.beautifullive;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.Random;

/**
 * One lightning strike at a time: a started strike shows its bolt at a random place in the upper
 * sky for DURATION ms, fading, with a white flash over the screen where the bolt has one.
 */
public class Thunder {
    private static final long DURATION = 500;

    private final Random mRandom = new Random();
    private final Paint mPaint = new Paint();
    private Bitmap mBolt;
    private boolean mFlash;
    private boolean mActive = false;
    /**
     * Clock of the strike's first frame, -1 until that frame.
     */
    private long mStart;
    private float mX;
    private float mY;

    public void setBitmap(Bitmap bolt, boolean flash) {
        mBolt = bolt;
        mFlash = flash;
    }

    public void start() {
        mActive = true;
        mStart = -1;
        mX = mRandom.nextFloat();
        mY = mRandom.nextFloat() * 0.15f;
    }

    public boolean isActive() {
        return mActive;
    }

    /**
     * Returns the strength, 0 to 1, of the white flash to lay over the screen.
     */
    public float draw(Canvas c, int maxWidth, int maxHeight, double dayTime, long clock) {
        if (mStart < 0) mStart = clock;
        float strength = 1 - (float) (clock - mStart) / DURATION;
        if (strength <= 0) {
            mActive = false;
            return 0;
        }
        mPaint.setAlpha((int) (255 * strength));
        c.drawBitmap(mBolt, mX * (maxWidth - mBolt.getWidth()), mY * maxHeight, mPaint);
        return mFlash ? strength / 2 : 0;
    }
}
