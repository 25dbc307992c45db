/*
 * Builds one checkable row per TestSetting, in enum order, and sets each row's check from the
 * preference named after that setting. When the fragment pauses, each row whose check differs from
 * its stored preference is logged and sent to TestService as an explicit intent. Rows that did not
 * change send nothing. Row index and enum order must line up, because both passes pair row i with
 * TestSetting.values()[i].
 */
package com.elretor.destinations.placeholder;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.elretor.destinations.MainApplication;
import com.elretor.destinations.content.MemoryManager;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.utils.PreferencesService;

import javax.inject.Inject;

/**
 * Lists every test setting as a checkable row. Rows toggle their own check state; the changed
 * settings are applied through TestService when the fragment pauses, which also keeps its
 * notification up to date.
 */
public class TestSettingsFragment extends ListFragment {

    @Inject
    PreferencesService _preferencesService;
    @Inject
    MemoryManager _memoryManager;

    public TestSettingsFragment() {
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        TestSetting[] settings = TestSetting.values();
        setListAdapter(new ArrayAdapter<TestSetting>(getActivity(),
                android.R.layout.simple_list_item_multiple_choice, settings));

        ListView listView = getListView();
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setOnItemClickListener(new IgnoreItemClickListener(this));
        for (int i = 0; i < settings.length; i++) {
            // A setting with no stored value starts unchecked.
            listView.setItemChecked(i, _preferencesService.getBoolean(settings[i].name, false));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        applySettings();
    }

    private void applySettings() {
        ListView listView = getListView();
        TestSetting[] settings = TestSetting.values();
        for (int i = 0; i < settings.length; i++) {
            TestSetting setting = settings[i];
            boolean enabled = listView.isItemChecked(i);
            // Compares against the stored value, not the value shown when the list was built, so a
            // row toggled twice sends nothing.
            if (enabled == _preferencesService.getBoolean(setting.name, false)) {
                continue;
            }

            DpsLog.i(DpsLogCategory.TEST, "Test setting %s set to %b", setting, enabled);
            // Only this setting also acts directly in this process, before its intent is sent.
            if (setting == TestSetting.SIMULATE_LOW_MEMORY_CONDITION) {
                _memoryManager.simulateLowMemoryCondition(enabled);
            }

            // TestService stores the value and refreshes its notification.
            Intent intent = new Intent();
            intent.setClassName(getActivity().getPackageName(), TestService.class.getCanonicalName());
            intent.setAction(setting.toString());
            // The new value travels as the intent's data, the text "true" or "false". For example,
            // unchecking a row whose stored value is true sends action setting.toString() with
            // data "false".
            intent.setData(android.net.Uri.parse(Boolean.toString(enabled)));
            getActivity().startService(intent);
        }
    }

    /**
     * Does nothing on click, because with CHOICE_MODE_MULTIPLE the ListView toggles the row's
     * check itself. The value is read back later in applySettings.
     */
    static class IgnoreItemClickListener implements AdapterView.OnItemClickListener {
        final TestSettingsFragment fragment;

        IgnoreItemClickListener(TestSettingsFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {}
    }
}
