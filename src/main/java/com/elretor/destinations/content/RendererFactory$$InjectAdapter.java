/*
 * Dagger binding that both creates RendererFactory and injects its fields. attach resolves five
 * bindings. getDependencies puts the BackgroundExecutor among the get bindings, because it is a
 * constructor argument, and the other four among the members bindings. get builds the factory from
 * the executor and then calls injectMembers to fill pdf manager, bitmap factory, thread utils and
 * file utils.
 */
package com.elretor.destinations.content;

import com.elretor.destinations.image.BitmapFactory;
import com.elretor.destinations.pdf.PdfManager;
import com.elretor.destinations.utils.FileUtils;
import com.elretor.destinations.utils.concurrent.BackgroundExecutor;
import com.elretor.destinations.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding that creates RendererFactory and injects its @Inject-annotated members.
 */
public final class RendererFactory$$InjectAdapter extends Binding<RendererFactory> implements MembersInjector<RendererFactory>, Provider<RendererFactory> {
  /**
   * Supplies the executor passed to the RendererFactory constructor, which builds both schedulers
   * on it.
   */
  private Binding<BackgroundExecutor> parameter_executor;
  private Binding<PdfManager> field__pdfManager;
  private Binding<BitmapFactory> field__bitmapFactory;
  private Binding<ThreadUtils> field__threadUtils;
  private Binding<FileUtils> field__fileUtils;

  public RendererFactory$$InjectAdapter() {
    // Has both a provide key and a members key and is marked IS_SINGLETON, so Dagger keeps one
    // factory instance and shares it.
    super("com.elretor.destinations.content.RendererFactory", "members/com.elretor.destinations.content.RendererFactory", IS_SINGLETON, RendererFactory.class);
  }

  @Override public void attach(Linker linker) {
    parameter_executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.elretor.destinations.utils.concurrent.BackgroundExecutor", RendererFactory.class, getClass().getClassLoader());
    field__pdfManager = (Binding<PdfManager>) linker.requestBinding("com.elretor.destinations.pdf.PdfManager", RendererFactory.class, getClass().getClassLoader());
    field__bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("com.elretor.destinations.image.BitmapFactory", RendererFactory.class, getClass().getClassLoader());
    field__threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.elretor.destinations.utils.concurrent.ThreadUtils", RendererFactory.class, getClass().getClassLoader());
    field__fileUtils = (Binding<FileUtils>) linker.requestBinding("com.elretor.destinations.utils.FileUtils", RendererFactory.class, getClass().getClassLoader());
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The executor is listed as a get binding, since it is needed at construction; the four field
    // bindings are listed as members bindings, since they are needed only afterwards.
    getBindings.add(parameter_executor);
    injectMembersBindings.add(field__pdfManager);
    injectMembersBindings.add(field__bitmapFactory);
    injectMembersBindings.add(field__threadUtils);
    injectMembersBindings.add(field__fileUtils);
  }

  @Override public RendererFactory get() {
    // The constructor runs first, so the @Inject fields are still unset during it; they are filled
    // only by the injectMembers call on the next line.
    RendererFactory result = new RendererFactory(parameter_executor.get());
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(RendererFactory object) {
    // Each field gets whatever its own binding's get returns, so whether these objects are shared
    // depends on how those bindings are scoped.
    object._pdfManager = field__pdfManager.get();
    object._bitmapFactory = field__bitmapFactory.get();
    object._threadUtils = field__threadUtils.get();
    object._fileUtils = field__fileUtils.get();
  }
}
