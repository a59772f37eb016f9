/*
 * Tracks the device location with the Android LocationManager and turns each fix into a cached
 * address that is handed to waiting callbacks. init must run first to set the context and manager.
 * start calls stop to drop any earlier registration, then getBestLocation registers listeners.
 * Each location update is reverse-geocoded, its first result becomes address, and every callback
 * in the list is notified. requestAddress either queues a callback until that happens or posts the
 * cached address at once, and stop discards the cache and unregisters the listeners.
 */
package com.minelix.ams501.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.minelix.dms500phone.upnp.utils.StringUtils;
import com.minelix.ams501.util.AppLog;
import com.minelix.library.util.ValueRunnable;

public class LocationHelper {
	private static final String TAG = "LocationManager";

	public Context context;
	/**
	 * Created at construction, so posted callbacks run on the looper of the thread that builds the
	 * helper.
	 */
	public Handler handler = new Handler();
	public LocationManager locationManager;
	// false while start() restarts, so stop() does not log
	public boolean idle = true;
	public boolean gpsStatusRegistered = false;
	public boolean locationUpdatesRequested = false;
	
	public AddressInfo address;
	public List<AddressCallback> callbacks = new ArrayList<AddressCallback>();
	
	public static class AddressInfo {
		public String adminArea;
		public String locality;
		public String suffix;
		public String fullAddress;
		
		/**
		 * With fullAddress set, that text is returned as is. Otherwise the set parts are joined
		 * with no separator in the order adminArea, locality, suffix, so "A" and "B" with no
		 * suffix give "AB".
		 */
		public String getAddressText() {
			if (StringUtils.isEqual(fullAddress, null)) {
				String addr = "";
				if (adminArea != null) {
					addr += adminArea;
				}
				if (locality != null) {
					addr += locality;
				}
				
				if (suffix != null) {
					addr += suffix;
				}
				
				return addr;
			} else {
				return fullAddress;
			}
		}
	}
	
	public static interface AddressCallback {
		void onAddressFound(AddressInfo address);
	}
	
	public void clearCallbacks() {
		callbacks.clear();
	}

	public LocationListener locationListener = new LocationListener() {
		
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
		
		@Override
		public void onProviderEnabled(String provider) {
		}
		
		@Override
		public void onProviderDisabled(String provider) {
		}
		
		// Only this method acts; the other listener methods are empty.
		@Override
		public void onLocationChanged(Location location) {
			AppLog.d("location", location.toString() + "....");
			AppLog.d("location", location.toString());
			// Null when geocoding failed, so the fix is skipped and no callback fires.
			List<Address> addresses = geocode(location);
			if (addresses != null) {
				for (Address address : addresses) {
					AppLog.i(TAG, address.toString());
					Bundle bundle = address.getExtras();
					if (bundle != null) {
						for (String key : bundle.keySet()) {
							AppLog.v(TAG, "Key=" + key + ", content=" + bundle.get(key));
						}
					}
				}
				
				// Only the first result is kept. getMaxAddressLineIndex is -1 when the address has
				// no lines, and fullAddress then stays null.
				if (addresses.size() > 0) {
					Address info = addresses.get(0);
					address = new AddressInfo();
					address.adminArea = info.getAdminArea();
					address.locality = info.getLocality();
					if (info.getMaxAddressLineIndex() >= 0) {
						address.fullAddress = info.getAddressLine(0).toString();
						AppLog.v(TAG, "full addr = " + address.fullAddress);
					}
					
					// Callbacks are not removed after notification, so each later fix reports to
					// them again until clearCallbacks runs.
					for (LocationHelper.AddressCallback callback : callbacks) {
						if (callback != null) {
							callback.onAddressFound(address);
						}
					}
				}
			}
		}
	};
	
	public GpsStatus.Listener gpsStatusListener = new GpsStatus.Listener() {

		@Override
		public void onGpsStatusChanged(int event) {
			AppLog.i(TAG, "onGpsStatusChanged=" + event);
		}
	};
	
