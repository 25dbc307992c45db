package com.elretor.destinations.operation.download;

import com.elretor.destinations.chrome.ChromeCustomization;
import com.elretor.destinations.logging.LoggingService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding from the members/ lookup to the dependencies and parents necessary for injectMembers() and getDependencies().
 *
 **/
public final class ManifestJsonDownloadOperation$$InjectAdapter
    extends Binding<ManifestJsonDownloadOperation>
    implements MembersInjector<ManifestJsonDownloadOperation>
{
    private Binding<LoggingService> _loggingService;
    private Binding<ChromeCustomization> _chromeCustomization;
    private Binding<AbstractDynamicContentDownloadOperation> supertype;

    public ManifestJsonDownloadOperation$$InjectAdapter()
    {
        // The provide key is null, so this adapter only performs member injection for the
        // operation.
        super(null, "members/com.elretor.destinations.operation.download.ManifestJsonDownloadOperation", false, ManifestJsonDownloadOperation.class);
    }

    /**
    * Used internally to initialize the bindings that {@code injectMembers()} and {@code getDependencies()} will use.
    *
    * @param linker The linker that JIT Bindings should be registered with.
    */
    @Override
    public void attach(Linker linker)
    {
        // Each injected field gets its own binding, requested with this class as the requirer for
        // error reporting. The class loader of this adapter is used to load it.
        _loggingService = (Binding<LoggingService>)linker.requestBinding("com.elretor.destinations.logging.LoggingService", ManifestJsonDownloadOperation.class, getClass().getClassLoader());
        _chromeCustomization = (Binding<ChromeCustomization>)linker.requestBinding("com.elretor.destinations.chrome.ChromeCustomization", ManifestJsonDownloadOperation.class, getClass().getClassLoader());
        // The superclass members are resolved as a library binding with mustHaveInjections false,
        // so the parent operation need not declare @Inject fields.
        supertype = (Binding<AbstractDynamicContentDownloadOperation>)linker.requestBinding("members/com.elretor.destinations.operation.download.AbstractDynamicContentDownloadOperation", ManifestJsonDownloadOperation.class, getClass().getClassLoader(), false, true);
    }

    /**
    * Returns the binding's dependencies.
    *
    * @param getBindings Set to add statically linked object graph dependencies bindings to this set.
    * @param injectMembersBindings Set to add members injection dependencies bindings to this set.
    */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        // All three bindings go into the members set. Nothing goes into getBindings because the
        // object is built by its own constructor rather than by the graph.
        injectMembersBindings.add(_loggingService);
        injectMembersBindings.add(_chromeCustomization);
        injectMembersBindings.add(supertype);
    }

    /**
    * Injects any member fields on the given object.
    *
    * @param object An object with members to be injected.
    */
    @Override
    public void injectMembers(ManifestJsonDownloadOperation object)
    {
        // Both fields are assigned before the superclass members are injected. Any parent fields
        // are filled in last.
        object._loggingService = _loggingService.get();
        object._chromeCustomization = _chromeCustomization.get();
        supertype.injectMembers(object);
    }
}
