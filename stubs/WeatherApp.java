/*
 * Stand-in for the weather app that the wallpaper asks for updates. It answers the wallpaper's
 * ACTION_UPDATEWEATHER with an old-style condition (an icon path or file name) or a numeric code,
 * whichever it was given; given neither, it answers nothing.
 */
package com.bridatra.beautifullive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class WeatherApp extends BroadcastReceiver {
    public static final String ACTION_UPDATEWEATHER = "com.bridatra.beautifulwidgets.ACTION_UPDATEWEATHER";
    private static final String WEATHER_UPDATE = "com.bridatra.beautifullive.bwlw.WeatherEngine.WEATHER_UDPATE";

    private final String mCondition;
    private final String mCode;

    public WeatherApp(String condition, String code) {
        mCondition = condition;
        mCode = code;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (mCondition != null)
            context.sendBroadcast(new Intent(WEATHER_UPDATE).putExtra("condition", mCondition));
        else if (mCode != null)
            context.sendBroadcast(new Intent(WEATHER_UPDATE + "2").putExtra("condition", mCode));
    }
}
