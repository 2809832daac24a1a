/*
 * Drop supplies the layer, the column and a fall that wraps by mSize; only the bitmap draw is
 * replaced here, by a small white disc that swings from side to side.
 */
package com.bridatra.beautifullive;

import android.graphics.Canvas;
import android.graphics.Color;

import java.util.Random;

/**
 * A snowflake: a small white disc that falls slowly, swinging from side to side.
 */
public class Flocon extends Drop {
    private final int mRadius;
    private final double mPhase;

    public Flocon(Random random, int maxWidth, int maxHeight) {
        super(random, maxWidth, maxHeight, 30 + random.nextInt(40));
        mRadius = 2 + random.nextInt(3);
        mSize = 2 * mRadius;
        mPhase = random.nextDouble() * 2 * Math.PI;
        mPaint.setColor(Color.WHITE);
    }

    @Override
    void drawAt(Canvas c, float x, float y, long clock) {
        // The disc is centred in its mSize box, and x swings 12 px either way, one full cycle
        // every 2π·700 ≈ 4398 ms.
        c.drawCircle(x + (float) (12 * Math.sin(clock / 700.0 + mPhase)), y + mRadius, mRadius, mPaint);
    }
}
