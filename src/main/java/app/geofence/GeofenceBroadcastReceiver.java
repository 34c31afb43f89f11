/*
 * Receives fused location updates through a broadcast PendingIntent and turns each fix into
 * geofence enter, dwell and exit events by comparing it with stored geofence entries. onReceive
 * passes a fix to handleLocationUpdate. That method stores the fix, regenerates or re-syncs the
 * reference area on background threads, and asks for nearby locations when the device has moved
 * beyond the saved radius. It then runs detectGeofences and broadcasts the fix. Detection holds
 * GeofenceManager.updateLock so it never interleaves with the manager's state changes, and each
 * transition is recorded in GeofenceStore before its event is queued through
 * GeofenceEventsService.
 */
package app.geofence;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.util.Date;

import org.json.JSONException;

import app.log.DateUtils;
import app.log.Logger;
import app.messaging2.MessagingManager;
import app.mce.SdkConfiguration;
import app.mce.SdkEventType;
import app.sdk.support.SdkPreferences;

public class GeofenceBroadcastReceiver extends BroadcastReceiver {
	
	/**
	 * Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on every call, which
	 * lets stopLocationUpdates remove the registration made by startLocationUpdates.
	 */
	private static PendingIntent createPendingIntent(Context context) {
		return PendingIntent.getBroadcast(context, 0, new Intent(context, GeofenceBroadcastReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Runs one pass over the stored entries and fires at most one event per entry: enter on the
	 * first inside fix, dwell when inside long enough after entering, exit when outside after
	 * having entered. Inclusion uses the straight distance from the fix to the center, so with
	 * radius 100 a fix 100.0 m away counts as inside.
	 */
	private static void detectGeofences(Context context, android.location.Location currentLocation) {
		// Holding updateLock keeps this pass from interleaving with GeofenceManager, which changes
		// location state under the same lock.
		synchronized (GeofenceManager.updateLock) {
			Logger.debug("@Location.@BroadcastReceiver", "Programatically detecting geofences...");

			GeofenceStore geofenceStore = GeofenceStore.load(context);
			
			// A null store means there is nothing to check, so no events are sent.
			if (geofenceStore != null) {
				for (GeofenceEntry geofenceEntry : geofenceStore.entries) {
					// process active geofences regions only
					Logger.debug("@Location.@BroadcastReceiver", "Processing geofence state: " + geofenceEntry.getId() + ", " + geofenceEntry.isActive(), "Loc", "Geo");
					if (!geofenceEntry.isActive()) {
						continue ;
					}
					
					// check if the current location is inside the geofence region
					Location geofenceLocation = new Location("");
					// A separate Location holds the center so the platform distanceTo calculation
					// can be used against the fix.
					geofenceLocation.setLongitude(geofenceEntry.getLongitude());
					geofenceLocation.setLatitude(geofenceEntry.getLatitude());
					float distanceTo = Math.abs(geofenceLocation.distanceTo(currentLocation));
					boolean inside = distanceTo <= geofenceEntry.getRadius();

					Logger.debug("@Location.@BroadcastReceiver", "Checking active geofence state: " + geofenceEntry.getId() + ", " + geofenceEntry.isEntered() + ", " + geofenceEntry.isDwelled() +
							", " + geofenceLocation + ", " + geofenceEntry.getRadius() + ", " + distanceTo + ", " + inside, "Loc", "Geo");

					if (inside) {
						// First inside fix after being outside: record the entry and send enter;
						// dwell is only checked on a later fix.
						if (!geofenceEntry.isEntered()) {
							sendEnterEvent(context, geofenceStore, geofenceEntry);
							continue ;
						}
						// Dwell is reported once per stay; further inside fixes for a dwelled
						// entry do nothing.
						if (geofenceEntry.isDwelled()) {
							continue ;
						}
						long currentTime = System.currentTimeMillis();
						long entryTime = geofenceEntry.getEnterTime();

						// no dwell start time yet - mark as inside
						if (entryTime == -1) {
							// With no enter time to measure from, the entry is marked inside again
							// instead of computing an interval from -1; no event is sent on this
							// fix.
							geofenceStore.setInside(geofenceEntry.getId(), true);
							continue ;
						}

						// check if our dwely time (not the tracking interval) passed
						long interval = (currentTime - entryTime);

						Logger.debug("@Location.@BroadcastReceiver", "Checking dwell: " + currentTime + ", " + entryTime + ", " + interval + ", " + geofenceEntry.getLoiterDelay(), "Loc", "Geo");

						// Loiter delay is in seconds and the interval in milliseconds; e.g. a
						// delay of 300 needs currentTime - entryTime >= 300000 before dwell is
						// sent, otherwise the entry waits for a later fix.
						if ((interval) >= (geofenceEntry.getLoiterDelay()*1000)) {
							sendDwellEvent(context, geofenceStore, geofenceEntry);
						}
					}
					else if (geofenceEntry.isEntered()) {
						// Exit is only produced for an entry that was entered; an outside fix for
						// a never-entered entry is ignored.
						sendExitEvent(context, geofenceStore, geofenceEntry);
					}
				}
			}
		}
	}

	/**
	 * Called from onReceive; reference-area refresh and sync run on new threads, so this method
	 * returns after detection and the broadcast without waiting for them.
	 */
	void handleLocationUpdate(Context context, Location location) {
		Logger.debug("@Location.@BroadcastReceiver", "Performing device location update procedure", "Loc", "Geo");

		// keep last location
		GeofenceStore geofenceStore = GeofenceStore.load(context);
		// The fix is stored first, before any of the area or detection steps.
		geofenceStore.updateLastLocation(location);

		// check if we need to update the reference area
		final LocationPreferences.ReferenceArea area = LocationPreferences.loadCurrentRefArea(context);
		
		// A new area is needed when none is saved, it has no location, or the fix lies farther
		// from its center than its radius; e.g. with radius 5000 a fix 5001 m away triggers
		// regeneration.
		if (area == null || area.getLocation() == null || area.getLocation().distanceTo(location) > area.getRadius()) {
			Logger.verbose("@Location.@BroadcastReceiver", "Reference area requires an update", "Loc", "Geo");
			// we are outside of the old ref area, regenerate
			final LocationPreferences.ReferenceArea currentArea = createReferenceArea(context, location);
			// The area is created and saved on this thread before the worker starts, so the reset
			// state and pending area are already saved when detection below runs; failures inside
			// the worker are only logged.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Logger.verbose("@Location.@BroadcastReceiver", "Creating new reference area: " + currentArea.getLocation() + ",  " + currentArea.getRadius() + ", " + DateUtils.formatDate(currentArea.getLastSynched()), "Loc", "Geo");
						ReferenceAreaUpdater.getInstance(context).update();
						// sync new area
						LocationManager.syncLocations(context, currentArea, location);
					} catch(Exception ex) {
						Logger.error("@Location.@BroadcastReceiver", "Failed to sync reference area", ex, "Loc", "Geo");
					}
				}
			}).start();
		}
		
