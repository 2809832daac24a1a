/*
 * Stand-in for the device's wallpaper surface, a Robolectric shadow. Under Robolectric no window
 * is attached, so the engine's surface holder hands out no canvas. This one hands out a canvas
 * over a bitmap of the display's size and keeps the last frame posted.
 */
package com.bridatra.beautifullive;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Display;
import android.view.WindowManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.android.internal.view.BaseSurfaceHolder", isInAndroidSdk = false)
public class DeviceSurface {
    public static Bitmap lastFrame;
    public static int frames;
    private Bitmap mBitmap;

    @Implementation
    protected Canvas lockCanvas() {
        Display display = ((WindowManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        mBitmap = Bitmap.createBitmap(display.getWidth(), display.getHeight(), Bitmap.Config.ARGB_8888);
        return new Canvas(mBitmap);
    }

    @Implementation
    protected void unlockCanvasAndPost(Canvas canvas) {
        lastFrame = mBitmap;
        frames++;
    }
}
