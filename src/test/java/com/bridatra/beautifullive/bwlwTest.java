/*
 * Starts the wallpaper's engine on a 480×800 display and drives it with the calls, broadcasts and
 * settings a device would give it. It then checks saved preferences, log lines under bwlw.TAG,
 * scheduled alarms, sent broadcasts and the pixels of frames posted through the DeviceSurface
 * shadow. Nothing runs until a test idles the main looper, so every frame and every frame count is
 * paced by those idle calls.
 */
package com.bridatra.beautifullive;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Native graphics lets drawn pixels be read back. The mdpi qualifier makes dp equal px, so the
 * display and each DeviceSurface canvas are 480×800 px.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-mdpi", shadows = DeviceSurface.class)
public class bwlwTest {
    /**
     * This is the action the engine is expected to broadcast when it asks for a weather update.
     */
    private static final String UPDATE = "com.bridatra.beautifulwidgets.ACTION_UPDATEWEATHER";
    /**
     * Weather broadcasts carry condition text on this action, and a numeric code on the same
     * action with 2 appended.
     */
    private static final String WEATHER = "com.bridatra.beautifullive.bwlw.WeatherEngine.WEATHER_UDPATE";
    private static final int SUN = Color.rgb(255, 214, 0);
    private static final int MOON = Color.rgb(214, 214, 220);

    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences(bwlw.SHARED_PREFS_NAME, 0);

    /**
     * Repeats the engine's first calls in order, with the size the display qualifier sets. The
     * engine is not made visible here.
     */
    private WallpaperService.Engine start() {
        WallpaperService.Engine engine = Robolectric.setupService(bwlw.class).onCreateEngine();
        SurfaceHolder holder = engine.getSurfaceHolder();
        engine.onCreate(holder);
        engine.onSurfaceCreated(holder);
        engine.onSurfaceChanged(holder, 0, 480, 800);
        return engine;
    }

    /** One frame, drawn as the launcher's scroll asks for it, so that no blade is pushed. */
    private Bitmap frame(WallpaperService.Engine engine, float offset, float step) {
        engine.onOffsetsChanged(offset, 0, step, 0, 0, 0);
        // Idling runs the work the engine posted, so lastFrame holds the frame drawn for this
        // offset.
        shadowOf(Looper.getMainLooper()).idle();
        return DeviceSurface.lastFrame;
    }

    private Bitmap frame(WallpaperService.Engine engine) {
        return frame(engine, 0, 0.25f);
    }

