/*
 * Lets the Dagger object graph supply FolioXmlReader: get calls its no-argument constructor and
 * runs injectMembers, which, like getDependencies, is empty since the reader declares no injected
 * fields or dependencies.
 */
package com.elretor.destinations.articlemodel.parser;

import dagger.MembersInjector;
import dagger.internal.Binding;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding representing an object that can be injected.
 */
public final class FolioXmlReader$$InjectAdapter extends Binding<FolioXmlReader> implements MembersInjector<FolioXmlReader>, Provider<FolioXmlReader> {

  public FolioXmlReader$$InjectAdapter() {
    // The key pair covers provision and members injection; true makes the binding a singleton,
    // matching @Singleton on the reader.
    super("com.elretor.destinations.articlemodel.parser.FolioXmlReader", "members/com.elretor.destinations.articlemodel.parser.FolioXmlReader", true, FolioXmlReader.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
  }

  @Override
  public FolioXmlReader get() {
    FolioXmlReader result = new FolioXmlReader();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(FolioXmlReader object) {
  }
}
