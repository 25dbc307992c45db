/*
 * Dagger binding that builds the singleton ApplicationOpenHelper. attach looks up the Context,
 * UpgradeHelper and superclass members bindings from the linker, and getDependencies reports them.
 * get constructs the helper from the Context and then fills its fields through injectMembers.
 * attach must run before get or injectMembers, because the binding fields start out null.
 */
package com.elretor.destinations.persistence;

import android.content.Context;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code com.elretor.destinations.persistence.ApplicationOpenHelper}:
 * <pre>
 * public class ApplicationOpenHelper {
 *   public ApplicationOpenHelper(Context context);
 * }
 * </pre>
 */
public final class ApplicationOpenHelper$$InjectAdapter extends Binding<ApplicationOpenHelper> implements MembersInjector<ApplicationOpenHelper>, Provider<ApplicationOpenHelper>{
  private Binding<Context> parameter_context;

  // Other binding relationships.
  private Binding<UpgradeHelper> field__upgradeHelper;
  private Binding<OrmLiteSqliteOpenHelper> supertype;

  public ApplicationOpenHelper$$InjectAdapter() {
    // The true flag marks the binding as a singleton, matching @Singleton on the class, so the
    // linker keeps one instance.
    super("com.elretor.destinations.persistence.ApplicationOpenHelper", "members/com.elretor.destinations.persistence.ApplicationOpenHelper", true, ApplicationOpenHelper.class);
  }

  @Override public void attach(Linker linker) {
    parameter_context = (Binding<Context>) linker.requestBinding("android.content.Context", ApplicationOpenHelper.class, getClass().getClassLoader());
    field__upgradeHelper = (Binding<UpgradeHelper>) linker.requestBinding("com.elretor.destinations.persistence.UpgradeHelper", ApplicationOpenHelper.class, getClass().getClassLoader());
    // The members/ key asks only for the OrmLiteSqliteOpenHelper members injector, and the false
    // flag lets that supertype have no injectable fields.
    supertype = (Binding<OrmLiteSqliteOpenHelper>)linker.requestBinding("members/com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper", ApplicationOpenHelper.class, getClass().getClassLoader(), false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The Context is the only binding needed to construct the helper, so it alone goes in the get
    // set; the other two are used only by injectMembers.
    getBindings.add(parameter_context);
    injectMembersBindings.add(field__upgradeHelper);
    injectMembersBindings.add(supertype);
  }

  @Override public ApplicationOpenHelper get() {
    ApplicationOpenHelper result = new ApplicationOpenHelper(parameter_context.get());
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(ApplicationOpenHelper object) {
    // The subclass field is set first, then the supertype injector fills any fields declared
    // higher up.
    object._upgradeHelper = field__upgradeHelper.get();
    supertype.injectMembers(object);
  }
}
