/*
 * Dagger binding that supplies DynamicContentManifestXmlReader; the true passed to Binding
 * registers it as a singleton, and it has no members to inject.
 */
package com.elretor.destinations.articlemodel.parser;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class DynamicContentManifestXmlReader$$InjectAdapter extends Binding<DynamicContentManifestXmlReader> implements Provider<DynamicContentManifestXmlReader> {
  public DynamicContentManifestXmlReader$$InjectAdapter() {
    super("com.elretor.destinations.articlemodel.parser.DynamicContentManifestXmlReader", "members/com.elretor.destinations.articlemodel.parser.DynamicContentManifestXmlReader", true, DynamicContentManifestXmlReader.class);
  }

  @Override
  public DynamicContentManifestXmlReader get() {
    // Each call to get builds a new reader through the no-argument constructor.
    DynamicContentManifestXmlReader result = new DynamicContentManifestXmlReader();
    return result;
  }
}
