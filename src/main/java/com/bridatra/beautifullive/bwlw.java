/*
 * Runs a live wallpaper that paints a weather scene: a sky gradient, a sun or moon placed by
 * today's sunrise and sunset, stars, clouds, rain, snow, lightning, fog and swaying grass.
 * WeatherEngine holds all scene state. Its DayChanged receiver feeds it weather conditions and
 * triggers location and sun-time refreshes. A Handler loop redraws while the wallpaper is visible.
 * Each incoming condition is normalised to one canonical key, saved to preferences and used to
 * rebuild the particle lists. Location falls back to saved coordinates, and sun times fall back to
 * 6:00 and 18:00.
 */
package com.bridatra.beautifullive;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.bridatra.beautifullive.sunrise.SunriseSunsetCalculator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Random;
import java.util.TimeZone;

/**
 * Service entry point; each onCreateEngine call yields an independent WeatherEngine, but every
 * engine posts its frames to the single mHandler below.
 */
public class bwlw extends WallpaperService {
	public static final String TAG = "Beautiful Live";
	/**
	 * Preferences file that holds both the settings read in UpdateFromPrefs and the saved
	 * condition under SavedPref.
	 */
	public static final String SHARED_PREFS_NAME = "bwlwsettings";
	/**
	 * Key under which updateWeather stores the last canonical condition; the engine constructor
	 * reads it back, defaulting to the sunny key.
	 */
	public static final String SavedPref = "savedweather";
	public static final String AstresPref = "MoveAstres";
	

    /**
     * Created with the service, so every mDrawFrame post runs on that thread; visibility changes
     * and onDestroy remove pending posts from it.
     */
    private final Handler mHandler = new Handler();

    @Override
    public Engine onCreateEngine() {
        return new WeatherEngine();
    }

    /**
     * Draws the scene and reacts to settings changes, which it receives as a listener on mPrefs.
     */
    class WeatherEngine extends Engine implements SharedPreferences.OnSharedPreferenceChangeListener {
    	/**
    	 * Action of the one-shot alarm set 25 s after construction; like ClockUpdate2 it makes
    	 * DayChanged call UpdateCoordinates.
    	 */
    	private final String ClockUpdate1 = "com.bridatra.beautifullive.bwlw.WeatherEngine.CLOCK_UPDATE_START";
    	/**
    	 * Action of the half-hourly repeating alarm; its PendingIntent uses the same request code
    	 * 0 as ClockUpdate1 but a different action, so the two do not replace each other.
    	 */
    	private final String ClockUpdate2 = "com.bridatra.beautifullive.bwlw.WeatherEngine.CLOCK_UPDATE";
    	
    	/**
    	 * Broadcast action carrying a string condition in the extra "condition"; handled with
    	 * updateWeather(condition, true).
    	 */
    	private final String WeatherUpdate = "com.bridatra.beautifullive.bwlw.WeatherEngine.WEATHER_UDPATE";
    	/**
    	 * Broadcast action carrying a numeric condition code in the extra "condition"; handled
    	 * with updateWeather(condition, false).
    	 */
    	private final String AccuWeatherUpdate = "com.bridatra.beautifullive.bwlw.WeatherEngine.WEATHER_UDPATE2";

    	/**
    	 * Sent at startup and on tap, when enabled, to ask another component to publish fresh
    	 * weather; GetFilter does not include it, so this engine never receives it.
    	 */
    	private final String BWUpdate = "com.bridatra.beautifulwidgets.ACTION_UPDATEWEATHER";

        /**
         * Canonical condition keys. Both mappings in updateWeather end in one of these, every
         * comparison ignores case, and the old-style mapping keeps each key that it can give, so a
         * saved or rebuilt key stays the same.
         */
        private static final String Weather_Cloudy = "/ig/images/weather/cloudy.gif";
        private static final String Weather_Rain = "/ig/images/weather/rain.gif";
        private static final String Weather_LightRain = "/ig/images/weather/chance_of_rain.gif";
        private static final String Weather_LightSnow = "/ig/images/weather/chance_of_snow.gif";
        private static final String Weather_Snow = "/ig/images/weather/snow.gif";
        private static final String Weather_Sun = "/ig/images/weather/sunny.gif";
        private static final String Weather_MainSun = "/ig/images/weather/mainly_sunny.gif";
        private static final String Weather_LightCloud = "/ig/images/weather/partly_cloudy.gif";
        private static final String Weather_MostlyCloud = "/ig/images/weather/mostly_cloudy.gif";
        private static final String Weather_Fog = "/ig/images/weather/fog.gif";
    	private static final String Weather_Brume = "/ig/images/weather/mist.gif";
    	private static final String Weather_RainSnow = "/ig/images/weather/icy.gif";
    	private static final String Weather_Haze = "/ig/images/weather/haze.gif";
    	private static final String Weather_Thunder = "/ig/images/weather/storm.gif";
        
        /**
         * Separate preferences file that holds only the last good coordinates, written and read by
         * UpdateCoordinates.
         */
        private static final String PREFS_NAME = "BeautifulLive";
        private static final String PREFS_LOCATION_LATITUDE = "LastGoodLatitude";
        private static final String PREFS_LOCATION_LONGITUDE = "LastGoodLongitude";
        
    	/**
    	 * maxWidth / mBladeCount is the width argument of each GrassBlade, e.g. 480 / 50 = 9 px;
    	 * the real number of blades is however many fit across the screen in areaChanged.
    	 */
    	private final int mBladeCount = 50; // number of grass blades
        /**
         * Screen size in pixels, taken from the default display in areaChanged; all layout,
         * gradients and particles use these.
         */
        private int maxWidth;
        private int maxHeight;

    	/**
    	 * Vertical sky gradients rebuilt in areaChanged; day and rain span the top 75% of the
    	 * height and CLAMP repeats the end colour below, while night spans the full height.
    	 */
    	private Shader mShaderDay;
    	private Shader mShaderRain;
    	private Shader mShaderNight;
    	
        /**
         * Blades and stars depend only on screen size; clouds, drops and flakes are cleared and
         * refilled by updateWeather.
         */
        ArrayList<GrassBlade> mBlades = new ArrayList<GrassBlade>();
        ArrayList<SkyStar> mStars = new ArrayList<SkyStar>();
        ArrayList<Drop> mDrops = new ArrayList<Drop>();
        ArrayList<Flocon> mFlocons = new ArrayList<Flocon>();
        ArrayList<Cloud> mClouds = new ArrayList<Cloud>();
        /**
         * One lightning animation reused for every strike; drawFrame sets a random bitmap on it
         * before each start.
         */
        private Thunder mThunder = new Thunder();
        
        /**
         * 0 means no strike is scheduled; otherwise it is an elapsedRealtime deadline after which
         * drawFrame starts a strike.
         */
        private long mThunderStart = 0;
        
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);        

