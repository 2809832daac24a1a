/*
 * Stand-in for the Android device that runs the live wallpaper: the start, run as
 * `mvn test -Dtest=WallpaperHost`. It gives the device a last known location from -Dlatitude= and
 * -Dlongitude=, registers the weather app stand-in with -Dcondition= or -Dcode=, starts the service,
 * hands its engine the surface stand-in, shows it for two seconds of the wallpaper's clock and writes
 * the last frame posted to target/wallpaper.png.
 */
package com.bridatra.beautifullive;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-mdpi", shadows = DeviceSurface.class)
public class WallpaperHost {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        Context device = RuntimeEnvironment.getApplication();
        String latitude = System.getProperty("latitude");
        String longitude = System.getProperty("longitude");
        if (latitude != null && longitude != null) {
            LocationManager lm = (LocationManager) device.getSystemService(Context.LOCATION_SERVICE);
            Location location = new Location(LocationManager.NETWORK_PROVIDER);
            location.setLatitude(Double.parseDouble(latitude));
            location.setLongitude(Double.parseDouble(longitude));
            location.setTime(System.currentTimeMillis());
            for (String provider : lm.getAllProviders())
                shadowOf(lm).setLastKnownLocation(provider, location);
        }
        device.registerReceiver(new WeatherApp(System.getProperty("condition"), System.getProperty("code")),
                new IntentFilter(WeatherApp.ACTION_UPDATEWEATHER));

        WallpaperService.Engine engine = Robolectric.setupService(bwlw.class).onCreateEngine();
        SurfaceHolder holder = engine.getSurfaceHolder();
        engine.onCreate(holder);
        engine.onSurfaceCreated(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, 480, 800);
        engine.onVisibilityChanged(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        try (FileOutputStream out = new FileOutputStream("target/wallpaper.png")) {
            DeviceSurface.lastFrame.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("frames posted: " + DeviceSurface.frames + ", last written to target/wallpaper.png");
    }
}
