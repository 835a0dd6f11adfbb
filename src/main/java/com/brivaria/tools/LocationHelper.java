package com.brivaria.tools;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Singleton that requests a location from the GPS and network providers.
 */
public class LocationHelper {
	
	private static final String ID_GPS = "gps";
	private static final String ID_NET = "network";
	private static final String ID_NONE = "none";
	
	public abstract static class LocationResult {
		public abstract void gotLocation(Location location, String source);
	}

	private LocationManager mLocationManager;
	/**
	 * Created eagerly; all callers share this listener and timer state, so a new getLocation call
	 * replaces the previous caller's result.
	 */
	private static LocationHelper instance = new LocationHelper();
	/**
	 * Milliseconds to wait for a live fix before falling back to the last known locations.
	 */
	private static final int LOCATION_TIMEOUT = 10000;
	/**
	 * Timer with the given time out to finish the location update
	 */
	private Timer mTimer;
	private LocationResult mLocationResult;
	/**
	 * Indicates that the GPS module is enabled for this APK
	 */
	private boolean gps_enabled = false;
	private boolean network_enabled = false;

	/**
	 * The first fix from either provider cancels the timeout and removes both listeners, so the
	 * result is delivered once per request.
	 */
	LocationListener locationListenerGps = new LocationListener() {
		public void onLocationChanged(Location location) {
			mTimer.cancel();
			mLocationResult.gotLocation(location, ID_GPS);
			mLocationManager.removeUpdates(this);
			mLocationManager.removeUpdates(locationListenerNetwork);
		}

		public void onProviderDisabled(String provider) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {		
		}
	};

	LocationListener locationListenerNetwork = new LocationListener() {
		public void onLocationChanged(Location location) {
			mTimer.cancel();
			mLocationResult.gotLocation(location, ID_NET);
			mLocationManager.removeUpdates(this);
			mLocationManager.removeUpdates(locationListenerGps);
		}

		public void onProviderDisabled(String provider) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	/**
	 * Private constructor
	 */
	private LocationHelper() {

	}

	/**
	 * @return the single object instance
	 */
	public static LocationHelper getInstance() {
		return instance;
	}

	@SuppressWarnings("unused")
	private boolean forceError(final LocationResult result){
		// Handler() binds to the calling thread's Looper, so it must be called on a thread that
		// has one.
		Handler hand = new Handler();
		hand.postDelayed(new Runnable() {

			public void run() {
				result.gotLocation(null, ID_NONE);

			}
		}, 5000);
		return true;
	}
	/**
	 * Provides coordinate data to the client class
	 * 
	 * @param context
	 *            for requesting the system location services
	 * @param result
	 *            LocationResult that receives the location
	 * @param gps_open
	 *            whether the GPS is required to be enabled
	 * @return true: the location request has been started
	 * @throws LocationNotEnabledException
	 *             if neither the GPS nor the network provider is enabled
	 * @throws GPSNotEnabledException
	 *             if the GPS is required but not enabled
	 */
	public boolean getLocation(Context context, LocationResult result,
			boolean gps_open) throws GPSNotEnabledException,
			LocationNotEnabledException {
		mLocationResult = result;
		if (mLocationManager == null)
			mLocationManager = (LocationManager) context
					.getSystemService(Context.LOCATION_SERVICE);
		
		// If the provider check throws, it counts as disabled; it is an error only when the GPS is
		// required.
		try {
			// exceptions will be thrown if provider is not permitted.
			gps_enabled = mLocationManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception ex) {
			gps_enabled = false;
			if(gps_open)
				throw new GPSNotEnabledException();
		}
		
		if(gps_open && !gps_enabled)
			throw new GPSNotEnabledException();
		
		try {
			network_enabled = mLocationManager
					.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch (Exception ex) {
			network_enabled = false;
		}		

		if (!gps_enabled && !network_enabled) {
			throw new LocationNotEnabledException();
		}

		if (gps_enabled)
			mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListenerGps);
		if (network_enabled)
			mLocationManager.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER, 0, 0,
					locationListenerNetwork);
		// The timeout runs on the Timer's own thread, so the fallback callback does not arrive on
		// the caller's thread.
		if (mTimer != null)
			mTimer.cancel();
		mTimer = new Timer();
		mTimer.schedule(new GetLastLocation(), LOCATION_TIMEOUT);
		return true;
	}

	/**
	 * Stops the location service
	 */
	public void stopLocating() {
		// Safe to call before any getLocation, since both fields are checked for null.
		if (mLocationManager != null) {
			mLocationManager.removeUpdates(locationListenerGps);
			mLocationManager.removeUpdates(locationListenerNetwork);			
		}
		if(mTimer != null)
			mTimer.cancel();
	}

	/**
	 * Auxiliary class for the timer
	 */
	class GetLastLocation extends TimerTask {
		/**
		 * Reports the newest last known fix, or null with ID_NONE when neither provider has one.
		 */
		@Override
		public void run() {
			 mTimer.cancel();
			 mLocationManager.removeUpdates(locationListenerGps);
			 mLocationManager.removeUpdates(locationListenerNetwork);

			 Location net_loc=null, gps_loc=null;
			 if(gps_enabled)
				 gps_loc=mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			 if(network_enabled)
				 net_loc=mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

			 //if there are both values use the latest one
			 if(gps_loc!=null && net_loc!=null){
				 // On a tie the network location is chosen.
				 if(gps_loc.getTime()>net_loc.getTime())
					 mLocationResult.gotLocation(gps_loc, ID_GPS);
				 else
					 mLocationResult.gotLocation(net_loc, ID_NET);
				 return;
			 }

			 if(gps_loc!=null){
				 mLocationResult.gotLocation(gps_loc, ID_GPS);
				 return;
			 }
			 if(net_loc!=null){
				 mLocationResult.gotLocation(net_loc, ID_NET);
				 return;
			 }
			   mLocationResult.gotLocation(null, ID_NONE);
		}
	}
	
	/**
	 * Exception thrown when the GPS is not turned on
	 */
	public class GPSNotEnabledException extends Exception {
		private static final long serialVersionUID = 1L;
	}

	public class LocationNotEnabledException extends Exception {
		private static final long serialVersionUID = 1L;
	}
}
