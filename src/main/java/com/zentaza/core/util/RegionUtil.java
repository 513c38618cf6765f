/*
 * Looks up the user's region IDs from the device location and passes them to a RegionListener.
 * Results and their time are kept in static fields shared by all instances and reused for one
 * hour. On a cache miss, the first provider with a last known location triggers a quick server
 * request, and live updates trigger one more. Each request runs a UserRegionsTask whose successful
 * finish refreshes the cache and calls the listener, so one call may notify it twice.
 */
package com.zentaza.core.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;

import com.zentaza.core.task.AsyncTaskListener;
import com.zentaza.core.task.UserRegionsTask;
import com.gardenex.utils.Log;

import java.util.ArrayList;
import java.util.List;

public class RegionUtil implements AsyncTaskListener<Boolean> {
	private static ArrayList<Integer> userRegions = null;
	private static float lastUpdate = 0f;
	/**
	 * One hour in milliseconds: 3,600,000.
	 */
	private static final float UPDATE_INTERVAL = 1 * 60 * 60 * 1000;
	private UserRegionsTask userRegionsTask;
	private RegionListener listener;
	private boolean hasQuick;
	private boolean hasSlow;

	public interface RegionListener
	{
		void onUserRegion(ArrayList<Integer> userRegions);
	}

	public void getUserRegions(Context context, RegionListener listener)
	{
		// Without coarse location permission nothing happens and the listener is never called.
		if (context.checkCallingOrSelfPermission("android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_DENIED)
		{
			// The listener is kept for the asynchronous result; a later call on this instance
			// replaces it.
			this.listener = listener;

			// valid cache, just return via callback
			if (userRegions != null && System.currentTimeMillis() - lastUpdate < UPDATE_INTERVAL)
			{
				if (listener != null)
				{
					listener.onUserRegion(userRegions);
				}
			}

			// or start retrieving from server
			else
			{
				requestGpsLocation(context);			
			}
		}
	}

	private void requestGpsLocation(Context context)
	{
		Log.debug("Getting user GPS location");
		hasSlow = false;
		hasQuick = false;
		final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		LocationListener onLocationListener = new LocationListener() {
			public void onLocationChanged(Location location) {
				// hasSlow stops updates already queued for other providers from sending more
				// requests; removeUpdates(this) unregisters the one listener from every provider
				// at once.
				if (!hasSlow)
				{
					requestUserRegion(location);
					locationManager.removeUpdates(this);
					hasSlow = true;
				}
			}

			public void onStatusChanged(String provider, int status, Bundle extras) {}
			public void onProviderEnabled(String provider) {}
			public void onProviderDisabled(String provider) {}
		};
		
		List<String> providers = locationManager.getProviders(false);
		for (int i = providers.size()-1; i >= 0; i--) // search from last
		{
			String provider = providers.get(i);
			
			if (!hasQuick)
			{
				Location location = locationManager.getLastKnownLocation(provider);
				if (location != null)
				{
					requestUserRegion(location);
					hasQuick = true;
				}
			}		
			
			// getProviders(false) lists all providers, enabled or not, and each is asked for
			// updates with no minimum time or distance.
			locationManager.requestLocationUpdates(provider, 0, 0, onLocationListener);
		}
	}

	private void requestUserRegion(Location location)
	{
		userRegionsTask = new UserRegionsTask(this);
		userRegionsTask.execute(ApiUtil.getInstance().getRequest("getRegion", "&lat=" + location.getLatitude() + "&lng=" + location.getLongitude()));		
	}

	@Override
	public void onTaskStartLoading(AsyncTask<?, ?, ?> task, int id) {
	}

	@Override
	public void onTaskFinishLoading(AsyncTask<?, ?, ?> task, int id, Boolean data) {
		// A failed lookup keeps the old cache and does not call the listener.
		if (data) // region received
		{
			UserRegionsTask finishedTask = (UserRegionsTask) task;
			userRegions = finishedTask.regions;
			lastUpdate = System.currentTimeMillis();

			if (listener != null)
			{
				listener.onUserRegion(userRegions);
			}
		}
	}
}
