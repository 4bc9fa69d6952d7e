/*
 * Keeps a best-so-far location fix and registers listeners for network and GPS updates. Callers
 * start listening with their own LocationListener, pass each received Location to
 * updateCurrentLocation, and read the kept fix with getLastKnownLocation; isBetterLocation decides
 * whether a reading replaces it. One shared instance sits in a static field, and getInstance
 * returns null until setInstance runs.
 */
package ru.tornevio.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

public class LocationUtil {

	public static final String LOCATION_PROVIDER_IS_AVALIABLE = "com.cannonball.action.LOCATION_PROVIDER_IS_AVALIABLE";

	private static final int TWO_MINUTES = 1000 * 60 * 2;
	public static final int RADIUS = 1;

	/**
	 * Updates come at most every 300000 ms (five minutes) and only after at least 150 metres of
	 * movement.
	 */
	private static final int MIN_TIME = 300000;
	private static final int MIN_DISTANCE = 150;

	private Location currentLocation;
	private LocationManager locationManager;
	private static LocationUtil instance;

	public LocationUtil(final Context context) {
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public static void setInstance(final LocationUtil instanse) {
		instance = instanse;
	}

	public static LocationUtil getInstance() {
		return instance;
	}

	public Location getLastKnownLocation() {
		return currentLocation;
	}

	/**
	 * One listener receives both providers' fixes, and stopListening detaches it from both in one
	 * call.
	 */
	public void startListening(LocationListener listener) {
		if (locationManager != null) {
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME, MIN_DISTANCE, listener);
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME, MIN_DISTANCE, listener);
		}
	}

	public void stopListening(LocationListener listener) {
		if (locationManager != null) {
			locationManager.removeUpdates(listener);
		}
	}

	public void updateCurrentLocation(final Location location) {
		if (location != null && isBetterLocation(location, currentLocation)) {
			currentLocation = location;
		}
	}

	/** Determines whether one Location reading is better than the current Location fix
	 * @param location The new Location that you want to evaluate
	 * @param currentBestLocation The current Location fix, to which you want to compare the new one
	 */
	public static boolean isBetterLocation(Location location, Location currentBestLocation) {
		boolean isBetterLocation = false;
		if (currentBestLocation == null) {
			isBetterLocation = true;
		} else {

			// E.g. a fix 180000 ms newer exceeds the 120000 ms gap and wins regardless of
			// accuracy; one that old but older loses outright.
			final long timeDelta = location.getTime() - currentBestLocation.getTime();
			final boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
			final boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
			final boolean isNewer = timeDelta > 0;

			if (isSignificantlyNewer) {
				isBetterLocation = true;

			} else if (isSignificantlyOlder) {
				isBetterLocation = false;
			} else {
				// Accuracy is a radius in metres, so smaller is better; the int cast truncates, so
				// a difference under one metre counts as equal.
				final int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
				final boolean isLessAccurate = accuracyDelta > 0;
				final boolean isMoreAccurate = accuracyDelta < 0;
				// Within two minutes, newer and up to 200 m worse wins only from the same
				// provider: 150 m worse from network over network is taken, from GPS over network
				// it is not.
				final boolean isSignificantlyLessAccurate = accuracyDelta > 200;

				final boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

				if (isMoreAccurate) {
					isBetterLocation = true;

				} else if (isNewer && !isLessAccurate) {
					isBetterLocation = true;
				} else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
					isBetterLocation = true;
				}
			}
		}
		return isBetterLocation;
	}

	/** Checks whether two providers are the same
	 */
	public static boolean isSameProvider(String provider1, String provider2) {
		// Null-safe equality: two null providers match.
		if (provider1 == null) {
			return provider2 == null;
		}
		return provider1.equals(provider2);
	}

}
