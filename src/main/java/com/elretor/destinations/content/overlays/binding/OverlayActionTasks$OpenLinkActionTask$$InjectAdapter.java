/*
 * Sets the three injected fields of OpenLinkActionTask for Dagger. The linker calls attach first
 * to look up a binding for each field's type, then getDependencies so those bindings get linked,
 * and injectMembers last to copy each binding's value into the task. attach must have run before
 * injectMembers, or the binding fields are still null.
 */
package com.elretor.destinations.content.overlays.binding;

import com.elretor.destinations.utils.FileUtils;
import com.elretor.destinations.utils.SharedResourceUtils;
import com.elretor.destinations.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A '$$InjectAdapter' class for the {@code OverlayActionTasks$OpenLinkActionTask} type.
 * <p/>
 * <p/>
 * It provides a compile time proxy class for dependency injection.
 */
public final class OverlayActionTasks$OpenLinkActionTask$$InjectAdapter
    extends
    Binding
        <OverlayActionTasks.OpenLinkActionTask>
    implements
    MembersInjector
        <OverlayActionTasks.OpenLinkActionTask> {
  private Binding<FileUtils> _fileUtils;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<SharedResourceUtils> _sharedResourceUtils;

  public OverlayActionTasks$OpenLinkActionTask$$InjectAdapter() {
    // The null provide key and the "members/" key make this binding inject into an instance built
    // elsewhere rather than construct one; false marks it as not a singleton.
    super(null, "members/com.elretor.destinations.content.overlays.binding.OverlayActionTasks$OpenLinkActionTask", false,
        OverlayActionTasks.OpenLinkActionTask.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each key is the fully qualified type name; the task class is passed as the requester, and
    // this adapter's class loader is used to find the binding.
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.elretor.destinations.utils.FileUtils",
        OverlayActionTasks.OpenLinkActionTask.class, getClass().getClassLoader());
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.elretor.destinations.utils.concurrent.ThreadUtils", OverlayActionTasks.OpenLinkActionTask.class, getClass().getClassLoader());
    _sharedResourceUtils = (Binding<SharedResourceUtils>) linker.requestBinding("com.elretor.destinations.utils.SharedResourceUtils", OverlayActionTasks.OpenLinkActionTask.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // These are added as members-injection dependencies because they fill fields, not constructor
    // arguments; getBindings is left untouched.
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_sharedResourceUtils);
  }

  @Override
  public void injectMembers(OverlayActionTasks.OpenLinkActionTask object) {
    object._fileUtils = _fileUtils.get();
    object._threadUtils = _threadUtils.get();
    object._sharedResourceUtils = _sharedResourceUtils.get();
  }
}
