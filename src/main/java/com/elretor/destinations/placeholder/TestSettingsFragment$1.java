package com.elretor.destinations.placeholder;

import android.view.View;
import android.widget.AdapterView;

class TestSettingsFragment$1 implements AdapterView.OnItemClickListener {
    final TestSettingsFragment fragment;

    TestSettingsFragment$1(TestSettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {}
}
