/*
 * Builds its layout in code: the device name, a status line and one toggle button. The proofing
 * state is never stored in a field. Each click and each resume asks the system whether
 * ProofingService is running as a started service. The toggle then sends the opposite action to
 * the service by explicit intent.
 */
package com.elretor.destinations.proofing;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elretor.destinations.MainApplication;
import com.elretor.destinations.R;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.utils.DeviceUtils;
import com.elretor.destinations.utils.DpsActivity;

import javax.inject.Inject;

/**
 * Desktop proofing screen. It shows the name this device announces over mDNS and starts or stops
 * ProofingService, whose notification leads back here.
 */
public class ProofingActivity extends DpsActivity {

    @Inject
    DeviceUtils _deviceUtils;

    private TextView _statusText = null;
    private Button _toggleButton = null;

    public ProofingActivity() {
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This is 16 dp in pixels, so at a density of 2.0 the padding is 32.
        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(padding, padding, padding, padding);

        TextView deviceName = new TextView(this);
        deviceName.setText(getString(R.string.proofing_device_name, _deviceUtils.getDeviceReadableName()));
        root.addView(deviceName);

        _statusText = new TextView(this);
        root.addView(_statusText);

        _toggleButton = new Button(this);
        _toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the live service state at click time, so the button flips what the service
                // is actually doing even if the views show an older state.
                setProofingEnabled(!isProofingServiceRunning());
            }
        });
        root.addView(_toggleButton);

        setContentView(root);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateViews(isProofingServiceRunning());
    }

    private void setProofingEnabled(boolean enabled) {
        DpsLog.d(DpsLogCategory.PROOFING, "Proofing %s by the user", enabled ? "enabled" : "disabled");
        // The action alone tells the service whether to enable or disable proofing.
        Intent intent = new Intent(enabled ? "dps.action.ENABLE_PROOFING" : "dps.action.DISABLE_PROOFING");
        intent.setClassName(ProofingService.PACKAGE_NAME, ProofingService.CANONICAL_CLASS_NAME);
        startService(intent);
        // Shows the requested state at once, without waiting for the service. onResume reads the
        // real state from the running-services list again.
        updateViews(enabled);
    }

    private void updateViews(boolean enabled) {
        _statusText.setText(enabled ? R.string.proofing_status_enabled : R.string.proofing_status_disabled);
        _toggleButton.setText(enabled ? R.string.proofing_disable : R.string.proofing_enable);
    }

    /**
     * The service stops itself on DISABLE_PROOFING, so a running service means proofing is on.
     */
    @SuppressWarnings("deprecation")
    private boolean isProofingServiceRunning() {
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            // Integer.MAX_VALUE sets no limit on how many running services are returned.
            for (ActivityManager.RunningServiceInfo info : activityManager.getRunningServices(Integer.MAX_VALUE)) {
                if (ProofingService.CANONICAL_CLASS_NAME.equals(info.service.getClassName())
                        && ProofingService.PACKAGE_NAME.equals(info.service.getPackageName())) {
                    // started is true only for a service started with startService, so a service
                    // that is only bound counts as off.
                    return info.started;
                }
            }
        }
        // No ActivityManager, or no matching entry in the list, means proofing is off.
        return false;
    }
}
