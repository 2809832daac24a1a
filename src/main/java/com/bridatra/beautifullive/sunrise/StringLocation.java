package com.bridatra.beautifullive.sunrise;

import com.luckycatlabs.sunrisesunset.dto.Location;

/**
 * A place given by its latitude and longitude in degrees, as text.
 */
public class StringLocation extends Location {
    public StringLocation(String latitude, String longitude) {
        super(latitude, longitude);
    }
}
