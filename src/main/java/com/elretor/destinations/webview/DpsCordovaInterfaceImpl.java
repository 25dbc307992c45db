package com.elretor.destinations.webview;

import android.content.Intent;

import com.elretor.destinations.utils.DpsActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPlugin;

/**
 * An implementation of Interface to handle default callbacks when starting an activity
 *
 * Since the Cordova's directly implement some logic to start a new activity instead of using interface,
 * we extend this class and add handling to dispatch the activity/permission result to our Cordova Plugin
 */
public class DpsCordovaInterfaceImpl extends CordovaInterfaceImpl {

    private final DpsActivity _dpsActivity;

    public DpsCordovaInterfaceImpl(final DpsWebViewContext dpsWebViewContext) {
        // Each instance built this way gets its own cached thread pool.
        this(dpsWebViewContext, Executors.newCachedThreadPool());
    }

    public DpsCordovaInterfaceImpl(final DpsWebViewContext dpsWebViewContext, final ExecutorService threadPool) {
        super(dpsWebViewContext.getDpsActivity(), threadPool);
        _dpsActivity = dpsWebViewContext.getDpsActivity();
    }

    /**
     * This method overrides the default implementation in order to let the {@link DpsActivity}
     * start an activity for the result instead of calling the default activity method.
     */
    @Override
    public void startActivityForResult(final CordovaPlugin command, final Intent intent, final int requestCode) {
        // Registered before starting so the result reaches this plugin; cleared on failure so no
        // later result reaches a plugin whose request never started.
        setActivityResultCallback(command);
        try {
            _dpsActivity.startActivityForResult(this, intent, requestCode, null);
        } catch (RuntimeException e) {
            activityResultCallback = null;
            throw e;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void requestPermission(final CordovaPlugin plugin, final int requestCode, final String permission) {
        final String[] permissions = { permission };
        requestPermissions(plugin, requestCode, permissions);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void requestPermissions(final CordovaPlugin plugin, final int requestCode, final String[] permissions) {
        // Registered under the request code before asking, so the result can be matched to the
        // plugin.
        permissionResultCallbacks.registerCallback(plugin, requestCode);
        _dpsActivity.requestPermissions(this, permissions, requestCode);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object onMessage(final String id, final Object data) {
        // No messages are handled; every message yields null.
        return null;
    }
}
