package com.elretor.destinations.operation.update;

import com.elretor.destinations.configuration.SettingsService;
import com.elretor.destinations.entitlement.EntitlementHelper;
import com.elretor.destinations.model.factory.EntityFactory;
import com.elretor.destinations.operation.Operation;
import com.elretor.destinations.operation.VersionedEntityMimeTypes;
import com.elretor.destinations.utils.EntityDeliveryServiceParser;
import com.elretor.destinations.utils.HttpUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Provides a binding helper class for the EntityUpdateCheckOperation class for the project dependency injection.
 *
 */
public final class EntityUpdateCheckOperation$$InjectAdapter extends Binding<EntityUpdateCheckOperation> implements MembersInjector<EntityUpdateCheckOperation> {
	/**
	 * Constructor
	 */
	public EntityUpdateCheckOperation$$InjectAdapter() {
		// The members/ key with a null provide key registers this as a members injector only, and
		// the false flag marks it as not a singleton.
		super(null, "members/com.elretor.destinations.operation.update.EntityUpdateCheckOperation",
				false, EntityUpdateCheckOperation.class);
	}

	/**
	 * Used during Dagger's internal linking creating a dependency tree for binding. Requests injection annotated bindings from the object graph.
	 *
	 * @param linker The linker Dagger uses to connect binding helper classes together.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void attach(Linker linker) {
		// Each key is the fully qualified name of the type of an @Inject field in
		// EntityUpdateCheckOperation and must match it exactly.
		_httpUtils = (Binding<HttpUtils>) linker.requestBinding(
				"com.elretor.destinations.utils.HttpUtils", EntityUpdateCheckOperation.class, getClass().getClassLoader());
		_settingsService = (Binding<SettingsService>) linker.requestBinding(
				"com.elretor.destinations.configuration.SettingsService", EntityUpdateCheckOperation.class, getClass().getClassLoader());
		_entityFactory = (Binding<EntityFactory>) linker.requestBinding(
				"com.elretor.destinations.model.factory.EntityFactory", EntityUpdateCheckOperation.class, getClass().getClassLoader());
		_versionedMimeTypes = (Binding<VersionedEntityMimeTypes>) linker.requestBinding(
				"com.elretor.destinations.operation.VersionedEntityMimeTypes", EntityUpdateCheckOperation.class, getClass().getClassLoader());
		_entitlementHelper = (Binding<EntitlementHelper>) linker.requestBinding(
				"com.elretor.destinations.entitlement.EntitlementHelper", EntityUpdateCheckOperation.class, getClass().getClassLoader());
		_entityParser = (Binding<EntityDeliveryServiceParser>) linker.requestBinding(
				"com.elretor.destinations.utils.EntityDeliveryServiceParser", EntityUpdateCheckOperation.class, getClass().getClassLoader());
		// The Operation members binding lets injectMembers also fill the superclass's own @Inject
		// fields.
		supertype = (Binding<Operation>) linker.requestBinding(
				"members/com.elretor.destinations.operation.Operation", EntityUpdateCheckOperation.class, getClass().getClassLoader(), false, true);
	}

	/**
	 * Used during Dagger's internal linking creating a dependency tree for binding. Gets all dependencies for the EntityUpdateCheckOperation.
	 *
	 * @param getBindings Requestor (e.g. this adapter) is added to this list for retrieving dependencies.
	 * @param injectMembersBindings Injection request binding dependencies are added to this list.
	 */
	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		// Every binding goes into injectMembersBindings and none into getBindings, because this
		// adapter fills fields of an existing instance and never constructs one.
		injectMembersBindings.add(_httpUtils);
		injectMembersBindings.add(_settingsService);
		injectMembersBindings.add(_entityFactory);
		injectMembersBindings.add(_versionedMimeTypes);
		injectMembersBindings.add(_entitlementHelper);
		injectMembersBindings.add(_entityParser);
		injectMembersBindings.add(supertype);
	}

	/**
	 * Loads the injectable binding members for the EntityUpdateCheckOperation class.
	 *
	 * @param object The EntityUpdateCheckOperation instance.
	 */
	@Override
	public void injectMembers(EntityUpdateCheckOperation object) {
		// Direct assignment works only because the target fields are package-private and this
		// adapter is in the same package.
		object._httpUtils = _httpUtils.get();
		object._settingsService = _settingsService.get();
		object._entityFactory = _entityFactory.get();
		object._versionedMimeTypes = _versionedMimeTypes.get();
		object._entitlementHelper = _entitlementHelper.get();
		object._entityParser = _entityParser.get();
		// attach must have run before this call, since every binding field used here is set there.
		supertype.injectMembers(object);
	}

	private Binding<HttpUtils> _httpUtils;
	private Binding<SettingsService> _settingsService;
	private Binding<EntityFactory> _entityFactory;
	private Binding<VersionedEntityMimeTypes> _versionedMimeTypes;
	private Binding<EntitlementHelper> _entitlementHelper;
	private Binding<EntityDeliveryServiceParser> _entityParser;
	private Binding<Operation> supertype;
}
