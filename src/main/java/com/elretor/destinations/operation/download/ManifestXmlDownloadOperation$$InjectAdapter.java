/*
 * Dagger members-injection binding for ManifestXmlDownloadOperation. attach links LoggingService,
 * ChromeCustomization and the members binding of AbstractDynamicContentDownloadOperation.
 * getDependencies exposes all three to the linker. injectMembers sets the two fields and then
 * chains to the superclass binding, so inherited @Inject fields are filled too.
 */
package com.elretor.destinations.operation.download;

import com.elretor.destinations.chrome.ChromeCustomization;
import com.elretor.destinations.logging.LoggingService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Injection adapter.
 */

public final class ManifestXmlDownloadOperation$$InjectAdapter extends Binding<ManifestXmlDownloadOperation> implements MembersInjector<ManifestXmlDownloadOperation> {

    private Binding<LoggingService>                              _loggingService;
    private Binding<ChromeCustomization>                       _chromeCustomization;
    private Binding<AbstractDynamicContentDownloadOperation>     supertype;


    public ManifestXmlDownloadOperation$$InjectAdapter() {
        super(null, "members/com.elretor.destinations.operation.download.ManifestXmlDownloadOperation", false, ManifestXmlDownloadOperation.class);
    }


    @Override
    public void attach(Linker linker) {
        _loggingService = (Binding<LoggingService>) linker.requestBinding("com.elretor.destinations.logging.LoggingService",
                ManifestXmlDownloadOperation.class, getClass().getClassLoader());
        _chromeCustomization = (Binding<ChromeCustomization>) linker.requestBinding("com.elretor.destinations.chrome.ChromeCustomization",
                ManifestXmlDownloadOperation.class, getClass().getClassLoader());
        // The false and true flags allow the superclass to declare no injectable members and allow
        // this binding to be unused by entry points.
        supertype = (Binding<AbstractDynamicContentDownloadOperation>) linker.requestBinding("members/com.elretor.destinations.operation.download.AbstractDynamicContentDownloadOperation",
                ManifestXmlDownloadOperation.class, getClass().getClassLoader(), false, true);
    }


    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // These are field-injection dependencies, so none are added to getBindings.
        injectMembersBindings.add(_loggingService);
        injectMembersBindings.add(_chromeCustomization);
        injectMembersBindings.add(supertype);
    }


    @Override
    public void injectMembers(ManifestXmlDownloadOperation object) {
        object._loggingService = _loggingService.get();
        object._chromeCustomization = _chromeCustomization.get();
        // Runs after the subclass fields are set. The superclass binding injects whatever @Inject
        // fields that class declares.
        supertype.injectMembers(object);
    }

}
