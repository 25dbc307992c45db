/*
 * Shows a dialog listing storage locations and records the one the user picks as the selected
 * location. The list is loaded on a background executor when the activity is created, and again
 * whenever the storage-changed signal fires between onCreate and onDestroy. The loaded list is
 * swapped into _locations on the UI thread and the adapter is told to redraw. Each row shows the
 * location's name and size or free space, dims and disables locations that can't be written, and
 * checks the row whose volume ID matches the stored selection. Picking a row stores its volume ID
 * and capacity, or nulls for internal storage, and closes the dialog.
 */
package com.elretor.destinations.library.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.common.base.Objects;
import com.elretor.destinations.MainApplication;
import com.elretor.destinations.R;
import com.elretor.destinations.signal.Signal;
import com.elretor.destinations.utils.FileUtils;
import com.elretor.destinations.utils.PreferencesService;
import com.elretor.destinations.utils.StorageLocation;
import com.elretor.destinations.utils.StorageUtils;
import com.elretor.destinations.utils.concurrent.BackgroundExecutor;

import java.util.List;

import javax.inject.Inject;

public class StorageSelectorFragment extends DialogFragment implements AdapterView.OnItemClickListener {

  @Inject BackgroundExecutor _executor;
  @Inject StorageUtils _storageUtils;
  @Inject FileUtils _fileUtils;
  @Inject PreferencesService _preferencesService;

  private List<StorageLocation> _locations;

  public StorageSelectorFragment() {
    // Injection runs in the constructor, so the four services are set before onCreate uses
    // _storageUtils.
    MainApplication.getApplication().getApplicationGraph().inject(this);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Registering here and removing in onDestroy ties the handler to the fragment's lifetime, so
    // signal-driven refreshes stop once it is destroyed.
    _storageUtils.getStorageChangedSignal().add(_storageChangedHandler);
  }

  @Override
  public void onDestroy() {
    _storageUtils.getStorageChangedSignal().remove(_storageChangedHandler);
    super.onDestroy();
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // The first load waits until the activity exists, because the background task posts its result
    // back through getActivity().
    refreshUi();
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // Inflated with no parent because the alert dialog adds the list view itself through setView.
    ListView listView = (ListView)LayoutInflater.from(getActivity()).inflate(R.layout.storage_selector, null);
    listView.setAdapter(_storageAdapter);
    listView.setOnItemClickListener(this);
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setTitle(R.string.storage_location_dialog_title);
    builder.setView(listView);
    AlertDialog dialog = builder.create();
    dialog.setCanceledOnTouchOutside(true);
    return dialog;
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // isEnabled rejects unwritable rows, so the clicked location here is one whose canWrite
    // returned true.
    StorageLocation location = (StorageLocation)_storageAdapter.getItem(position);
    if (location.isInternal()) {
      // Internal storage is stored as a null volume ID and capacity. getView then checks, via
      // Objects.equal, any location whose volume ID is also null against that stored null.
      _storageUtils.setSelectedLocationVolumeId(null);
      _storageUtils.setSelectedLocationCapacity(null);
    } else {
      _storageUtils.setSelectedLocationVolumeId(location.getVolumeId());
      _storageUtils.setSelectedLocationCapacity(location.getTotalBytes());
    }

    // Allowing state loss lets the dialog close even if the activity has already saved its state.
    dismissAllowingStateLoss();
  }

  private void refreshUi() {
    _executor.execute(new Runnable() {
      @Override
      public void run() {
        // Locations are read on the executor thread, and the list is only swapped in and the
        // adapter notified on the UI thread.
        final List<StorageLocation> locations = _storageUtils.getLocations();
        // isAdded skips the UI update when the fragment was detached while locations were loading,
        // since getActivity would then have no activity to post to.
        if (isAdded()) {
          getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
              _locations = locations;
              _storageAdapter.notifyDataSetChanged();
            }
          });
        }
      }
    });
  }
  
  /**
   * Kept in one field so that the same handler object added in onCreate can be removed in
   * onDestroy.
   */
  private final Signal.Handler<Void> _storageChangedHandler = new Signal.Handler<Void>() {
    @Override
    public void onDispatch(Void data) {
      refreshUi();
    }
  };

  BaseAdapter _storageAdapter = new BaseAdapter() {

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      ViewHolder viewHolder;
      if (convertView == null) {
        // Rows are recycled: a new row is inflated and its three views cached in a ViewHolder tag
        // only when convertView is null.
        convertView = LayoutInflater.from(getActivity()).inflate(R.layout.simple_list_item_2_single_choice, parent, false);
        viewHolder = new ViewHolder();
        viewHolder.titleView = (TextView)convertView.findViewById(R.id.text1);
        viewHolder.sizeView = (TextView)convertView.findViewById(R.id.text2);
        viewHolder.radioButton = (RadioButton)convertView.findViewById(R.id.radio);
        convertView.setTag(viewHolder);
      } else {
        viewHolder = (ViewHolder)convertView.getTag();
      }

      StorageLocation location = (StorageLocation)getItem(position);
      if (location.isInternal()) {
        viewHolder.titleView.setText(R.string.storage_location_internal);
      } else {
        // getReadableFileSize returns a pair whose first and second values fill the two slots of
        // the format string, for example a number and its unit.
        viewHolder.titleView.setText(String.format(
            getResources().getString(R.string.storage_location_external),
            _fileUtils.getReadableFileSize(location.getTotalBytes()).first,
            _fileUtils.getReadableFileSize(location.getTotalBytes()).second
            ));
      }

      if (location.canWrite()) {
        viewHolder.sizeView.setText(String.format(
            getResources().getString(R.string.storage_location_free_space),
            _fileUtils.getReadableFileSize(location.getFreeBytes()).first,
            _fileUtils.getReadableFileSize(location.getFreeBytes()).second
            ));
        // Alpha is reset to 1 because a recycled row may still carry the 0.40 set for a location
        // that can't be written.
        convertView.setAlpha(1);
      } else {
        viewHolder.sizeView.setText(getResources().getString(R.string.storage_location_removed));
        convertView.setAlpha((float)0.40);
      }

      // Objects.equal treats two nulls as equal, so a stored null selection checks any location
      // with a null volume ID.
      if (Objects.equal(location.getVolumeId(), _storageUtils.getSelectedLocationVolumeId())) {
        viewHolder.radioButton.setChecked(true);
      } else {
        viewHolder.radioButton.setChecked(false);
      }
      
      return convertView;
    }

    @Override
    public long getItemId(int position) {
      // The position doubles as the ID, so IDs are not stable across refreshes that change the
      // list.
      return position;
    }

    @Override
    public Object getItem(int position) {
      return _locations.get(position);
    }

    @Override
    public int getCount() {
      // Until the first load finishes, _locations is null and the list shows no rows.
      return _locations == null ? 0 : _locations.size();
    }
    
    @Override
    public boolean isEnabled(int position) {
      // Disabling unwritable rows keeps them from being clicked, so onItemClick cannot select a
      // location marked as removed.
      StorageLocation location = (StorageLocation)getItem(position);
      return location.canWrite();
    }
    
  };

  class ViewHolder {
    TextView sizeView;
    TextView titleView;
    RadioButton radioButton;
  }

}
