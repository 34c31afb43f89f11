/*
 * Keeps GeofencingClient registrations in step with the add and remove id lists held in
 * LocationPreferences.LocationsState. One instance per process is created on demand, and its
 * constructor starts an update pass on a new thread; requestUpdate starts a pass when work is
 * pending and no pass is active. Each pass adds pending geofences first, then removes deprecated
 * ones, and the asynchronous success callbacks start the next pass. The chain repeats until a pass
 * finds nothing to add or remove, which clears the active flag; a failure callback clears the
 * current tasks and the flag. State reads and writes happen under updateLock, which
 * GeofenceBroadcastReceiver also takes during detection.
 */
package app.geofence;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import app.log.Logger;
import app.visit.CustomLocation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class GeofenceManager {
	
	/**
	 * Public so GeofenceBroadcastReceiver can serialize detection with the state changes made
	 * here; Java monitors are reentrant, so methods here re-take it while already holding it.
	 */
	public final static Object updateLock = new Object();

	private static final Object instanceLock = new Object();
	
	/**
	 * volatile lets getInstance read it without the lock and still see a fully constructed
	 * manager.
	 */
	private static volatile GeofenceManager instance;
	
	private GeofencingClient geofencingClient;
	
	/**
	 * Context from the first getInstance call, kept for the life of the singleton.
	 */
	private Context context;
	
	protected GeofenceManager(Context context) {
		this.context = context;
		
		geofencingClient = LocationServices.getGeofencingClient(context);
		
		// try to make sure we are updated
		new Thread (
			new Runnable() {
				// Runs off the caller's thread and blocks on updateLock while another pass or a
				// detection holds it.
				public void run() {
					Logger.verbose("@Location.$Geofence.@Manager", "performGeofenceUpdate in thread", "Loc", "Geo");
					performGeofenceUpdate();
				}
			}
		).start();
		
	}

	/**
	 * Called inside performGeofenceUpdate while updateLock is held. Converts each location into a
	 * circular geofence and submits them all in one request; the outcome arrives later in
	 * onAddGeofencesSucceeded or onAddGeofencesFailed.
	 */
	private void addGeofences(List<Geofence> geofences) {
		// try to handle all exceptions since we have to release the update lock.
		try {
			List<com.google.android.gms.location.Geofence> list = new ArrayList<com.google.android.gms.location.Geofence>(geofences.size());
			for (Geofence geofence : geofences) {
				Logger.verbose("@Location.$Geofence.@Manager", "[qamark] addNewGeofences: added geofence trigger for: " + geofence, "Loc", "Geo");

				String id = geofence.getId();
				if (geofence instanceof CustomLocation) {
					// The custom_ prefix is what GeofenceBroadcastReceiver.getGeofenceName strips
					// back off for event names.
					id = "custom_" + id;
				}
				com.google.android.gms.location.Geofence.Builder builder = new com.google.android.gms.location.Geofence.Builder();
				// expires after one year
				com.google.android.gms.location.Geofence req = builder.setCircularRegion(geofence.getLatitude(), geofence.getLongitude(), geofence.getRadius()).setRequestId(id).setTransitionTypes(7).setLoiteringDelay(geofence.getLoiterDelay() * 1000).setExpirationDuration(31536000000L).build();
				list.add(req);
			}
			GeofencingRequest.Builder geofenceBulder = new GeofencingRequest.Builder();
			geofenceBulder.addGeofences(list);
			// INITIAL_TRIGGER_ENTER makes the platform report enter right away for a geofence the
			// device is already inside when it is added.
			geofenceBulder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
			final GeofencingRequest requestOfGeofences = geofenceBulder.build();

			// The same request code and flag are used each time, so transitions are delivered
			// through one PendingIntent to GeofenceReceiver.
			final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, GeofenceReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
			// keep list of added geofences to be used in callback
			String[] ids = new String[list.size()];
			int idx = 0;
			for (com.google.android.gms.location.Geofence geofenceRequest : list) {
				ids[idx++] = geofenceRequest.getRequestId();
			}
			// Final copy of the prefixed request ids for the callbacks, which run after this
			// method returns.
			final String[] gids = ids;

			try {
				geofencingClient.addGeofences (
						requestOfGeofences,
						pendingIntent)
						.addOnSuccessListener(new OnSuccessListener<Void>() {
							@Override
							public void onSuccess(Void aVoid) {
								onAddGeofencesSucceeded(gids);
							}
						})
						.addOnFailureListener(new OnFailureListener() {
							@Override
							public void onFailure(Exception e) {
								Logger.error("@Location.$Geofence.@Manager", "Failed add reason", e, "Loc", "Geo");
								onAddGeofencesFailed(gids);
							}
						});
			} catch (SecurityException securityException) {
				// The rethrow is caught by the outer catch, which logs it and clears the active
				// flag.
				throw securityException;
			}
		} catch (Throwable ex) {
			Logger.error("@Location.$Geofence.@Manager", "unexpected error while building geofences triggers", ex, "Loc", "Geo");
			// Clearing the active flag lets requestUpdate start a new pass after a failed build.
			clearUpdateRequestLocked();
		}
	}
	
	private void clearUpdateRequestLocked() {
		synchronized (GeofenceManager.updateLock) {
			clearUpdateRequest();
		}
	}

	/**
	 * Double-checked creation: the unlocked read serves the common case, and the second check
	 * under instanceLock stops two first callers from each constructing a manager and each
	 * starting an update thread.
	 */
	public static GeofenceManager getInstance(Context context) {
		GeofenceManager inst = getCachedInstance();
		if (inst != null) {
			return inst;
		}
		
		synchronized (instanceLock) {
			if (getCachedInstance() == null) {
				instance = new GeofenceManager(context);
			}
			return getCachedInstance();
		}
	}

	private static GeofenceManager getCachedInstance() {
		return instance;
	}

	/**
	 * On add failure the ids are recorded with false, the current tasks are dropped, and the
	 * active flag is cleared, so no further pass follows until requestUpdate.
	 */
	private void onAddGeofencesFailed(String[] gids) {
		synchronized (GeofenceManager.updateLock) {
			LocationPreferences.LocationsState state = LocationPreferences.loadLocationsState(context);
			state.addGeofences(gids, false);
			Logger.error("@Location.$Geofence.@Manager", "Adding geofences failed -> " + Arrays.asList(gids), "Loc", "Geo");
			state.clearCurrentTasks();
			LocationPreferences.saveCurrentLocationsState(context, state);
			clearUpdateRequestLocked();
		}
	}

	/**
	 * Handled like an add failure, including recording the ids through addGeofences with false.
	 */
	private void onRemoveGeofencesFailed(String[] gids) {
		synchronized (GeofenceManager.updateLock) {
			LocationPreferences.LocationsState state = LocationPreferences.loadLocationsState(context);
			state.addGeofences(gids, false);
			Logger.error("@Location.$Geofence.@Manager", "Removing deprecated geofences failed -> " + state.getCurrentTaskIds(), "Loc", "Geo");
			state.clearCurrentTasks();
			LocationPreferences.saveCurrentLocationsState(context, state);
			clearUpdateRequestLocked();
		}
	}

	/**
	 * Records the ids as added and immediately starts the next pass, which adds any remaining ids
	 * or moves on to removals.
	 */
	private void onAddGeofencesSucceeded(String[] gids) {
		synchronized (GeofenceManager.updateLock) {
			LocationPreferences.LocationsState state = LocationPreferences.loadLocationsState(context);
			state.addGeofences(gids, true);
			Logger.debug("@Location.$Geofence.@Manager", "onAddGeofencesResult: adding geofences succeeded: " + Arrays.asList(gids), "Loc", "Geo");
			LocationPreferences.saveCurrentLocationsState(context, state);
			performGeofenceUpdate();
		}
	}
	
	/**
	 * Clears the removal state through removeGeofences and starts the next pass.
	 */
	private void onRemoveGeofencesSucceeded(String[] gids) {
		synchronized (GeofenceManager.updateLock) {
			LocationPreferences.LocationsState state = LocationPreferences.loadLocationsState(context);
			state.removeGeofences();
			Logger.debug("@Location.$Geofence.@Manager", "onRemoveGeofencesByRequestIdsResult: removing deprecated geofences succeeded: " + state.getCurrentTaskIds(), "Loc", "Geo");
			LocationPreferences.saveCurrentLocationsState(context, state);
			performGeofenceUpdate();
		}
	}

	/**
	 * Returns false only when there is nothing to add or remove, after clearing the active flag.
	 * It returns true when an add or remove step was started, or when the remove list yielded
	 * nothing to send. Adds always go before removals.
	 */
	private boolean performGeofenceUpdate() {
		Logger.verbose("@Location.$Geofence.@Manager", "performGeofenceUpdate", "Loc", "Geo");
		synchronized (GeofenceManager.updateLock) {
			Logger.verbose("@Location.$Geofence.@Manager", "performGeofenceUpdate in sync", "Loc", "Geo");
			// run the add
			final LocationPreferences.LocationsState geofencesState = LocationPreferences.loadLocationsState(context);

			// new geofences did arrive
			if (!geofencesState.getToAddIds().isEmpty()) {
				// State is saved after addGeofences returns; its callbacks need updateLock, which
				// is held until that save completes, so they load the state with the started
				// tasks.
				geofencesState.beginAddTasks();
				addGeofences(LocationManager.getLocationsByIds(context, geofencesState.getToAddIds()));
				
				// save to prefs
				LocationPreferences.saveCurrentLocationsState(context, geofencesState);
				
				return true;
				
			}
			// did fail to find new geofences, try to remove deprecated geofences now
			else {
				Logger.verbose("@Location.$Geofence.@Manager", "performGeofenceUpdate - thread: no geofences found", "Loc", "Geo");
				
				// disconnect if no deprecates are known
				if (geofencesState.getToRemoveIds().isEmpty()) {
					Logger.debug("@Location.$Geofence.@Manager", "performGeofenceUpdate - thread: no deprecated geofences found - disconnecting", "Loc", "Geo");
					clearUpdateRequestLocked();
					return false;
				}
				// found deprecated geofences
				else {
					Logger.verbose("@Location.$Geofence.@Manager", "performGeofenceUpdate - thread: found deprecated geofences - removing all deprecated geofences", "Loc", "Geo");
					geofencesState.beginRemoveTasks();
					// The requested count lets removeGeofences detect that some ids no longer map
					// to a location.
					if (!removeGeofences(LocationManager.getLocationsByIds(context, geofencesState.getToRemoveIds()), geofencesState.getToRemoveIds().size())) {
						// could not remove by geofences - try to remove deprecated geofences by ids
						List<String> toRemoveGeofenceIds = new LinkedList<String>();
						toRemoveGeofenceIds.addAll(geofencesState.getToRemoveIds());
						if (!toRemoveGeofenceIds.isEmpty()) {
							removeGeofencesByIds(toRemoveGeofenceIds);
						}
						else {
							// Nothing is left to remove by id either, so the started remove tasks
							// are dropped.
							geofencesState.clearCurrentTasks();
						}
					}
					
					// save to prefs
					LocationPreferences.saveCurrentLocationsState(context, geofencesState);
				}
				return true;
			}
		}
	}

	/**
	 * Returns true only when the removal request was handed to the client; the outcome arrives in
	 * the success or failure callback. Ids are prefixed the same way as in addGeofences so they
	 * match the registered request ids.
	 */
	private boolean removeGeofences(List<Geofence> requestIds, int requestedCount) {
		// try to handle all exceptions since we have to release the update lock.
		try {
			Logger.verbose("@Location.$Geofence.@Manager", "removeGeofences: removing geofence trigger for: " + requestIds, "Loc", "Geo");

			List<String> geofencesIds = new ArrayList<String>(requestIds.size());
			for(Geofence geofence: requestIds) {
				geofencesIds.add(geofence instanceof CustomLocation ? "custom_" + geofence.getId() : geofence.getId());
			}

			// The counts differ when getLocationsByIds returned fewer locations than ids were
			// requested; an empty or partial result returns false so the caller falls back to
			// removal by id.
			if (!geofencesIds.isEmpty() && geofencesIds.size() == requestedCount) {
				final String[] ids = geofencesIds.toArray(new String[geofencesIds.size()]);
				geofencingClient.removeGeofences(geofencesIds)
						.addOnSuccessListener(new OnSuccessListener<Void>() {
							@Override
							public void onSuccess(Void aVoid) {
								onRemoveGeofencesSucceeded(ids);
							}
						})
						.addOnFailureListener(new OnFailureListener() {
							@Override
							public void onFailure(Exception e) {
								Logger.error("@Location.$Geofence.@Manager", "Failed remove reason", e, "Loc", "Geo");
								onRemoveGeofencesFailed(ids);
							}
						});
				return true;
			}
			else {
				Logger.debug("@Location.$Geofence.@Manager", "Some or all gefences for delete were not found - deleting by ids", "Loc", "Geo");
				return false;
			}

		} catch(Exception ex) {
			Logger.error("@Location.$Geofence.@Manager", "Error during remove geofences", ex, "Loc", "Geo");
		}
		return false;
	}

	/**
	 * Fallback that passes the stored ids straight to the client; an exception here is only
	 * logged.
	 */
	private void removeGeofencesByIds(List<String> requestIds) {
		// try to handle all exceptions since we have to release the update lock.
		try {
			Logger.verbose("@Location.$Geofence.@Manager", "removeGeofences: removing geofence trigger for ids: " + requestIds, "Loc", "Geo");

			final String[] ids = requestIds.toArray(new String[requestIds.size()]);
			geofencingClient.removeGeofences(requestIds)
					.addOnSuccessListener(new OnSuccessListener<Void>() {
						@Override
						public void onSuccess(Void aVoid) {
							onRemoveGeofencesSucceeded(ids);
						}
					})
					.addOnFailureListener(new OnFailureListener() {
						@Override
						public void onFailure(Exception e) {
							Logger.error("@Location.$Geofence.@Manager", "Failed remove reason", e, "Loc", "Geo");
							onRemoveGeofencesFailed(ids);
						}
					});
		} catch(Exception ex) {
			Logger.error("@Location.$Geofence.@Manager", "Error during remove geofences by ids", ex, "Loc", "Geo");
		}
	}

	/**
	 * Only resets the active flag; the add and remove lists are kept for the next requestUpdate.
	 * Callers hold updateLock.
	 */
	private void clearUpdateRequest() {
		LocationPreferences.LocationsState state = LocationPreferences.loadLocationsState(context);
		state.setActive(false);
		LocationPreferences.saveCurrentLocationsState(context, state);
	}

	/**
	 * Starts a pass only when none is active and there is something to add or remove; setting
	 * active first makes a concurrent call a no-op until the pass chain clears it.
	 */
	public void requestUpdate() {
		synchronized (GeofenceManager.updateLock) {
			final LocationPreferences.LocationsState geofencesState = LocationPreferences.loadLocationsState(context);

			if (!geofencesState.isActive() && (!geofencesState.getToAddIds().isEmpty() || !geofencesState.getToRemoveIds().isEmpty())) {
				geofencesState.setActive(true);
				LocationPreferences.saveCurrentLocationsState(context, geofencesState);
				performGeofenceUpdate();
			}
		}
	}
}