    private void broadcast(String action, String condition) {
        app.sendBroadcast(new Intent(action).putExtra("condition", condition));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String saved() {
        return prefs.getString(bwlw.SavedPref, null);
    }

    private boolean sunOrMoonShows(Bitmap frame) {
        // x 240, y 100 is where the sun or moon is taken to show when the sky has one; only an
        // exact colour match counts.
        int pixel = frame.getPixel(240, 100);
        return pixel == SUN || pixel == MOON;
    }

    /** Grass where green outweighs blue: sky, rain and snow do not. */
    private int grassPixels(Bitmap frame, int fromX) {
        int count = 0;
        for (int x = fromX; x < frame.getWidth(); x++) {
            int pixel = frame.getPixel(x, frame.getHeight() - 2);
            if (Color.green(pixel) > Color.blue(pixel)) count++;
        }
        return count;
    }

    private List<String> logged(String prefix) {
        return ShadowLog.getLogsForTag(bwlw.TAG).stream().map(item -> item.msg)
                .filter(msg -> msg.startsWith(prefix)).toList();
    }

    private void locate(double latitude, double longitude) {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Every provider gets the same location, or none when latitude is NaN.
        for (String provider : lm.getAllProviders())
            shadowOf(lm).setLastKnownLocation(provider, Double.isNaN(latitude) ? null : location);
    }

    @Test
    public void startRestoresWeatherSetsAlarmsAndAsksForUpdate() {
        // A saved icon path is set before start, and the log line checks that the engine comes up
        // with this weather.
        prefs.edit().putString(bwlw.SavedPref, "/ig/images/weather/rain.gif").commit();
        start();
        // Start is expected to schedule two alarms and send an update request as its first
        // broadcast.
        assertEquals(2, shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());
        assertEquals(UPDATE, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
        assertTrue(logged("weather=").get(0).startsWith("weather=/ig/images/weather/rain.gif"));
        String sun = logged("resetDate()").get(0);
        // With no location set, sunrise and sunset are expected at 06:00 and 18:00.
        assertTrue(sun, sun.contains(" 06:00:00 ") && sun.contains(" 18:00:00 "));

        // With nothing saved, start is expected to save sunny.
        prefs.edit().clear().commit();
        start();
        assertEquals("/ig/images/weather/sunny.gif", saved());
    }

    @Test
    public void drawsWhileVisibleAndStopsWhenHiddenOrDestroyed() {
        WallpaperService.Engine engine = start();
        engine.onVisibilityChanged(true);
        // The default rate is about 15 frames a second, give or take one, and over 300 of the 480
        // bottom-row pixels must be grass.
        assertEquals(15, framesIn(Duration.ofSeconds(1)), 1);
        assertTrue(grassPixels(DeviceSurface.lastFrame, 0) > 300);

        engine.onVisibilityChanged(false);
        assertEquals(0, framesIn(Duration.ofSeconds(1)));

        engine.onVisibilityChanged(true);
        // Visible but with its surface gone, the engine is expected to post nothing.
        engine.onSurfaceDestroyed(engine.getSurfaceHolder());
        assertEquals(0, framesIn(Duration.ofSeconds(1)));
    }

    @Test
    public void oldStyleWeatherChangesTheSceneAndIsSaved() {
        // With animate_sun off, the sun or moon is expected on the pixel that sunOrMoonShows
        // reads.
        prefs.edit().putBoolean("animate_sun", false).commit();
        WallpaperService.Engine engine = start();
        assertTrue(sunOrMoonShows(frame(engine)));
        // A full URL whose file name is weather_rain-40.gif saves the rain path, and rain hides
        // the sun and moon.
        broadcast(WEATHER, "http://example.org/img/weather_rain-40.gif");
        assertEquals("/ig/images/weather/rain.gif", saved());
        assertFalse(sunOrMoonShows(frame(engine)));
    }

    @Test
    public void numericWeatherChangesTheSceneAndIgnoresNonNumbers() {
        prefs.edit().putBoolean("animate_sun", false).commit();
        WallpaperService.Engine engine = start();
        broadcast(WEATHER + "2", "18");
        assertEquals("/ig/images/weather/rain.gif", saved());
        assertFalse(sunOrMoonShows(frame(engine)));
        // Text that is not a number on the numeric action leaves the saved weather as it was and
        // logs one line.
        broadcast(WEATHER + "2", "sunny");
        assertEquals("/ig/images/weather/rain.gif", saved());
        assertEquals(List.of("unknown weather condition sunny"), logged("unknown"));
    }

    @Test
    public void bothWeatherMappings() {
        start();
        // Each pair is the incoming name and the one saved. The upper-case path shows that case is
        // ignored, and mist saves chance_of_rain.
        String[][] oldStyle = {
                {"/ig/images/weather/flurries.gif", "snow"}, {"weather_thunderstorms-40.gif", "storm"},
                {"/ig/images/weather/chance_of_storm.gif", "storm"}, {"/ig/images/weather/mostly_sunny.gif", "partly_cloudy"},
                {"weather_windy-40.gif", "partly_cloudy"}, {"weather_mostlycloudy-40.gif", "mostly_cloudy"},
                {"/IG/IMAGES/WEATHER/CLOUDY.GIF", "cloudy"}, {"/ig/images/weather/chance_of_snow.gif", "chance_of_snow"},
                {"weather_snow-40.gif", "snow"}, {"/ig/images/weather/chance_of_rain.gif", "chance_of_rain"},
                {"weather_rainsnow-40.gif", "icy"}, {"/ig/images/weather/storm.gif", "storm"},
                {"weather_sunny-40.gif", "sunny"}, {"weather_fog-40.gif", "fog"}, {"weather_haze-40.gif", "haze"},
                {"/ig/images/weather/mist.gif", "chance_of_rain"}};
        for (String[] pair : oldStyle) {
            broadcast(WEATHER, pair[0]);
            assertEquals(pair[0], "/ig/images/weather/" + pair[1] + ".gif", saved());
        }
        broadcast(WEATHER, "tornado.png");
        assertEquals("tornado.png", saved());

        // Code 9 comes last and saves snow, outside the rising order of the other codes.
        String[][] numeric = {{"1", "sunny"}, {"3", "mainly_sunny"}, {"4", "partly_cloudy"}, {"6", "mostly_cloudy"},
                {"7", "cloudy"}, {"11", "fog"}, {"13", "chance_of_rain"}, {"16", "storm"}, {"18", "rain"},
                {"20", "chance_of_snow"}, {"22", "snow"}, {"25", "haze"}, {"29", "icy"}, {"9", "snow"}};
        for (String[] pair : numeric) {
            broadcast(WEATHER + "2", pair[0]);
            assertEquals(pair[0], "/ig/images/weather/" + pair[1] + ".gif", saved());
        }
    }

    @Test
    public void locationGivesSunTimesAndIsReusedWhenNoneIsKnown() {
        locate(48.85, 2.35);
        start();
        // The expected sunrise comes from the library itself for the same place and the default
        // zone, as HH:mm; the log shows it with :00 seconds.
        String expected = new com.luckycatlabs.sunrisesunset.SunriseSunsetCalculator(
                new com.luckycatlabs.sunrisesunset.dto.Location(48.85, 2.35), TimeZone.getDefault())
                .getOfficialSunriseForDate(Calendar.getInstance());
        assertTrue(logged("resetDate()").get(0).contains(" " + expected + ":00 "));

        // NaN clears every provider, so the second engine is expected to fall back on the place
        // found before, logged once.
        locate(Double.NaN, 0);
        start();
        assertEquals(1, logged("mLocation using previous location").size());
        assertTrue(logged("resetDate()").get(1).contains(" " + expected + ":00 "));

        for (String action : new String[] {
                "com.bridatra.beautifullive.bwlw.WeatherEngine.CLOCK_UPDATE", Intent.ACTION_TIMEZONE_CHANGED})
            broadcast(action, null);
        // Six resetDate lines are expected: two from the starts and two from each of the
        // broadcasts.
        assertEquals(2 + 2 + 2, logged("resetDate()").size());
    }

    @Test
    public void southernLatitudeMirrorsTheSunsPath() {
        TimeZone before = TimeZone.getDefault();
        // A zone where it is now about 10:00, and a place where the sun keeps that zone's time.
        int hourUtc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // Shifts UTC's hour to 10: at 03 UTC, floorMod(19, 24) − 12 = 7; at 20 UTC, floorMod(2,
        // 24) − 12 = −10. The result stays within −12 to 11.
        int offset = Math.floorMod(10 - hourUtc + 12, 24) - 12;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)));
        try {
            // The longitude is 15° per hour of offset, so 7 gives 105°.
            locate(30, offset * 15);
            int north = sunX(frame(start()));
            locate(-30, offset * 15);
            int south = sunX(frame(start()));
            // At 10:00 the sun is expected left of x 200 north of the equator and right of x 280
            // south of it.
            assertTrue(north + " " + south, north < 200 && south > 280);
        } finally {
            TimeZone.setDefault(before);
        }
    }

    /**
     * Takes the mean x of exact sun-coloured pixels in the top 400 rows. More than 1000 are
     * required, so a few stray pixels cannot set the place.
     */
    private int sunX(Bitmap frame) {
        int sum = 0, count = 0;
        for (int x = 0; x < frame.getWidth(); x++)
            for (int y = 0; y < 400; y++)
                if (frame.getPixel(x, y) == SUN) {
                    sum += x;
                    count++;
                }
        assertTrue(count > 1000);
        return sum / count;
    }

    @Test
    public void frameRateSettingsApplyLive() {
        WallpaperService.Engine engine = start();
        engine.onVisibilityChanged(true);
        // Five frames a second gives about 10 in two seconds, measured while the engine runs.
        prefs.edit().putString("target_fps", "5").commit();
        assertEquals(10, framesIn(Duration.ofSeconds(2)), 1);
        // Turning cpu_hog off is expected to double that to about 20.
        prefs.edit().putBoolean("cpu_hog", false).commit();
        assertEquals(20, framesIn(Duration.ofSeconds(2)), 1);
    }

    private int framesIn(Duration duration) {
        // frames is static and keeps counting across engines and tests, so only the difference
        // matters. idleFor moves the looper's clock on by the given duration.
        int before = DeviceSurface.frames;
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        return DeviceSurface.frames - before;
    }

    @Test
    public void settingsScreenChangesARunningWallpaper() {
        WallpaperService.Engine engine = start();
        assertTrue(grassPixels(frame(engine), 0) > 300);
        PreferenceActivity screen = Robolectric.setupActivity(bwlwSettings.class);
        shadowOf(Looper.getMainLooper()).idle();
        // Clicking list item 2 is expected to switch disable_grass on, after which the running
        // engine draws no grass.
        assertTrue(shadowOf(screen.getListView()).performItemClick(2));
        assertTrue(prefs.getBoolean("disable_grass", false));
        assertEquals(0, grassPixels(frame(engine), 0));
    }

    @Test
    public void tapAsksForAnUpdateOnlyWhenEnabled() {
        WallpaperService.Engine engine = start();
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Without click_update a tap sends nothing: the one intent is the update asked for at
        // start.
        engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        assertEquals(1, sent.size());
        prefs.edit().putBoolean("click_update", true).commit();
        engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        assertEquals(2, sent.size());
        assertEquals(UPDATE, sent.get(1).getAction());
    }

    @Test
    public void scrollSlidesTheGrassBetweenPages() {
        WallpaperService.Engine engine = start();
        Bitmap page = frame(engine, 0, 0.25f);
        Bitmap nextPage = frame(engine, 0.25f, 0.25f);
        Bitmap between = frame(engine, 0.1f, 0.25f);
        int same = 0, slid = 0;
        for (int x = 0; x < 480; x++) {
            if (page.getPixel(x, 798) == nextPage.getPixel(x, 798)) same++;
            // 480 - 480 * 0.1 / 0.25 = 288
            if (page.getPixel(x, 798) == between.getPixel((x + 288) % 480, 798)) slid++;
        }
        assertEquals(480, same);
        // The slid check needs over 400 of the 480 pixels to match, not all of them.
        assertTrue(slid > 400);
    }

    @Test
    public void resizeRebuildsTheSceneForTheNewSize() {
        WallpaperService.Engine engine = start();
        broadcast(WEATHER + "2", "3");
        String mostlySunny = saved();
        RuntimeEnvironment.setQualifiers("w800dp-h480dp");
        // The display's size reaches its readers once time has passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The new size rebuilds the scene: the frame then drawn is 800 wide, has grass past the
        // old width of 480, and keeps the weather.
        engine.onSurfaceChanged(engine.getSurfaceHolder(), 0, 800, 480);
        Bitmap frame = DeviceSurface.lastFrame;
        assertEquals(800, frame.getWidth());
        assertTrue(grassPixels(frame, 480) > 250);
        assertEquals(mostlySunny, saved());
    }
}
