/*
 * Acts as the Dagger members-injection binding for DpsDownloadRunnable. attach resolves the three
 * dependency bindings through the linker, getDependencies reports them as members-injection
 * dependencies, and injectMembers copies a value from each into the runnable's fields. attach must
 * run before injectMembers, since the binding fields start null.
 */
package com.elretor.destinations.downloadmanager;

import com.elretor.destinations.entitlement.EntitlementHelper;
import com.elretor.destinations.logging.LoggingService;
import com.elretor.destinations.utils.FileUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<DpsDownloadRunnable>} implementation for Dagger:
 * <ul>
 * <li>Injecting DpsDownloadRunnable's members.
 * </ul>
 */
public final class DpsDownloadRunnable$$InjectAdapter extends Binding<DpsDownloadRunnable> implements MembersInjector<DpsDownloadRunnable> {
    private Binding<EntitlementHelper> _entitlementHelper;
    private Binding<LoggingService> _loggingService;
    private Binding<FileUtils> _fileUtils;

    /**
     * The false argument marks this binding as not singleton-scoped.
     */
    public DpsDownloadRunnable$$InjectAdapter() {
        // Members only: the runnable is built by DpsDownloadRunnableFactory and injects itself.
        super(null, "members/com.elretor.destinations.downloadmanager.DpsDownloadRunnable", false, DpsDownloadRunnable.class);
    }

    public void attach(Linker linker) {
        // Each request names the dependency by its key and passes the runnable's class as the
        // requester, with this adapter's class loader.
        this._entitlementHelper = (Binding) linker.requestBinding("com.elretor.destinations.entitlement.EntitlementHelper", DpsDownloadRunnable.class, getClass().getClassLoader());
        this._loggingService = (Binding) linker.requestBinding("com.elretor.destinations.logging.LoggingService", DpsDownloadRunnable.class, getClass().getClassLoader());
        this._fileUtils = (Binding) linker.requestBinding("com.elretor.destinations.utils.FileUtils", DpsDownloadRunnable.class, getClass().getClassLoader());
    }

    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // They go into the members-injection set and not the provision set, because this binding
        // only fills fields.
        injectMembersBindings.add(this._entitlementHelper);
        injectMembersBindings.add(this._loggingService);
        injectMembersBindings.add(this._fileUtils);
    }

    public void injectMembers(DpsDownloadRunnable object) {
        // Each get() asks the linked binding for a value, so the runnable receives whatever scope
        // those bindings provide.
        object._entitlementHelper = this._entitlementHelper.get();
        object._loggingService = this._loggingService.get();
        object._fileUtils = this._fileUtils.get();
    }
}