        /**
         * Canonical condition key, null until the first updateWeather; drawFrame and drawFog
         * compare it ignoring case.
         */
        private String mWeather = null;

        /**
         * Set by onVisibilityChanged and cleared when the surface is destroyed; drawFrame
         * reschedules itself only while this is true.
         */
        private boolean mVisible;

        /**
         * Launcher scroll offset and page step from onOffsetsChanged, used to shift the grass;
         * both are 0 when paging is not reported.
         */
        private float mOffset;
        private float mStep;
        /**
         * Mirrors of the settings, set by UpdateFromPrefs and onSharedPreferenceChanged; mLowCPU
         * holds the inverse of the cpu_hog setting.
         */
        private boolean mAnimate = true;    
        private boolean mClickUpdate = false;
        private boolean mDisableGrass = false;
        private boolean mLowCPU = false;
        
        /**
         * Target frame time in ms, computed as 1000 / fps; 15 fps gives 66 ms.
         */
        private long maxFrameDuration = 200;

        /**
         * Small wobble angle for the sun, stepped by one on each drawAstre call up to 11 and back
         * down to 0; mReverseSun tells which direction it is moving.
         */
        private float mSunAngle = 0;
        private boolean mReverseSun = false;

        /**
         * Bitmaps are decoded once when the engine is built and reused every frame.
         */
        private Bitmap sun = BitmapFactory.decodeResource(getResources(), R.drawable.layer_sun);
        private Bitmap moon = BitmapFactory.decodeResource(getResources(), R.drawable.layer_moon);
        private Bitmap cloud1 = BitmapFactory.decodeResource(getResources(), R.drawable.cloud_01);
        private Bitmap cloud2 = BitmapFactory.decodeResource(getResources(), R.drawable.cloud_02);
        private Bitmap cloud5 = BitmapFactory.decodeResource(getResources(), R.drawable.cloud_05);
        private Bitmap cloudy = BitmapFactory.decodeResource(getResources(), R.drawable.cloudy);
        
        private Bitmap thunder1 = BitmapFactory.decodeResource(getResources(), R.drawable.layer_lightning1);
        private Bitmap thunder2 = BitmapFactory.decodeResource(getResources(), R.drawable.layer_lightning2);
        private Bitmap thunder3 = BitmapFactory.decodeResource(getResources(), R.drawable.layer_lightning3);
        
        private Bitmap drop1 = BitmapFactory.decodeResource(getResources(), R.drawable.rain1);
        private Bitmap drop2 = BitmapFactory.decodeResource(getResources(), R.drawable.rain2);
        private Bitmap drop3 = BitmapFactory.decodeResource(getResources(), R.drawable.rain3);
        private Bitmap fog = BitmapFactory.decodeResource(getResources(), R.drawable.fog2);
        private Bitmap haze = BitmapFactory.decodeResource(getResources(), R.drawable.fog1);

		private SharedPreferences mPrefs;
		private LocationManager mLocationManager;
		private Criteria mCriteria;
		/**
		 * Location in use. It comes fresh from the provider, is kept from an earlier call, or is
		 * rebuilt from saved coordinates; it is null if none of these exists.
		 */
		private Location mLocation;
		private SunriseSunsetCalculator mSunCalc;
		/**
		 * Today's sun times, recomputed by resetDate, which always leaves both non-null;
		 * GetDayTime depends on that.
		 */
		private Date mSunrise;
		private Date mSunset;
		private String mProvider;
		/**
		 * +1 in the north and -1 in the south; flips the horizontal direction of the sun and moon
		 * path.
		 */
		private double mLatitudeSign;

    	private Random mRandom;
    	private Display mDisplay;
		/**
		 * Receiver for time, alarm and weather broadcasts, registered in the constructor and
		 * unregistered in onDestroy.
		 */
		private DayChanged _Receiver;
		
        WeatherEngine() {
        	super();
        	
        	// mPrefs must be set first, because UpdateFromPrefs and the saved-weather lookup
        	// further down both read it.
        	mPrefs = bwlw.this.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        	mPrefs.registerOnSharedPreferenceChangeListener(this);
        	
        	onSharedPreferenceChanged(mPrefs, null);
        	
        	// Loads every setting, including maxFrameDuration derived from the target fps.
        	UpdateFromPrefs();
        	
            // Set up the Paint used to fill the sky
            final Paint paint = mPaint;            
            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeWidth(6);
            paint.setStrokeCap(Paint.Cap.ROUND);
            
            // Register our broadcast receiver
            _Receiver = new DayChanged();
            // Registered before the alarms below are set, so their broadcasts find a listener.
            _Receiver.plugEvents(bwlw.this);
            
            mOffset = 0;
            
            mLocationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
            
            // Détermine le meilleur provider
            mCriteria = new Criteria();
            // Enfin la localisation s'initialise
            mCriteria.setAccuracy(Criteria.ACCURACY_COARSE);
            mCriteria.setAltitudeRequired(false);
            mCriteria.setBearingRequired(false);
            mCriteria.setCostAllowed(false);
            mCriteria.setPowerRequirement(Criteria.NO_REQUIREMENT);
            
            // Needs mLocationManager and mCriteria from above; it also calls resetDate, so sun
            // times exist before any frame is drawn.
            UpdateCoordinates();            
            
            AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
            
            Intent updateIntent = new Intent();            
        	updateIntent.setAction(ClockUpdate1);
        	PendingIntent pendingIntent2 = PendingIntent.getBroadcast(getBaseContext(), 0 , updateIntent, 0);
        	// RTC alarms do not wake the device; this one fires once, about 25 s after start.
        	am.set(AlarmManager.RTC, System.currentTimeMillis() + 25000, pendingIntent2);
        	// refresh the location and the sunset/sunrise times every half hour
        	updateIntent = new Intent();
        	updateIntent.setAction(ClockUpdate2);
        	PendingIntent pendingIntent = PendingIntent.getBroadcast(getBaseContext(), 0 , updateIntent, 0);
        	// The first repeat comes about 10 s from now and later ones roughly every 30 minutes;
        	// inexact, so the system may shift them.
        	am.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + 10000, AlarmManager.INTERVAL_HALF_HOUR, pendingIntent);
        	
        	
            // mRandom and mDisplay must exist before areaChanged, which sizes the scene and
            // scatters blades and stars.
            mRandom = new Random();
            mDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            areaChanged();
            
            // Restores the last saved condition, defaulting to sunny. Because mWeather is still
            // null here, the clouds, drops and flakes are built now.
            updateWeather(mPrefs.getString(SavedPref, Weather_Sun), true);  
            
            updateIntent = new Intent(); 
        	updateIntent.setAction(BWUpdate);
        	// Asks for fresh weather; any reply arrives later through DayChanged.
        	sendBroadcast(updateIntent);
            
