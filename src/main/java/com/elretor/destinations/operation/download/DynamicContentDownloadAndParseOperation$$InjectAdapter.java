/*
 * Fills the four injected fields of a DynamicContentDownloadAndParseOperation, then hands the same
 * object to the binding for its parent class's fields. attach must run first, because it resolves
 * each binding by key through the Linker. getDependencies then reports those bindings for graph
 * checks. injectMembers copies each binding's value into the matching field before delegating up
 * the class hierarchy.
 */
package com.elretor.destinations.operation.download;

import com.elretor.destinations.chrome.ChromeCustomization;
import com.elretor.destinations.logging.LoggingService;
import com.elretor.destinations.utils.FontUtils;
import com.elretor.destinations.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dagger members injector for the {@code @Inject}-annotated fields of
 * {@link DynamicContentDownloadAndParseOperation}.
 *
 * @see DynamicContentDownloadAndParseOperation
 */
@SuppressWarnings("rawtypes")
public final class DynamicContentDownloadAndParseOperation$$InjectAdapter
        extends Binding<DynamicContentDownloadAndParseOperation> implements MembersInjector<DynamicContentDownloadAndParseOperation> {
    private Binding<BackgroundExecutor> _executor;
    private Binding<LoggingService> _loggingService;
    private Binding<ChromeCustomization> _chromeCustomization;
    private Binding<FontUtils> _fontUtils;
    /**
     * Binding for the fields declared on AbstractDynamicContentDownloadOperation, so that the
     * parent class's fields are injected as well.
     */
    private Binding<AbstractDynamicContentDownloadOperation> supertype;

    public DynamicContentDownloadAndParseOperation$$InjectAdapter() {
        // The null provide key and the "members/" key register this as a binding that only injects
        // fields into an existing object and cannot construct one; false means it is not a
        // singleton.
        super(null, "members/com.elretor.destinations.operation.download.DynamicContentDownloadAndParseOperation", false, DynamicContentDownloadAndParseOperation.class);
    }

    /**
     * Used internally to link bindings/providers together at run time
     * according to their dependency graph.
     */
    @Override
    @SuppressWarnings("unchecked") // Explicit cast to desired injectee
    public void attach(Linker linker) {
        _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.elretor.destinations.utils.concurrent.BackgroundExecutor", DynamicContentDownloadAndParseOperation.class, getClass().getClassLoader());
        _loggingService = (Binding<LoggingService>) linker.requestBinding("com.elretor.destinations.logging.LoggingService", DynamicContentDownloadAndParseOperation.class, getClass().getClassLoader());
        _chromeCustomization = (Binding<ChromeCustomization>) linker.requestBinding("com.elretor.destinations.chrome.ChromeCustomization", DynamicContentDownloadAndParseOperation.class, getClass().getClassLoader());
        _fontUtils = (Binding<FontUtils>) linker.requestBinding("com.elretor.destinations.utils.FontUtils", DynamicContentDownloadAndParseOperation.class, getClass().getClassLoader());
        // This request uses the "members/" key, so it asks for the parent class's field injector
        // rather than a provider of instances.
        supertype = (Binding<AbstractDynamicContentDownloadOperation>) linker.requestBinding("members/com.elretor.destinations.operation.download.AbstractDynamicContentDownloadOperation", DynamicContentDownloadAndParseOperation.class, getClass().getClassLoader(), false, true);
    }

    /**
     * Used internally to obtain dependency information, such as for cyclical
     * graph detection.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All five go into injectMembersBindings and none into getBindings, because this binding
        // only injects fields and never provides instances.
        injectMembersBindings.add(_executor);
        injectMembersBindings.add(_loggingService);
        injectMembersBindings.add(_chromeCustomization);
        injectMembersBindings.add(_fontUtils);
        injectMembersBindings.add(supertype);
    }

    /**
     * Injects the {@code @Inject} annotated fields of the given instance,
     * then delegates to the supertype's members injector.
     */
    @Override
    public void injectMembers(DynamicContentDownloadAndParseOperation object) {
        // The target fields are package-private, which is what lets this class in the same package
        // assign them directly; the operation's own fields are set first, then the parent class's.
        object._executor = _executor.get();
        object._loggingService = _loggingService.get();
        object._chromeCustomization = _chromeCustomization.get();
        object._fontUtils = _fontUtils.get();
        supertype.injectMembers(object);
    }

}
