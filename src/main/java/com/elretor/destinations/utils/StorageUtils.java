/*
 * Tracks the storage volumes the app can write to and which one is selected. The selected id and
 * capacity are cached in fields and persisted in the "StoragePrefs" preferences. The
 * storage-changed signal fires when the stored id changes and after every location refresh.
 * refreshLocations builds the location list from the app's external files directory, from paths in
 * storage environment variables, and from the saved selection. While an activity is resumed, a
 * broadcast receiver for media mount and removal events rebuilds that list.
 */
package com.elretor.destinations.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.elretor.destinations.MainApplication;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.signal.Signal;
import com.elretor.destinations.signal.SignalFactory;
import com.elretor.destinations.utils.concurrent.BackgroundExecutor;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class StorageUtils implements SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Injected only after the constructor returns, so they are null inside it; refreshLocations
	 * depends on them, which is why the constructor does not build the location list.
	 */
	@Inject DeviceUtils _deviceUtils;
	@Inject FileUtils _fileUtils;
	@Inject StorageLocationFactory _storageLocationFactory;

	/**
	 * Null until the first getLocations or refresh; refreshLocations clears and refills this same
	 * list, so a list returned earlier changes under its holder.
	 */
	private List<StorageLocation> _locations = null;
	/**
	 * In-memory caches of the stored preferences; null means the value has not been read or set
	 * yet.
	 */
	private String _selectedId = null;
	private Long _selectedCapacity = null;
	private SharedPreferences _sharedPreferences = null;
	/**
	 * Field initializers, including the two handlers at the end of the class, run before the
	 * constructor body, so the constructor registers non-null objects.
	 */
	private BroadcastReceiver _storageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			DpsLog.d(DpsLogCategory.UTILS, "Storage intent: %s for %s", intent.getAction(), intent.getData());
			refreshLocations();
		}
	};

	@Inject
	public StorageUtils(
		SharedPreferencesFactory sharedPreferencesFactory,
		BackgroundExecutor backgroundExecutor,
		SignalFactory signalFactory,
		ActivityLifecycleService activityLifecycleService
	) {
		// Resume registers the media receiver and pause unregisters it, so storage events are
		// received only while an activity is in the foreground.
		activityLifecycleService.getActivityResumedSignal().add(_activityResumedHandler);
		activityLifecycleService.getActivityPausedSignal().add(_activityPausedHandler);
		_sharedPreferences = sharedPreferencesFactory.getSharedPreferences("StoragePrefs", Context.MODE_PRIVATE);
		_sharedPreferences.registerOnSharedPreferenceChangeListener(this);
		_storageChangedSignal = signalFactory.createSignal();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Only the selected id triggers the signal, not the capacity; writes made by
		// setSelectedLocationVolumeId also land here once applied.
		if (key.equals("selectedStorageId")) {
			_storageChangedSignal.dispatch(null);
		}
	}

	/**
	 * Carries no payload and is always dispatched with null.
	 */
	private final SignalFactory.SignalImpl<Void> _storageChangedSignal;
	public Signal<Void> getStorageChangedSignal() {
		return _storageChangedSignal;
	}

	public void setSelectedLocationVolumeId(String value) {
		// Unchanged values are not rewritten: calling with "sd1" twice writes once. A null cache
		// always writes, even before the stored value was read.
		if (_selectedId == null || !_selectedId.equals(value)) {
			_selectedId = value;
			SharedPreferences.Editor editor = _sharedPreferences.edit();
			if (value != null) {
				editor.putString("selectedStorageId", value);
			} else {
				editor.remove("selectedStorageId");
			}
			// apply persists asynchronously, but the cache is already updated, so the getter
			// returns the new value at once.
			editor.apply();
		}
	}

	public String getSelectedLocationVolumeId() {
		// Defaults to "internal" when nothing is stored; once cached, only the setter changes the
		// returned value.
		if (_selectedId == null) {
			_selectedId = _sharedPreferences.getString("selectedStorageId", "internal");
		}
		return _selectedId;
	}

	public void setSelectedLocationCapacity(Long newValue) {
		// Same cache-then-persist pattern as the volume id, under the "selectedStorageCapacity"
		// key.
		if (_selectedCapacity == null || !_selectedCapacity.equals(newValue)) {
			_selectedCapacity = newValue;
			SharedPreferences.Editor editor = _sharedPreferences.edit();
			if (newValue != null) {
				editor.putLong("selectedStorageCapacity", newValue);
			} else {
				editor.remove("selectedStorageCapacity");
			}
			editor.apply();
		}
	}

	public long getSelectedLocationCapacity() {
		if (_selectedCapacity == null) {
			// Returns 0 when no capacity has been stored.
			_selectedCapacity = _sharedPreferences.getLong("selectedStorageCapacity", 0L);
		}
		return _selectedCapacity;
	}

	/**
	 * Builds the list on first use; synchronized on this instance like refreshLocations, so a
	 * refresh never interleaves with this read.
	 */
	public synchronized List<StorageLocation> getLocations() {
		if (_locations == null) {
			refreshLocations();
		}
		return _locations;
	}

	public synchronized StorageLocation getLocation(String volumeId) {
		for (StorageLocation location : getLocations()) {
			// Linear scan; Objects.equal lets a null volumeId match a location whose id is null;
			// returns null if nothing matches.
			if (Objects.equal(location.getVolumeId(), volumeId)) {
				return location;
			}
		}
		return null;
	}

    /**
     * Builds <root>/Android/data/<applicationId>/<folderName> for each root in SECONDARY_STORAGE
     * and EXTERNAL_STORAGE2. The result has one slot per root, null where the directory is
     * unusable, so indices follow root order.
     */
    public List<File> getExternalStorageDirs(String folderName) {

        if(null == folderName){
            folderName = "files";
        }
        List<String> storageStrs = new ArrayList<>();
        List<File> dirs = new ArrayList<>();

        String secondaryStoragesStr = _deviceUtils.getEnv("SECONDARY_STORAGE");
        if (!Strings.isNullOrEmpty(secondaryStoragesStr)) {
            // Several roots can share one variable, for example "/a:/b" yields two candidates when
            // the separator is a colon.
            storageStrs.addAll(Arrays.asList(secondaryStoragesStr.split(File.pathSeparator)));
        }


        String externalStorage2Str = _deviceUtils.getEnv("EXTERNAL_STORAGE2");
        if (!Strings.isNullOrEmpty(externalStorage2Str)) {
            storageStrs.add(externalStorage2Str);
        }

		for (String storageStr : storageStrs) {
			File dir = _fileUtils.buildPath(
					_fileUtils.createFile(storageStr),
					"Android",
					"data",
					_deviceUtils.getApplicationId(),
					folderName
			);

			// The directory is created if needed, and the returned File is the one tested and
			// added below.
			dir = _fileUtils.ensureDirExists(dir, FileUtils.DirectoryLocation.DATA);
			// Secondary users and unwritable directories get a null slot instead of being dropped.
			if (_deviceUtils.isPrimaryUser() && _fileUtils.canWriteCompat(dir)) {
				dirs.add(dir);
			} else {
				dirs.add(null);
			}
		}

		return dirs;
	}

	/**
	 * Collects candidate uil-images directories under the internal cache, the external cache, each
	 * existing external storage cache, and an existing /data/data/<appId>/cache; the uil-images
	 * directories themselves are not created here.
	 */
	public List<File> getAndroidUniversalImageLoaderCacheDirectories(){
		List<File> dirs = new ArrayList<>();

		File appCacheDir = MainApplication.getAppContext().getCacheDir();
		if (appCacheDir != null){
			DpsLog.d(DpsLogCategory.UPGRADE, "[getUIL] internal cache directory: %s", appCacheDir.toString());
			dirs.add(new File(appCacheDir, "uil-images"));
		}

		appCacheDir = MainApplication.getAppContext().getExternalCacheDir();
		if(appCacheDir != null){
			DpsLog.d(DpsLogCategory.UPGRADE,"[getUIL] internal storage cache directory: %s",appCacheDir.toString());
			dirs.add(new File(appCacheDir, "uil-images"));
		}

		// Passing "cache" yields .../Android/data/<appId>/cache roots; null slots are skipped
		// below.
		List<File> externalCacheDirectories = getExternalStorageDirs("cache");

		// add external storage cache directories if available
		for(File extCacheDir: externalCacheDirectories)
			if (extCacheDir != null && extCacheDir.exists() && extCacheDir.isDirectory()) {
				DpsLog.d(DpsLogCategory.UPGRADE, "[getUIL] external cache directory: %s", extCacheDir.toString());
				dirs.add(new File(extCacheDir, "uil-images"));
			}

		//check worse-case scenario
		File fallbackCacheDir = new File("/data/data/" + _deviceUtils.getApplicationId() + "/cache/");

		if (fallbackCacheDir != null && fallbackCacheDir.exists() && fallbackCacheDir.isDirectory()){
			DpsLog.d(DpsLogCategory.UPGRADE, "[getUIL] worse-case-scenario directory: %s", fallbackCacheDir.toString());
			dirs.add(new File(fallbackCacheDir, "uil-images"));
		}

		return dirs;
	}

	/**
	 * Watches four media actions on file: URIs and refreshes at once, catching changes that
	 * happened while the receiver was unregistered.
	 */
	private void monitorStorage(Context context) {
		IntentFilter storageFilter = new IntentFilter();
		storageFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		storageFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
		storageFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
		storageFilter.addAction(Intent.ACTION_MEDIA_SHARED);
		storageFilter.addDataScheme("file");
		context.registerReceiver(_storageReceiver, storageFilter);
		refreshLocations();
	}

	private void stopMonitoringStorage(Context context) {
		try {
			context.unregisterReceiver(_storageReceiver);
		} catch (IllegalArgumentException e) {
			// Thrown when receiver wasn't registered, ignore
		}
	}

	/**
	 * Rebuild order is app external files directory first, then writable external roots, then the
	 * saved selection if absent. The signal fires even when nothing changed.
	 */
	private synchronized void refreshLocations() {
		if (_locations == null) {
			_locations = new ArrayList<>();
		}
		_locations.clear();

		File internalStorageDir = MainApplication.getAppContext().getExternalFilesDir(null);
		if (internalStorageDir != null) {
			_locations.add(_storageLocationFactory.createStorageLocation(internalStorageDir));
		}

        // A null folder name resolves to "files".
        List<File> externalStorageDirs = getExternalStorageDirs(null);
        for (File dir : externalStorageDirs) {
            if (dir != null) {
                StorageLocation location = _storageLocationFactory.createStorageLocation(dir);
                if (location != null) {
                    _locations.add(location);
                }
            }
        }

		// Make sure to add previously configured location if not found
		String id = getSelectedLocationVolumeId();
		// getLocation re-enters getLocations; Java locks are reentrant and _locations is already
		// non-null, so there is no deadlock and no recursion. A saved id such as "sd1" whose card
		// is unmounted gets an entry built from the id and stored capacity.
		if (getLocation(id) == null) {
			_locations.add(_storageLocationFactory.createStorageLocation(id, getSelectedLocationCapacity()));
		}

		_storageChangedSignal.dispatch(null);
	}

	/**
	 * The resumed activity serves as the Context that registers the receiver.
	 */
	private final Signal.Handler<Activity> _activityResumedHandler = new Signal.Handler<Activity>() {
		@Override
		public void onDispatch(Activity data) {
			monitorStorage(data);
		}
	};
	private final Signal.Handler<Activity> _activityPausedHandler = new Signal.Handler<Activity>() {
		@Override
		public void onDispatch(Activity data) {
			stopMonitoringStorage(data);
		}
	};
}
