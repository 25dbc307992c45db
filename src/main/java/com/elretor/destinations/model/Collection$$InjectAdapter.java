/*
 * Supplies Collection instances and fills their injected fields through Dagger's binding graph.
 * attach must run first. It asks the Linker for one binding per injected Collection field, plus a
 * members-only binding for the ContentElement superclass. getDependencies then reports all seven
 * bindings so the graph can be validated and linked. get builds a Collection with the no-argument
 * constructor and passes it to injectMembers. injectMembers sets the six Collection fields and
 * then hands the object to the ContentElement binding for the inherited fields.
 */
package com.elretor.destinations.model;

import com.elretor.destinations.entitlement.EntitlementService;
import com.elretor.destinations.model.factory.EntityFactory;
import com.elretor.destinations.signal.SignalFactory;
import com.elretor.destinations.utils.DeviceUtils;
import com.elretor.destinations.utils.EntityDeliveryServiceParser;
import com.elretor.destinations.utils.FileUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class Collection$$InjectAdapter extends Binding<Collection> implements MembersInjector<Collection>, Provider<Collection>
{
    private Binding<EntityDeliveryServiceParser> _entityParser;
    private Binding<EntityFactory> _entityFactory;
    private Binding<FileUtils> _fileUtils;
    private Binding<DeviceUtils> _deviceUtils;
    private Binding<SignalFactory> _signalFactory;
    private Binding<EntitlementService> _entitlementService;

    private Binding<ContentElement> supertype;

    public Collection$$InjectAdapter()
    {
        // The first key names what this adapter provides and the second what it injects. false
        // marks the binding as not a singleton, so each get call returns a new Collection.
        super("com.elretor.destinations.model.Collection", "members/com.elretor.destinations.model.Collection", false,
            Collection.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker)
    {
        // Each key is a fully qualified class name. Collection.class is passed as the requester,
        // and this adapter's class loader is used to look the binding up.
        _entityParser =
            (Binding<EntityDeliveryServiceParser>) linker.requestBinding(
                "com.elretor.destinations.utils.EntityDeliveryServiceParser", Collection.class,
                getClass().getClassLoader());
        _entityFactory =
            (Binding<EntityFactory>) linker.requestBinding("com.elretor.destinations.model.factory.EntityFactory",
                Collection.class, getClass().getClassLoader());
        _fileUtils =
            (Binding<FileUtils>) linker.requestBinding("com.elretor.destinations.utils.FileUtils", Collection.class,
                getClass().getClassLoader());
        _deviceUtils =
            (Binding<DeviceUtils>) linker.requestBinding("com.elretor.destinations.utils.DeviceUtils", Collection.class,
                getClass().getClassLoader());
        _signalFactory =
            (Binding<SignalFactory>) linker.requestBinding("com.elretor.destinations.signal.SignalFactory",
                Collection.class, getClass().getClassLoader());
        _entitlementService =
            (Binding<EntitlementService>) linker.requestBinding(
                "com.elretor.destinations.entitlement.EntitlementService", Collection.class, getClass().getClassLoader());

        // The members/ prefix asks only for field injection into the superclass, not for a
        // provider of ContentElement objects.
        supertype =
            (Binding<ContentElement>) linker.requestBinding("members/com.elretor.destinations.model.ContentElement",
                Collection.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        // All seven bindings are listed as members-injection dependencies and none as provision
        // dependencies, because the adapter only fills fields of an existing object.
        injectMembersBindings.add(_entityParser);
        injectMembersBindings.add(_entityFactory);
        injectMembersBindings.add(_fileUtils);
        injectMembersBindings.add(_deviceUtils);
        injectMembersBindings.add(_signalFactory);
        injectMembersBindings.add(_entitlementService);

        injectMembersBindings.add(supertype);
    }

    @Override
    public Collection get()
    {
        // The no-argument constructor leaves every descriptor-driven field at its default.
        Collection result = new Collection();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(Collection object)
    {
        // Fields are assigned directly, so they must stay non-private and in this package.
        object._entityParser = _entityParser.get();
        object._entityFactory = _entityFactory.get();
        object._fileUtils = _fileUtils.get();
        object._deviceUtils = _deviceUtils.get();
        object._signalFactory = _signalFactory.get();
        object._entitlementService = _entitlementService.get();

        // Superclass fields are injected after Collection's own.
        supertype.injectMembers(object);
    }
}
