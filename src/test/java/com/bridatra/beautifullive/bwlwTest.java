package com.bridatra.beautifullive;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.graphics.Color;
import android.service.wallpaper.WallpaperService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-mdpi", shadows = DeviceSurface.class)
public class bwlwTest {
    private static final String SUNNY = "/ig/images/weather/sunny.gif";

    private WallpaperService.Engine start() {
        bwlw service = Robolectric.setupService(bwlw.class);
        return service.onCreateEngine();
    }

    @Test
    public void startRestoresWeatherSetsAlarmsAndAsksForUpdate() {
        ShadowLog.stream = System.out;
        WallpaperService.Engine engine = start();
        Context app = RuntimeEnvironment.getApplication();
        assertEquals(SUNNY, app.getSharedPreferences(bwlw.SHARED_PREFS_NAME, 0).getString(bwlw.SavedPref, null));
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertEquals(2, shadowOf(am).getScheduledAlarms().size());
        List<android.content.Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals("com.bridatra.beautifulwidgets.ACTION_UPDATEWEATHER", sent.get(sent.size() - 1).getAction());
        engine.onCreate(engine.getSurfaceHolder());
        engine.onSurfaceChanged(engine.getSurfaceHolder(), 0, 480, 800);
        assertNotNull(DeviceSurface.lastFrame);
        System.out.println(Integer.toHexString(DeviceSurface.lastFrame.getPixel(240, 100)));
    }
}
