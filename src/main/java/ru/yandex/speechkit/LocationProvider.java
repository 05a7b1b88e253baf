package ru.yandex.speechkit;

import android.location.Location;

/**
 * Gives the engine the location it puts into its requests; null when there is none.
 */
public interface LocationProvider {
    Location getLocation();
}