		// check if we are still synched with the server
		else {
			// Inside the current area, a resync starts when the last sync is older than the
			// configured interval; getTime() and currentTimeMillis are both epoch milliseconds, so
			// the interval setting is compared as milliseconds.
			if (System.currentTimeMillis() - area.getLastSynched().getTime() > LocationPreferences.getSyncInterval(context)) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							Logger.verbose("@Location.@BroadcastReceiver", "Synchronizing current reference area: " + area.getLocation() + ",  " + area.getRadius() + ", " + DateUtils.formatDate(area.getLastSynched()), "Loc", "Geo");
							LocationManager.syncLocations(context, area, location);
						} catch(Exception ex) {
							Logger.error("@Location.@BroadcastReceiver", "Failed to synchronize ref area", ex, "Loc", "Geo");
						}
					}				
				}).start();
			}

			// search for surrounding geofences if needed
			LocationPreferences.LocationsState state = LocationPreferences.loadLocationsState(context);
			// Nearby locations are fetched again when no state exists, it has no last location, or
			// the fix lies farther from that last location than the state's radius. This search is
			// skipped on the regeneration branch above.
			if (state == null || state.getLastLocation() == null || Math.abs(location.distanceTo(state.getLastLocation())) > state.getRadius()) {
				Logger.verbose("@Location.@BroadcastReceiver", "Searching for geofences...", "Loc", "Geo");
				LocationManager.registerNearbyLocations(context, location);
			}
		}
		
		// programmtacally detect surrounding geofences
		try {
			Bundle extras = new Bundle();
			// Detection runs before the JSON conversion, so a JSONException from locationToJson
			// only skips the broadcast, not the geofence events.
			detectGeofences(context, location);
			extras.putString("co.ralbevio.mobile.push.sdk.LOCATION", LocationUtils.locationToJson(location).toString());
			MessagingManager.broadcastFeedback(context, SdkEventType.LOCATION_UPDATE, extras, null);
		}
		catch (JSONException e) {
			//do nothing
		}
	}

	/**
	 * Strips the prefix that GeofenceManager adds to CustomLocation ids, so events carry the plain
	 * id; e.g. custom_store12 becomes store12, with 7 being the prefix length.
	 */
	private static String getGeofenceName(GeofenceEntry geofenceEntry) {
		String geofenceName = geofenceEntry.getId();
		if (geofenceName.startsWith("custom_")) {
			geofenceName = geofenceName.substring(7);
		}
		return geofenceName;
	}

	/**
	 * Maps a configured priority name, case-insensitively, to a LocationRequest priority; null or
	 * unknown names fall back to high accuracy.
	 */
	public static int parsePriority(String locationPriority) {
		if ("balanced".equalsIgnoreCase(locationPriority)) {
			return LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
		}
		else if ("highAccuracy".equalsIgnoreCase(locationPriority)) {
			return LocationRequest.PRIORITY_HIGH_ACCURACY;
		}
		else if ("lowPower".equalsIgnoreCase(locationPriority)) {
			return LocationRequest.PRIORITY_LOW_POWER;
		}
		else if ("noPower".equalsIgnoreCase(locationPriority)) {
			return LocationRequest.PRIORITY_NO_POWER;
		}
		return LocationRequest.PRIORITY_HIGH_ACCURACY;
	}

	////////////////////////////////////////

	private LocationPreferences.ReferenceArea createReferenceArea(Context context, Location location) {
		// reset geofences state
		LocationPreferences.LocationsState emptyState = new LocationPreferences.LocationsState(context);
		// Replaces the saved locations state with a newly constructed one before the new area is
		// stored.
		LocationPreferences.saveCurrentLocationsState(context, emptyState);

		int radius = LocationPreferences.getRefAreaRadius(context);
		// fuzzLocation gets 5% of the radius, truncated by the cast; e.g. radius 2000 gives 100,
		// while radius 19 gives 0. The unfuzzed fix is passed separately as the second location.
		Location currentArea = LocationUtils.fuzzLocation(location, (int)(radius*0.05));
		// create new pending ref area
		LocationPreferences.ReferenceArea pendingArea = new LocationPreferences.ReferenceArea(
			currentArea,
			location,
			radius,
			// set last synched to the default date to be "greater" than pending events dates
			new Date(0)
		);
		// Saved right away, so the next update finds this area and does not regenerate it while
		// the background sync is still running.
		LocationPreferences.saveCurrentRefArea(context, pendingArea);
		return pendingArea;
	}

	/**
	 * The entry is marked dwelled before the event is queued, so later fixes take the skip branch
	 * instead of sending a second dwell.
	 */
	private static void sendDwellEvent(Context context, GeofenceStore geofenceStore, GeofenceEntry geofenceEntry) {
		String geofenceName = getGeofenceName(geofenceEntry);
		Logger.debug("@Location.@BroadcastReceiver", "Sending dwell event for " + geofenceName, "Loc", "Geo");
		geofenceStore.markDwelled(geofenceEntry.getId());
		// send dwell event
		GeofenceEventsService.queueAndSendEvent(context, "geofence", geofenceName, "dwell");
	}

	private static void sendEnterEvent(Context context, GeofenceStore geofenceStore, GeofenceEntry geofenceEntry) {
		String geofenceName = getGeofenceName(geofenceEntry);
		Logger.debug("@Location.@BroadcastReceiver", "Sending enter event for " + geofenceName, "Loc", "Geo");
		// Marking the entry inside first means the next inside fix takes the dwell branch instead
		// of sending enter again.
		geofenceStore.setInside(geofenceEntry.getId(), true);
		// send enter event
		GeofenceEventsService.queueAndSendEvent(context, "geofence", geofenceName, "enter");
	}

	private static void sendExitEvent(Context context, GeofenceStore geofenceStore, GeofenceEntry geofenceEntry) {
		String geofenceName = getGeofenceName(geofenceEntry);
		Logger.debug("@Location.@BroadcastReceiver", "Sending exit event for " + geofenceName, "Loc", "Geo");
		geofenceStore.setInside(geofenceEntry.getId(), false);
		// send exit event
		GeofenceEventsService.queueAndSendEvent(context, "geofence", geofenceName, "exit");
	}

	/**
	 * Replaces any existing request: when the stored requested flag is set, stopLocationUpdates
	 * first removes and cancels the old PendingIntent before a new one is registered.
	 */
	public static void startLocationUpdates(Context context) {
		if (LocationPreferences.isLocationRequested(context)) {
			stopLocationUpdates(context);
		}

		FusedLocationProviderClient locClient  = LocationServices.getFusedLocationProviderClient(context);
		LocationRequest locationRequest = LocationRequest.create();
		SdkConfiguration sdkConfiguration = SdkPreferences.getSdkConfiguration(context);
		// Without an SDK configuration no request is made, and the requested flag ends up false.
		if(sdkConfiguration != null) {
			SdkConfiguration.LocationConfiguration.RequestConfiguration requestConfig = sdkConfiguration.getLocationConfiguration().getRequestConfiguration();
			locationRequest.setInterval(requestConfig.getInterval());
			// Fastest interval and smallest displacement are only set when positive; otherwise the
			// LocationRequest defaults stay in place.
			if (requestConfig.getFastestInterval() > 0) {
				locationRequest.setFastestInterval(requestConfig.getFastestInterval());
			}
			if (requestConfig.getSmallestDisplacement() > 0) {
				locationRequest.setSmallestDisplacement(requestConfig.getSmallestDisplacement());
			}
			int priority = requestConfig.getPriority();
			// A value of -1 marks an unset priority. It is replaced by high accuracy and written
			// back to the stored configuration, so later starts read the resolved value.
			if(priority == -1) {
				priority = LocationRequest.PRIORITY_HIGH_ACCURACY;
				requestConfig.setPriority(priority);
				SdkPreferences.setSdkConfiguration(context, sdkConfiguration);
			}
			locationRequest.setPriority(priority);

			Logger.debug("@Location.@BroadcastReceiver", "Generating location request " + requestConfig, "Loc", "Geo");
			locClient.requestLocationUpdates(locationRequest, createPendingIntent(context));

			// The flag is set only after the request call, so the next start will stop this
			// registration first.
			LocationPreferences.setLocationRequested(context, true);
		}

	}

	public static void stopLocationUpdates(Context context) {
		FusedLocationProviderClient locClient  = LocationServices.getFusedLocationProviderClient(context);
		// Removing updates with the registered PendingIntent and then cancelling it stops both the
		// registration itself and the pending deliveries.
		PendingIntent pendingIntent = createPendingIntent(context);
		locClient.removeLocationUpdates(pendingIntent);
		pendingIntent.cancel();
		// Clearing the flag lets the next startLocationUpdates skip the stop step.
		LocationPreferences.setLocationRequested(context, false);
	}

	////////////////////////////////////////

	/**
	 * Receives device location updates and processes the last known {@link Location}.
	 * Removes the location requests when locations are disabled.
	 */
	@Override
	public void onReceive(final Context context, Intent intent) {

		// The enabled check runs on every delivery, so turning locations off stops updates at the
		// next broadcast.
		if (LocationPreferences.isLocationsEnabled(context)) {
			if(LocationResult.hasResult(intent)) {

				LocationResult result = LocationResult.extractResult(intent);

				Location location = result.getLastLocation();
				Logger.debug("@Location.@BroadcastReceiver", "Received device location update: " + location, "Loc", "Geo");
				// A result can carry no last location; such deliveries are skipped.
				if (location != null) {
					handleLocationUpdate(context, location);
				}
			}
			else {
				Logger.debug("@Location.@BroadcastReceiver", "Locations update arrived with no result", "Loc", "Geo");
			}
		}
		// locations are disabled
		else {
			Logger.debug("@Location.@BroadcastReceiver", "Locations are disabled - removing location requests", "Loc", "Geo");
			stopLocationUpdates(context);
		}

	}
}
