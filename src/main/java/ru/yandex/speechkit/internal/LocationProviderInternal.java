/*
 * Holds one process-wide location provider in static state. A non-null provider passed to
 * setLocationProvider replaces the current one, and null installs a provider that reports no
 * location. getLocationProvider builds a default from the given Context only when nothing was set
 * before.
 */
package ru.yandex.speechkit.internal;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import ru.yandex.speechkit.LocationProvider;

public class LocationProviderInternal {

	private static LocationProvider provider = null;

	/**
	 * Passing null stores a provider rather than null, so getLocationProvider never creates the
	 * default after this call.
	 */
	public static void setLocationProvider(LocationProvider provider) {
		if (provider == null) {
			LocationProviderInternal.provider = new NullLocationProvider();
		} else {
			LocationProviderInternal.provider = provider;
		}	
	}

	public static LocationProvider getLocationProvider(Context context) {
		if (LocationProviderInternal.provider == null) {
			LocationProviderInternal.provider = new DefaultLocationProvider(context);
		}
		return LocationProviderInternal.provider;
	}

	private static class NullLocationProvider implements LocationProvider {
		public Location getLocation() {
			return null;
		}
	}

	private static class DefaultLocationProvider implements LocationProvider {
		private Context context;

		public DefaultLocationProvider(Context context) {
			this.context = context;
		}

		/**
		 * Uses the network provider's last known fix. When there is none, it returns an empty
		 * Location tagged with the passive provider instead of null.
		 */
		public Location getLocation() {
			LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			
			Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			
			if  (location == null) {
				location = new Location(LocationManager.PASSIVE_PROVIDER);
			}
			
			return location;
		}
	}
}