            Log.d(TAG, "requested weather update");       

        }
        
        /**
         * Picks the best provider for mCriteria, counting disabled ones because of the false
         * argument, and takes its last known fix. When a fix is found it is saved to PREFS_NAME as
         * floats. When no fix is found the saved coordinates are used. When no provider exists the
         * previous mLocation is kept. It then sets mLatitudeSign and recomputes the sun times.
         * Called from the constructor and on each clock alarm.
         */
        private void UpdateCoordinates() {
        	// Defaults to the northern direction, which also applies when no location is known at
        	// all.
        	mLatitudeSign = 1;
        
            SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            
            mProvider = mLocationManager.getBestProvider(mCriteria, false);
            
        	if (mProvider != null) {
        		Log.d(TAG, "mProvider = "+mProvider);
        		mLocation = mLocationManager.getLastKnownLocation(mProvider);
        		if (mLocation != null) {
        			Log.d(TAG, "mLocation = "+mLocation.toString());

                    SharedPreferences.Editor editor = settings.edit();
                    editor.putFloat(PREFS_LOCATION_LONGITUDE, (float) mLocation.getLongitude());
                    editor.putFloat(PREFS_LOCATION_LATITUDE, (float) mLocation.getLatitude());

                    editor.commit();
        		}
    		}
        	if (mLocation == null) {
    			// use last location instead
 	            Log.d(TAG, "mLocation not found");
 	            // Both keys are required; the code above always writes them together.
 	            if (settings.contains(PREFS_LOCATION_LONGITUDE) && settings.contains(PREFS_LOCATION_LATITUDE)) {
 	                Log.d(TAG, "mLocation using previous location");
 	                mLocation = new Location("no_location");
 	                mLocation.setLongitude(settings.getFloat(PREFS_LOCATION_LONGITUDE, 0));
 	                mLocation.setLatitude(settings.getFloat(PREFS_LOCATION_LATITUDE, 45));
 	                Log.d(TAG, "mLocation  = "+mLocation.toString());
    			}
    		}
        	// A southern latitude, fresh, earlier or saved, mirrors the sun and moon path.
        	if (mLocation != null && mLocation.getLatitude()<0) mLatitudeSign = -1;
            resetDate();
        }
        
        /**
         * Rebuilds everything that depends on screen size: the gradients, the grass row, the stars
         * and, once a condition exists, the weather particles. Sizes come from the default display
         * rather than from the surface size passed to onSurfaceChanged.
         */
        private void areaChanged() {
			maxWidth = mDisplay.getWidth();
	        maxHeight = mDisplay.getHeight();
	         
			mShaderDay = new LinearGradient(0, 0, 0, (int) (maxHeight*0.75), -15758116, -8599560, Shader.TileMode.CLAMP);
	        mShaderRain = new LinearGradient(0, 0, 0, (int) (maxHeight*0.75), -11439208, -9724225, Shader.TileMode.CLAMP);
	        mShaderNight = new LinearGradient(0, 0, 0, maxHeight, -16774624, -15116624, Shader.TileMode.CLAMP);		

			mBlades.clear();
			GrassBlade blade;
		       // Walks across the screen until x reaches maxWidth. Each pass first adds a jitter
		       // of -4 to +4 px, then places a blade. The next x is the previous blade's width
		       // plus one. The update clause runs only after the body has assigned blade.
		       for(double xPos = 0; xPos < maxWidth; xPos += blade.getWidth() + 1) {
		    	   xPos += mRandom.nextDouble() * 8 - 4;
		           blade = new GrassBlade((int) xPos, (int)(maxHeight * 0.4), maxWidth/mBladeCount, mRandom);
		           mBlades.add(blade);
		       }
	       
	       Log.d(TAG, "# blades = "+mBlades.size());
	       
	       mStars.clear();
	       // One star for every two blades, e.g. 48 blades give 24 stars.
	       for (int i = 0; i < (mBlades.size())/2; i++) {
	    	   SkyStar star = new SkyStar(maxWidth, maxHeight, mRandom);
	           mStars.add(star);
	       }
	   
	       // mWeather is cleared first because updateWeather skips the rebuild when the new key
	       // equals the current one; clearing it forces clouds, drops and flakes to be recreated
	       // for the new size.
	       if (mWeather != null) {
	    	   // rebuild the weather elements for the new area
	    	   String ActualWeather = mWeather;
	    	   mWeather = null;
	    	   updateWeather(ActualWeather, true); 
	       }
	       
        }

        /**
         * Normalises a condition to a canonical key. If the key differs from the current one, it
         * stores and persists it and rebuilds the particle lists. Old true means a string
         * condition, matched exactly, ignoring case, against old-style paths or by case-sensitive
         * substring against icon names; a string that matches nothing passes through unchanged.
         * Old false parses a numeric code; unlisted codes become snow, and a non-numeric string
         * throws NumberFormatException before any state changes.
         */
        public void updateWeather(String weather, boolean Old) {
            Log.d(TAG, "weather="+weather+" vs "+mWeather+" oldstyle "+Old);
            
            // Branches are tried in order and the first match wins. For example, a string
            // containing "weather_rain-40.gif" becomes Weather_Rain, and a canonical key such as
            // sunny.gif meets its own equality test and is kept.
            if (Old) {
                if ((weather.equalsIgnoreCase("/ig/images/weather/flurries.gif")) || weather.contains("weather_snowflurries-40.gif"))
                	weather = Weather_Snow;
                else if ((weather.equalsIgnoreCase("/ig/images/weather/thunderstorm.gif")) || weather.contains("weather_thunderstorms-40.gif"))
                	weather = Weather_Thunder;
                else if ((weather.equalsIgnoreCase("/ig/images/weather/chance_of_storm.gif")) || weather.contains("weather_scatteredthunderstorms-40.gif"))
                	weather = Weather_Thunder;
                else if ((weather.equalsIgnoreCase("/ig/images/weather/mostly_sunny.gif")) || weather.contains("weather_partlycloudy-40.gif"))
                	weather = Weather_LightCloud;
                else if ((weather.equalsIgnoreCase("/ig/images/weather/partly_cloudy.gif")) || weather.contains("weather_partlycloudy-40.gif") || weather.contains("weather_overcast-40.gif") || weather.contains("weather_windy-40.gif"))
                	weather = Weather_LightCloud;
                else if ((weather.equalsIgnoreCase("/ig/images/weather/mostly_cloudy.gif")) || weather.contains("weather_mostlycloudy-40.gif"))
                	weather = Weather_MostlyCloud;
                else if ((weather.equalsIgnoreCase("/ig/images/weather/cloudy.gif")) || weather.contains("weather_cloudy-40.gif"))
                	weather = Weather_Cloudy;
                else if (weather.equalsIgnoreCase("/ig/images/weather/chance_of_snow.gif"))
                	weather = Weather_LightSnow;
                else if (weather.equalsIgnoreCase("/ig/images/weather/snow.gif") || weather.contains("weather_snow-40.gif"))
                	weather = Weather_Snow;
                else if ((weather.equalsIgnoreCase("/ig/images/weather/rain.gif")) || weather.contains("weather_rain-40.gif"))
                	weather = Weather_Rain;
                else if ((weather.equalsIgnoreCase("/ig/images/weather/chance_of_rain.gif")) || weather.contains("weather_scatteredshowers-40.gif") || weather.contains("weather_drizzle-40.gif"))
                	weather = Weather_LightRain;
                else if ((weather.equalsIgnoreCase("/ig/images/weather/icy.gif")) || weather.contains("weather_icy-40.gif") || weather.contains("weather_rainsnow-40.gif"))
                	weather = Weather_RainSnow;
                else if (weather.equalsIgnoreCase("/ig/images/weather/storm.gif"))
                	weather = Weather_Thunder;
                else if ((weather.equalsIgnoreCase("/ig/images/weather/sunny.gif")) || weather.contains("weather_sunny-40.gif"))
                	weather = Weather_Sun;
                else if ((weather.equalsIgnoreCase("/ig/images/weather/fog.gif")) || weather.contains("weather_fog-40.gif"))
                	weather = Weather_Fog;
                else if ((weather.equalsIgnoreCase("/ig/images/weather/haze.gif")) || weather.contains("weather_haze-40.gif"))
                	weather = Weather_Haze;
                else if (weather.equalsIgnoreCase("/ig/images/weather/mist.gif"))
                	weather = Weather_LightRain;
            } else {
                // E.g. "12" maps to Weather_LightRain, and "9", which has no case, falls to the
                // default, Weather_Snow.
                switch(Integer.valueOf(weather)) {
                case 1:
                    weather = Weather_Sun; break;
                case 2:
                	weather = Weather_MainSun; break;
                case 3:
                	weather = Weather_MainSun; break;
                case 4:
                	weather = Weather_LightCloud; break;
                case 5:
                	weather = Weather_Sun; break;
                case 6:
                	weather = Weather_MostlyCloud; break;
                case 7:
                	weather = Weather_Cloudy; break;
                case 8:
                	weather = Weather_Cloudy; break;
                case 11:
                	weather = Weather_Fog; break;
                case 12:
                	weather = Weather_LightRain; break;
                case 13:
                	weather = Weather_LightRain; break;
                case 14:
                	weather = Weather_LightRain; break;
                case 15:
                	weather = Weather_Thunder; break;
                case 16:
                	weather = Weather_Thunder; break;
                case 17:
                	weather = Weather_Thunder; break;
                case 18:
                	weather = Weather_Rain; break;
                case 19:
                	weather = Weather_LightSnow; break;
                case 20:
                	weather = Weather_LightSnow; break;
                case 21:
                	weather = Weather_LightSnow; break;
                case 22:
                	weather = Weather_Snow; break;
                case 23:
                	weather = Weather_Snow; break;
                case 24:
                	weather = Weather_Haze; break;
                case 25:
                	weather = Weather_Haze; break;
                case 26:
                	weather = Weather_Snow; break;
                case 29:
                	weather = Weather_RainSnow; break;
                case 30:
                	weather = Weather_Sun; break;
                case 31:
                	weather = Weather_Cloudy; break;
                case 32:
                	weather = Weather_Cloudy; break;
                case 33:
                	weather = Weather_Sun; break;
                case 34:
                	weather = Weather_MainSun; break;
                case 35:
                	weather = Weather_MainSun; break;
                case 36:
                	weather = Weather_LightCloud; break;
                case 37:
                	weather = Weather_Haze; break;
                case 38:
                	weather = Weather_MostlyCloud; break;
                case 39:
                	weather = Weather_Rain; break;
                case 40:
                	weather = Weather_Rain; break;
                case 41:
                	weather = Weather_Thunder; break;
                case 42:
                	weather = Weather_Thunder; break;
                case 43:
                	weather = Weather_LightSnow; break;
                case 44:
                	weather = Weather_Snow; 
                	break;                	
                default:
                	weather = Weather_Snow;
                    break;
                }
            }

    		// The change test ignores case, so the same condition arriving again leaves the
    		// existing clouds, drops, flakes and strike deadline untouched.
    		if (weather != null && (mWeather == null || !(mWeather.equalsIgnoreCase(weather)))) {
    			mWeather = weather;
                // Persisted so the constructor can restore this condition the next time an engine
                // is built.
                SharedPreferences.Editor editor = mPrefs.edit();
                editor.putString(SavedPref, mWeather);
                editor.commit();

    			// Clears all particle lists and resets the strike deadline; thunder sets a new
    			// deadline further down.
    			mClouds.clear();
    	    	mFlocons.clear();
    	    	mDrops.clear();
    	    	mThunderStart = 0;
    			// Clouds per condition: partly cloudy gets 3; mainly sunny and light snow get 2;
    			// mostly cloudy, snow and fog get 8 from alternating bitmaps; cloudy and every
    			// rain or storm key get 12. Other keys, such as sunny or haze, get none.
    			if (weather.equalsIgnoreCase(Weather_LightCloud)) {
    		    	for (int i=0; i<3; i++) {
    		    		Cloud cloud = new Cloud();
    		    		cloud.setBitmap(mRandom, cloud2, maxWidth);
    		    		mClouds.add(cloud);
    		    	}
    			} else if (weather.equalsIgnoreCase(Weather_MainSun) || weather.equalsIgnoreCase(Weather_LightSnow)) {
    		    	for (int i=0; i<2; i++) {
    		    		Cloud cloud = new Cloud();
    		    		cloud.setBitmap(mRandom, cloud1, maxWidth);
    		    		mClouds.add(cloud);
    		    	}
    			} else if (weather.equalsIgnoreCase(Weather_MostlyCloud) || weather.equalsIgnoreCase(Weather_Snow) || weather.equalsIgnoreCase(Weather_Fog)) {
    		    	for (int i=0; i<8; i++) {
    		    		Cloud cloud = new Cloud();
    		    		cloud.setBitmap(mRandom, i%2 == 0 ? cloud5 : cloud1, maxWidth);
    		    		mClouds.add(cloud);
    		    	}
    			} else if (weather.equalsIgnoreCase(Weather_Cloudy) || weather.equalsIgnoreCase(Weather_Rain) || weather.equalsIgnoreCase(Weather_LightRain) || weather.equalsIgnoreCase(Weather_RainSnow) || weather.equalsIgnoreCase(Weather_Thunder)) {
    		    	for (int i=0; i<12; i++) {
    		    		Cloud cloud = new Cloud();
    		    		cloud.setBitmap(mRandom, i%2 == 0 ? cloudy : cloud5, maxWidth);
    		    		mClouds.add(cloud);
    		    	}    		    	
    			}

    			// The flake count follows the grass row: half the blade count for snow and a
    			// quarter for light snow or rain-and-snow, e.g. 48 blades give 24 or 12 flakes.
    			if (weather.equalsIgnoreCase(Weather_Snow)) {
    		    	for (int i=0; i<(mBlades.size())/2; i++) {
    		    		Flocon flocon = new Flocon(mRandom, maxWidth, maxHeight);
    			    	mFlocons.add(flocon);
    		    	}
    			} else if (weather.equalsIgnoreCase(Weather_LightSnow) || weather.equalsIgnoreCase(Weather_RainSnow)) {
    		    	for (int i=0; i<(mBlades.size())/4; i++) {
    		    		Flocon flocon = new Flocon(mRandom, maxWidth, maxHeight);
    			    	mFlocons.add(flocon);
    		    	}    		    	
    			}

    			// Drops use the same half or quarter rule, cycling drop1, drop2 and drop3 by i %
    			// 3.
    			if (weather.equalsIgnoreCase(Weather_Rain) || weather.equalsIgnoreCase(Weather_RainSnow) || weather.equalsIgnoreCase(Weather_Thunder)) {
    		    	for (int i = 0; i < (mBlades.size())/2; i++) {
    		    		Drop drop = new Drop(mRandom, maxWidth, maxHeight);
    		    		drop.setBitmap(i%3 == 0 ? drop1 : i%3 == 1 ? drop2 : drop3);
    			    	mDrops.add(drop);
    		    	}
    			} else if (weather.equalsIgnoreCase(Weather_LightRain)) {
    		    	for (int i = 0; i < (mBlades.size())/4; i++) {
    		    		Drop drop = new Drop(mRandom, maxWidth, maxHeight);
    		    		drop.setBitmap(i%3 == 0 ? drop1 : i%3 == 1 ? drop2 : drop3);
    			    	mDrops.add(drop);
    		    	}    		    	
    			}
    			
    			if (weather.equalsIgnoreCase(Weather_Thunder)) {
    				// The first strike comes 2000 to 7999 ms from now on the elapsedRealtime
    				// clock, which does not move when the wall clock is changed.
    				mThunderStart = SystemClock.elapsedRealtime() + mRandom.nextInt(6000) + 2000;
    			}

    			
    		}
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);

            // By default we don't get touch events, so enable them.
            setTouchEventsEnabled(true);
        }

        /**
         * Undoes the registrations made in the constructor and drops any queued frame, so
         * broadcasts and draws no longer reach this engine.
         */
        @Override
        public void onDestroy() {
            super.onDestroy();
            
            _Receiver.unplugEvents(bwlw.this);
            mPrefs.unregisterOnSharedPreferenceChangeListener(this);
            
            mHandler.removeCallbacks(mDrawFrame);
        }
        
        @Override
        public void onVisibilityChanged(boolean visible) {
            // Becoming visible calls drawFrame directly, and drawFrame keeps rescheduling itself
            // while mVisible stays true.
            mVisible = visible;
            if (mVisible) {
                // Start drawing again
                drawFrame();
            } else {
                // Stop this from happening
                mHandler.removeCallbacks(mDrawFrame);
            }
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            // The new size invalidates gradients, blades, stars and particles, so they are rebuilt
            // before the immediate redraw.
            areaChanged();
            drawFrame();
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            // Clearing mVisible as well stops a frame already in progress from posting the next
            // one.
            mVisible = false;
            mHandler.removeCallbacks(mDrawFrame);
        }


        @Override
        public void onOffsetsChanged(float xOffset, float yOffset, float xStep,
                float yStep, int xPixels, int yPixels) {
        	mOffset = xOffset;
        	mStep = xStep;
        	// A negative xStep is treated as no paging, with offset and step both 0.
        	if (xStep < 0) {
        		mOffset = 0;
        		mStep = 0;
        	}
            // The pending frame is removed before posting, so at most one draw stays queued.
            mHandler.removeCallbacks(mDrawFrame);
            mHandler.post(mDrawFrame);
        }

        /**
         * Posted on mHandler; removeCallbacks with this same instance cancels a pending frame.
         */
        private final Runnable mDrawFrame = new Runnable() {
            public void run() {
                drawFrame();
            }
        };
        
        /*
         * Ask for a weather update when the screen is tapped, if enabled
         */
        @Override
        public void onTouchEvent(MotionEvent event) {
            // Only the finger-up action counts, so one tap sends one request; the event is still
            // passed to the base engine.
            if (event.getAction() == MotionEvent.ACTION_UP && mClickUpdate) {            	
            	Intent updateIntent = new Intent(); 
            	updateIntent.setAction(BWUpdate);
            	sendBroadcast(updateIntent);
            } 
            super.onTouchEvent(event);
        }
        
        /**
         * Milliseconds from the given time to the next local midnight; setHours(24) rolls the
         * clone into the following day. E.g. 22:30:00 gives 1.5 h, or 5,400,000 ms. The input's
         * milliseconds are left in place, so both ends share them.
         */
        long ToMidnightTime(Date from) { //midnight = 0:00
        	Date Midnight = (Date) from.clone();
        	Midnight.setMinutes(0);
        	Midnight.setSeconds(0);
        	Midnight.setHours(24);
        	return Midnight.getTime() - from.getTime();
        }
        
        /**
         * Milliseconds since the local midnight that starts the given day; e.g. 06:15:00 gives
         * 22,500,000 ms.
         */
        long FromMidnightTime(Date to) {
          	Date Midnight = (Date) to.clone();
          	Midnight.setMinutes(0);
          	Midnight.setSeconds(0);
          	Midnight.setHours(0);
          	return to.getTime() - Midnight.getTime();        	
        }
        
        /**
         * Computes today's sunrise and sunset for mLocation in the default time zone. If there is
         * no location, or either result is null, both fall back to 6:00 and 18:00 today. Runs from
         * UpdateCoordinates and on time or time-zone change broadcasts.
         */
        public void resetDate() {
            mSunrise = null;
            mSunset = null;

            if (mLocation != null) {
        		  /**
        		 *  Latitude is measured from the Equator. It can have any value from 90 degrees south (-90 degrees) to 90 degrees north (90 degrees).
        		 *  Longitude is measured from the Prime Meridian. It can have any value from 180 degrees west (-180 degrees) to 180 degrees east (180 degrees). 
        	     */
                mSunCalc = new SunriseSunsetCalculator(
                        new com.luckycatlabs.sunrisesunset.dto.Location(String.valueOf(mLocation.getLatitude()),
                                String.valueOf(mLocation.getLongitude())),
                        TimeZone.getDefault().getID());

                mSunrise = SunriseSunsetCalculator.getDateFromString(mSunCalc.getOfficialSunriseForDate(Calendar.getInstance()));
                mSunset = SunriseSunsetCalculator.getDateFromString(mSunCalc.getOfficialSunsetForDate(Calendar.getInstance()));
            } 
            // Both times are replaced even when only one is missing, so the pair always comes from
            // the same source.
            if (mSunrise == null || mSunset == null) {
            	//fall back for no coordinate sunset/sunrise times 
            	Date Now = new Date();
            	
            	mSunrise = (Date) Now.clone();
            	mSunrise.setHours(6);
            	mSunrise.setMinutes(0);
            	mSunrise.setSeconds(0);
            	
            	mSunset = (Date) Now.clone();
            	mSunset.setHours(18);
            	mSunset.setMinutes(0);
            	mSunset.setSeconds(0);
            }
            Log.d(TAG, "resetDate() mSunrise = "+mSunrise.toString()+" mSunset = "+mSunset.toString());
        }
        
    	private void drawStars(Canvas c) {
    		for (Iterator i = mStars.iterator(); i.hasNext();) {
    			((SkyStar) i.next()).draw(c);
    		}
    	}    	
    	
        /**
         * Fog, haze and mist draw stretched bands from the bottom edge upward. Each band spans the
         * width plus 20 px on either side and is as tall as the bitmap scaled by maxWidth / bitmap
         * width; a 400×100 bitmap on a 480 px screen is 120 px tall. Each next band starts half a
         * scaled height higher.
         */
        private void drawFog(Canvas c) {
    		if (mWeather != null) {
    			if (mWeather.equalsIgnoreCase(Weather_Fog)) {
    				Rect mFog = new Rect();
    				mFog.left = -20;
    				mFog.right = maxWidth+20;

    		        mFog.bottom = maxHeight;
    		        // Multiplying before dividing keeps the integer scale precise.
    		        mFog.top = maxHeight-haze.getHeight()*maxWidth/haze.getWidth();
    		        c.drawBitmap(haze, null, mFog, null);
    		        
    		        // The fog layer starts half its own scaled height above the haze band and is
    		        // drawn 1.2 times that height.
    		        mFog.top -= fog.getHeight()*maxWidth/(fog.getWidth()*2);
    		        mFog.bottom = (int) (mFog.top + (double) fog.getHeight()*maxWidth*1.2/fog.getWidth());    		        
    		        c.drawBitmap(fog, null, mFog, null);
    			} else if (mWeather.equalsIgnoreCase(Weather_Haze)) {
    				Rect mFog = new Rect();
    				mFog.left = -20;
    				mFog.right = maxWidth+20;

    		        mFog.bottom = maxHeight;
    		        mFog.top = maxHeight-haze.getHeight()*maxWidth/haze.getWidth();
    		        c.drawBitmap(haze, null, mFog, null);
    		        mFog.top -= haze.getHeight()*maxWidth/(haze.getWidth()*2);
    		        mFog.bottom = mFog.top + haze.getHeight()*maxWidth/haze.getWidth();
    		        c.drawBitmap(haze, null, mFog, null);
    			} else if (mWeather.equalsIgnoreCase(Weather_Brume)) {
    				Rect mFog = new Rect();
    				mFog.left = -20;
    				mFog.right = maxWidth+20;

    		        mFog.bottom = maxHeight;
    		        mFog.top = maxHeight-haze.getHeight()*maxWidth/haze.getWidth();
    		        c.drawBitmap(haze, null, mFog, null);
    		        mFog.top -= haze.getHeight()*maxWidth/(haze.getWidth()*2);
    		        mFog.bottom = mFog.top + haze.getHeight()*maxWidth/haze.getWidth();
    		        c.drawBitmap(haze, null, mFog, null); 
    		        mFog.top -= haze.getHeight()*maxWidth/(haze.getWidth()*2);
    		        mFog.bottom = mFog.top + haze.getHeight()*maxWidth/haze.getWidth();
    		        c.drawBitmap(haze, null, mFog, null);  
    			}
    		}
        }
        
    	private void drawClouds(Canvas c, double Luminosity, long Clock) {
    		for (Iterator i = mClouds.iterator(); i.hasNext();) {
    			((Cloud) i.next()).draw(c, maxWidth, Luminosity, Clock);
    		}   		
    	}
    	
    	/**
    	 * Front false draws the layer behind the grass and true the layer in front; drawFrame
    	 * calls each list once for each side.
    	 */
    	private void drawDrops(Canvas c, double Luminosity, boolean Front, long Clock) {
    		for (Iterator i = mDrops.iterator(); i.hasNext();) {
    			((Drop) i.next()).draw(c, maxWidth, maxHeight, Luminosity, Front, Clock);
    		}    		
    	}
    	
    	private void drawFlocons(Canvas c, double Luminosity, boolean Front, long Clock) {
    		for (Iterator i = mFlocons.iterator(); i.hasNext();) {
    			((Flocon) i.next()).draw(c, maxWidth, maxHeight, Luminosity, Front, Clock);
    		}    		    		
    	}
    	
    	/**
    	 * Maps the time of day to a signed fraction: from 0 at sunrise up to 1 at sunset, then
    	 * from 0 down to -1 at the next sunrise. Night length is the time from sunset to midnight
    	 * plus midnight to sunrise. E.g. with sunrise 6:00 and sunset 18:00, noon gives 0.5, 21:00
    	 * gives -3/12 = -0.25 and 3:00 gives -(6+3)/12 = -0.75. With animation off only the sign
    	 * is kept, giving ±0.5, which parks the sun or moon at the top.
    	 */
    	private double GetDayTime(boolean WithLog) {
            // sunset / sunrise
            double DayTime = 0;
            Date Now = new Date();
            // Before sunrise the night so far is the time from sunset to midnight plus the time
            // since midnight.
            if (Now.before(mSunrise)) {
            	DayTime = -(double) (ToMidnightTime(mSunset)+FromMidnightTime(Now))
            	/(ToMidnightTime(mSunset)+FromMidnightTime(mSunrise));
            } else if (Now.after(mSunset)) {
            	DayTime = -(double) (Now.getTime()-mSunset.getTime())/
            	(ToMidnightTime(mSunset)+FromMidnightTime(mSunrise));
            } else {
            	DayTime = (double) (Now.getTime()-mSunrise.getTime())/
            	(mSunset.getTime()-mSunrise.getTime());
       		}
            if (WithLog) Log.d(TAG, "DayTime = "+DayTime+" / Now="+Now.toString()+" / sunset= "+mSunset.toString()+" / sunrise= "+mSunrise.toString());
            if (!mAnimate) return (0.5*Math.signum(DayTime));
            return DayTime;
    	}
		
        /*
         * Draw one frame of the wallpaper
         */
        void drawFrame() {
            // Paints back to front: sky, stars at night, sun or moon, lightning, clouds, rear
            // drops and flakes, grass, front drops and flakes, fog and finally the white flash.
            // Then, while visible, it nudges some blades and queues the next frame.
            final SurfaceHolder holder = getSurfaceHolder();
            
            // Start of the whole frame, used at the end to subtract the drawing time from the
            // delay.
            long StartTime = SystemClock.elapsedRealtime();
            Canvas c = null;
            try {
                c = holder.lockCanvas();
                // lockCanvas can return null, for instance while the surface is not ready; the
                // frame is then skipped but still rescheduled below.
                if (c != null) {
                	double DayTime = GetDayTime(false);
                	boolean Darker = false;
                	
                	long Clock = SystemClock.elapsedRealtime(); // clock in ms

                	// Overcast keys switch the day sky to the rain gradient and hide the sun, and
                	// they hide the moon at night too.
                	if (mWeather != null && (mWeather.equalsIgnoreCase(Weather_Cloudy) || mWeather.equalsIgnoreCase(Weather_Snow) || mWeather.equalsIgnoreCase(Weather_Rain) || mWeather.equalsIgnoreCase(Weather_RainSnow) || mWeather.equalsIgnoreCase(Weather_Thunder) || mWeather.equalsIgnoreCase(Weather_Fog)))
                    		Darker = true;
                	
                	if (DayTime >= 0) {
                		if (Darker)
                			mPaint.setShader(mShaderRain);
                		else 
                			mPaint.setShader(mShaderDay);
	                    c.drawRect(0, 0, maxWidth, maxHeight, mPaint);
                	} else {
                		mPaint.setShader(mShaderNight);
                		c.drawRect(0, 0, maxWidth, maxHeight, mPaint);
                		drawStars(c);
                	}
                	
                	if (!Darker) {
                		if (DayTime < 0)
                			drawMoon(c, -DayTime, mLatitudeSign);
                		else                		
                			drawSun(c, DayTime, mLatitudeSign);
                	}
                	
                	// setup variables used during drawing the blades
                	int OffsetPos = 0;
                	// Turns the scroll position into a pixel shift for the grass. E.g. with
                	// maxWidth 480, step 0.25 and offset 0.375: 480 × 1.5 = 720, 720 % 480 = 240,
                	// so the shift is 480 - 240 = 240. An offset exactly on a page gives 0. With
                	// step and offset both 0 the modulo is NaN, the test fails, (int) NaN is 0 and
                	// the shift is maxWidth.
                	if (mOffset%(mStep*1.0) == 0) OffsetPos = 0;
                	else 
                		OffsetPos = maxWidth-((int)(maxWidth * mOffset/(mStep*1.0)))%maxWidth;
                    
            		float ThunderAlpha = 0;
                    // A strike starts once the deadline has passed and none is running, using one
                    // of three bitmaps chosen at random.
                    if (mThunderStart != 0 && !mThunder.isActive() && SystemClock.elapsedRealtime() > mThunderStart) {
                    	switch(mRandom.nextInt(3)) {
                    	case 0: mThunder.setBitmap(thunder1, true); break;
                    	case 1: mThunder.setBitmap(thunder2, true); break;
                    	case 2: mThunder.setBitmap(thunder3, false); break;
                    	}
                    	mThunder.start();
                    }
                    
                    if (mThunder.isActive()) {
                    	ThunderAlpha = mThunder.draw(c, maxWidth, maxHeight, DayTime, Clock);
                    	// Once a strike has just ended, the next is scheduled 2 to 8 s later, so
                    	// strikes keep repeating while the deadline is non-zero.
                    	if (!mThunder.isActive())
                        	mThunderStart = SystemClock.elapsedRealtime() + mRandom.nextInt(6000) + 2000;
                    }
                	
                    // draw our clouds
                    drawClouds(c, DayTime, Clock);
                    drawDrops(c, DayTime, false, Clock);
                    drawFlocons(c, DayTime, false, Clock);
                    
                    if (!mDisableGrass) {
                    	// The layer covers the bottom 40% of the screen; translate then moves the
                    	// origin to the bottom edge for the blades, and restore undoes both.
                    	RectF bounds = new RectF(0, (float) (maxHeight*0.6), maxWidth, maxHeight);
                    	c.saveLayer(bounds, mPaint, Canvas.HAS_ALPHA_LAYER_SAVE_FLAG);

                    	c.translate(0, maxHeight);

                    	for (Iterator i = mBlades.iterator(); i.hasNext();) {
                    		((GrassBlade) i.next()).draw(c, OffsetPos, maxWidth, DayTime, Darker, Clock);
                    	}
                    	c.restore();
                    }
                    
                    drawDrops(c, DayTime, true, Clock);
                    drawFlocons(c, DayTime, true, Clock);
                    
                    drawFog(c);  
                    
                    if (ThunderAlpha != 0) {
                        // white flash with the thunder's alpha
                        int Color = 0x00FFFFFF;
                    	// Alpha goes in the top byte. ThunderAlpha 0.5 gives (int) 127.5 = 127, so
                    	// the colour is 0x7FFFFFFF. 1.0 gives 0xFFFFFFFF, which is negative as an
                    	// int but still a valid colour.
                    	Color += (int) (0xFF*ThunderAlpha)<< 24;                                		
                    	c.drawColor(Color);
                    }
                }
            } finally {
                // do this in a finally so that if an exception is thrown
                // during the above, we don't leave the Surface in an
                // inconsistent state
                if (c != null) {
                    holder.unlockCanvasAndPost(c);
                }
            }
            // Reschedule the next redraw
            mHandler.removeCallbacks(mDrawFrame);
            if (mVisible) {
            	// give some blades a chance to be pushed
            	if (!mDisableGrass) {
            		for (Iterator i = mBlades.iterator(); i.hasNext();) {
            			GrassBlade j = ((GrassBlade) i.next());
            			// Each resting blade has a 2% chance per frame of a push in the range [-1,
            			// 1).
            			if (!j.isMoving() && Math.random()<0.02) j.push(Math.random()*2-1);
            		}
            	}
            	
            	// low CPU mode redraws every 100 ms, otherwise aim for maxFrameDuration per frame
            	if (mLowCPU) {
            		mHandler.postDelayed(mDrawFrame, 100);
            	} else {
            		// E.g. a 66 ms target and a 20 ms frame give a 46 ms wait; a frame longer than
            		// the target posts the next one at once.
            		long Duration = SystemClock.elapsedRealtime() - StartTime;
            		if (Duration > maxFrameDuration)
            			mHandler.post(mDrawFrame);
            		else
            			mHandler.postDelayed(mDrawFrame, maxFrameDuration-Duration);
            	}
            }
        }

    	/**
    	 * Places the sun or moon on an arc. With sign +1, position 0 centres the bitmap on the
    	 * left edge, 0.5 puts it mid-screen and 1 on the right edge; sign -1 mirrors this. The
    	 * height factor is sin(π·d) with d = 0.5 + asin(2p - 1)/π, which equals sqrt(1 - (2p -
    	 * 1)²), a semicircle; p = 0.25 gives 0.866. At p = 0.5 the bitmap top is 60 px from the
    	 * top of the screen.
    	 */
    	private void drawAstre(Canvas c, double position, Bitmap astre, boolean shake, double sign) {
    		Matrix sunMatrix = new Matrix();
    		
    		
    		// The wobble angle moves on every call, for the sun and the moon alike, but only the
    		// sun applies it, as at most 1.1 degrees.
    		if (mSunAngle > 10 && !mReverseSun)
    			mReverseSun = true;
    		else if (mSunAngle < 1 && mReverseSun)
    			mReverseSun = false;
    		
    		if (!mReverseSun)
    			mSunAngle+=1;
    		else
    			mSunAngle-=1;
    		
            c.save();          
            float x = -astre.getWidth()/2+maxWidth/2 + (int) ((maxWidth/2) * (- sign * Math.cos(Math.PI * position)));
            double d = 0;
            if (position >= 0)
            	d = 0.5+Math.asin(2*position-1)/Math.PI;
            else
            	d = 0.5+Math.asin(-position*2-1)/Math.PI;
            float y = maxHeight-astre.getHeight()/2 + 30 - (int) ((maxHeight-astre.getHeight()/2-30) * Math.sin(Math.PI * d));
    		c.translate(x, y);
    		if (shake) {
    			// Each frame shrinks each axis by 0, 0.1 or 0.2 percent at random and rotates the
    			// bitmap about its centre.
    			sunMatrix.postScale(1-mRandom.nextInt(3)/1000f, 1-mRandom.nextInt(3)/1000f);
    			sunMatrix.postRotate(mSunAngle/10, astre.getWidth()/2, astre.getHeight()/2);
    		} 
    		c.drawBitmap(astre, sunMatrix, null);
            c.restore();     		
    	}
    	
    	private void drawSun(Canvas c, double position, double sign) {
    		drawAstre(c, position, sun, true, sign);
    	}
    	
    	private void drawMoon(Canvas c, double position, double sign) {
    		drawAstre(c, position, moon, false, sign);
    	}
    	
    	/**
    	 * Loads every setting at once; e.g. the default fps string "15" gives 1000 / 15 = 66 ms
    	 * per frame.
    	 */
    	private void UpdateFromPrefs() {
    		mAnimate = mPrefs.getBoolean(getString(R.string.animate_sun), true);
    		mClickUpdate = mPrefs.getBoolean(getString(R.string.click_update), false);
    		mDisableGrass = mPrefs.getBoolean(getString(R.string.disable_grass), false);
    		mLowCPU = !mPrefs.getBoolean(getString(R.string.cpu_hog), true);
    		
    		int fps = Integer.valueOf(mPrefs.getString(getString(R.string.target_fps), "15"));
    		
    		maxFrameDuration = 1000 / fps;
    	}

		/**
		 * Updates only the field for the changed key, comparing it with the resource key names
		 * ignoring case; a null key changes nothing. The fps value is read through mPrefs, the
		 * same file this listener is registered on.
		 */
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
	        if (key != null) {
	        	if (key.equalsIgnoreCase(getString(R.string.animate_sun)))
	        		mAnimate = sharedPreferences.getBoolean(key, true);
	        	else if (key.equalsIgnoreCase(getString(R.string.click_update)))
	        		mClickUpdate = sharedPreferences.getBoolean(key, false);
	        	else if (key.equalsIgnoreCase(getString(R.string.disable_grass)))
	        		mDisableGrass = sharedPreferences.getBoolean(key, false);
	        	else if (key.equalsIgnoreCase(getString(R.string.cpu_hog)))
	        		mLowCPU = !sharedPreferences.getBoolean(key, true);
	        	else if (key.equalsIgnoreCase(getString(R.string.target_fps))) {
	        		int fps = Integer.valueOf(mPrefs.getString(getString(R.string.target_fps), "15"));
	        		
	        		maxFrameDuration = 1000 / fps;
	        	}
	        }
		}
    	
    	// Listens for time changes, clock alarms and weather updates
    	private class DayChanged extends BroadcastReceiver {
    		
    		/**
    		 * Listens for two system time actions plus the four actions the engine defines.
    		 */
    		private IntentFilter GetFilter() {
    			IntentFilter filter = new IntentFilter();
    			filter.addAction(Intent.ACTION_TIME_CHANGED);
    			filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
    			filter.addAction(ClockUpdate1);
    			filter.addAction(ClockUpdate2);
    			filter.addAction(WeatherUpdate);    	
    			filter.addAction(AccuWeatherUpdate);
    			return filter;
    		}
    		/**
    		 * Registers _Receiver, which is this same object, with the filter above; onDestroy
    		 * undoes it through unplugEvents.
    		 */
    		public void plugEvents(ContextWrapper context) {
    			IntentFilter filter = GetFilter();
    	        context.registerReceiver(_Receiver, filter);
    		}

    		/**
    		 * Dispatches by action, ignoring case. Both alarms refresh the location and sun times.
    		 * The string and numeric weather actions pass the "condition" extra to updateWeather
    		 * in the matching mode. Anything else, a time or time-zone change, recomputes only the
    		 * sun times. A null condition is ignored.
    		 */
    		@Override
    		public void onReceive(Context context, Intent intent) {
    			Log.d(TAG, "broadcast received = "+intent.getAction());
    			if (intent.getAction().equalsIgnoreCase(ClockUpdate1) || intent.getAction().equalsIgnoreCase(ClockUpdate2))
    				UpdateCoordinates();
    			else if (intent.getAction().equalsIgnoreCase(WeatherUpdate)) {
    				String condition = intent.getStringExtra("condition");
    				Log.d(TAG, "weather = "+condition);
    				if (condition != null)
    					updateWeather(condition, true);  
    			} else if (intent.getAction().equalsIgnoreCase(AccuWeatherUpdate)) {
    				String condition = intent.getStringExtra("condition");
    				Log.d(TAG, "weather = "+condition);
    				if (condition != null) {
    					try {
    						updateWeather(condition, false);
    					} catch (NumberFormatException e) {
    						Log.d(TAG, "unknown weather condition "+condition);
    					}
    				}
    			} else
    				resetDate();
    		}
    		
    		public void unplugEvents(ContextWrapper context) {
                context.unregisterReceiver(_Receiver);
    		}
    	}
    }
}
