/*
 * Lets the dependency injector create ChromeParser as a singleton; get only calls the no-argument
 * constructor, as the parser has no injected fields.
 */
package com.elretor.destinations.chrome;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * Dagger binding for {@link ChromeParser}.
 */
public final class ChromeParser$$InjectAdapter extends Binding<ChromeParser> implements Provider<ChromeParser> {

  public ChromeParser$$InjectAdapter() {
    super("com.elretor.destinations.chrome.ChromeParser", "members/com.elretor.destinations.chrome.ChromeParser", true, ChromeParser.class);
  }

  @Override
  public ChromeParser get() {
    ChromeParser result = new ChromeParser();
    return result;
  }

}
