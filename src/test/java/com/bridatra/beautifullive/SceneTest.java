/*
 * Draws single scene pieces onto a 100×100 bitmap and reads pixels back to check wrapping, layers,
 * the end of a sway and a strike's fade. Each piece takes a Random whose draws all come out
 * lowest, so its place and speed are known and the expected pixels can be worked out by hand.
 */
package com.bridatra.beautifullive;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Random;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SceneTest {
    /** Every random draw gives its lowest value. */
    private final Random lowest = new Random() {
        @Override
        protected int next(int bits) {
            // With next always 0, nextInt gives 0, nextBoolean gives false and nextDouble gives 0.
            return 0;
        }
    };
    private final Bitmap screen = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
    private final Canvas canvas = new Canvas(screen);

    private Bitmap sprite(int width, int height) {
        Bitmap sprite = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        sprite.eraseColor(Color.RED);
        return sprite;
    }

    private boolean painted(int x, int y) {
        return Color.alpha(screen.getPixel(x, y)) != 0;
    }

    private void clear() {
        screen.eraseColor(Color.TRANSPARENT);
    }

    @Test
    public void cloudComesBackOnTheLeftOnceItHasLeftOnTheRight() {
        Cloud cloud = new Cloud();
        cloud.setBitmap(lowest, sprite(10, 10), 100); // starts at x -10, drifts 4 px a second
        // At 25 s, x is (−10 + 10 + 100) % 110 − 10 = 90, covering 90 to 99. At 30 s it is 120 %
        // 110 − 10 = 0.
        cloud.draw(canvas, 100, 1, 25000);
        assertTrue(painted(95, 0) && !painted(5, 0));
        clear();
        cloud.draw(canvas, 100, 1, 30000);
        assertTrue(painted(5, 0) && !painted(95, 0));
    }

    @Test
    public void dropDrawsInItsOwnLayerAndStartsAgainAtTheTop() {
        Drop drop = new Drop(lowest, 100, 100); // rear layer, x 0, falls 500 px a second from the top
        drop.setBitmap(sprite(2, 10));
        drop.draw(canvas, 100, 100, 1, true, 200);
        assertFalse(painted(0, 95));
        // At 200 ms, y is (0 + 100) % 110 − 10 = 90, so the 10 px sprite covers 90 to 99. At 240
        // ms it is 120 % 110 − 10 = 0.
        drop.draw(canvas, 100, 100, 1, false, 200);
        assertTrue(painted(0, 95) && !painted(0, 5));
        clear();
        drop.draw(canvas, 100, 100, 1, false, 240);
        assertTrue(painted(0, 5) && !painted(0, 95));
    }

    @Test
    public void grassWrapsWithinTheWidthAndItsSwayDiesOut() {
        GrassBlade blade = new GrassBlade(90, 40, 6, lowest);
        canvas.translate(0, 100);
        // Lowest draws give a blade 20 high and 4 wide at x (90 + 20) % 100 = 10, and y 98 is 2 px
        // above the translated base.
        blade.draw(canvas, 20, 100, 0.5, false, 0);
        assertTrue(painted(11, 98));
        blade.push(1);
        assertTrue(blade.isMoving());
        // The sway starts at 1000, so at 3999 it is 2999 ms in and still running, and at 4000 it
        // ends.
        blade.draw(canvas, 20, 100, 0.5, false, 1000);
        blade.draw(canvas, 20, 100, 0.5, false, 3999);
        assertTrue(blade.isMoving());
        blade.draw(canvas, 20, 100, 0.5, false, 4000);
        assertFalse(blade.isMoving());
    }

    @Test
    public void strikeFlashesThenEnds() {
        Thunder thunder = new Thunder();
        thunder.setBitmap(sprite(4, 40), true);
        thunder.start();
        assertTrue(thunder.draw(canvas, 100, 100, 0.5, 1000) > 0);
        assertTrue(thunder.isActive());
        // 500 ms after the first frame the strength is 0, so the strike ends.
        assertEquals(0, thunder.draw(canvas, 100, 100, 0.5, 1500), 0);
        assertFalse(thunder.isActive());

        thunder.setBitmap(sprite(4, 40), false);
        thunder.start();
        // Without a flash, the first frame returns 0 while the bolt stays active.
        assertEquals(0, thunder.draw(canvas, 100, 100, 0.5, 2000), 0);
        assertTrue(thunder.isActive());
    }
}