	/**
	 * Asks for at most one result. Any exception, such as a missing geocoder service, is printed
	 * and null is returned.
	 */
	public final List<Address> geocode(Location location) {
		List<Address> addresses = null;
		if (location != null) {
			try {
				Geocoder geoCoder = new Geocoder(context, Locale.getDefault());
				addresses = geoCoder.getFromLocation(location.getLatitude(), location
				        .getLongitude(), 1);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return addresses;
	}
	
	public void init(Context ctx) {
		context = ctx;
		locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
	}
	
	@SuppressLint("MissingPermission")
    public Location getBestLocation() {
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		criteria.setCostAllowed(true);
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		// The status listener is only added below API 24, but the flag is set on every version so
		// stop still sees it as registered.
		if (!gpsStatusRegistered) {
			if (Build.VERSION.SDK_INT < 24) {
				locationManager.addGpsStatusListener(gpsStatusListener);
			}
			gpsStatusRegistered = true;
		}
		
		Location networkLocation = null;
		if (isNetworkEnabled()) {
			// One flag covers both providers. When the network provider is enabled, GPS updates
			// are never requested, and GPS only adds its last known fix.
			if (!locationUpdatesRequested) {
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 2000, 5, locationListener);
				locationUpdatesRequested = true;
			}
			networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		Location gpsLocation = null;
		if (isGpsEnabled()) {
			if (!locationUpdatesRequested) {
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 5, locationListener);
				locationUpdatesRequested = true;
			}
			gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		}
		if (gpsLocation == null && networkLocation == null) {
			return null;
		}
		
		// The newer fix wins. With GPS at time 1000 and network at 1500, the network fix is
		// returned. On equal times GPS is returned.
		if (gpsLocation != null && networkLocation != null) {
			return gpsLocation.getTime() < networkLocation.getTime() ? networkLocation : gpsLocation;
		} else if (gpsLocation == null) {
			return networkLocation;
		} else {
			return gpsLocation;
		}
	}
	
	public boolean isGpsEnabled() {
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}
	
	public boolean isNetworkEnabled() {
		return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	/**
	 * True when location is on in the system settings, that is when the GPS or the network
	 * provider is enabled. Wi-Fi scan results need it from Android 6.0 on.
	 */
	public static boolean isLocationEnabled(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	/**
	 * Opens the system's location settings screen.
	 */
	public static void openLocationSettings(Context context) {
		context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
	}
	
	public void start() {
		AppLog.i(TAG, "start request Location");
		
		// Clearing idle only hides stop's log line during the restart.
		idle = false;
		stop();
		idle = true;
		
		try {
			// The returned fix is discarded, and addresses arrive through locationListener. A
			// failure such as a missing permission is caught and printed.
			getBestLocation();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void stop() {
		if (idle) {
			AppLog.i(TAG, "stop request Location");
		}
		// With the cache cleared, requestAddress queues callbacks again until the next fix is
		// geocoded.
		this.address = null;
		try {
			if (gpsStatusRegistered) {
				// Each flag is reset before its removal call, so it stays false even if that call
				// throws.
				gpsStatusRegistered = false;
				if (Build.VERSION.SDK_INT < 24) {
					locationManager.removeGpsStatusListener(gpsStatusListener);
				}
			}
			if (locationUpdatesRequested) {
				locationUpdatesRequested = false;
				locationManager.removeUpdates(locationListener);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	public void requestAddress(AddressCallback callback) {
		// A queued null callback is skipped when the listener notifies.
		if (this.address == null) {
			this.callbacks.add(callback);
		} else {
			// Posting defers the call, so the callback never runs inside requestAddress. The
			// callback travels in the runnable and is read back from value, and address is read
			// when the runnable runs.
			handler.post(new ValueRunnable(callback) {
				@Override
				public void run() {
					AddressCallback callback = (AddressCallback) value;
					if (callback != null) {
						callback.onAddressFound(address);
					}
				}
				
			});
		}
	}
	
}
