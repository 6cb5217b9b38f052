package jp.pelrelin.pro.service;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Creates a ContactResolver around the provided Context.
 */
public final class ContactResolver_Factory implements Factory<ContactResolver> {
  private final Provider<Context> contextProvider;

  public ContactResolver_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public ContactResolver get() {
    // Resolves the Context per call and builds a new resolver each time.
    return newInstance(contextProvider.get());
  }

  public static ContactResolver_Factory create(Provider<Context> contextProvider) {
    return new ContactResolver_Factory(contextProvider);
  }

  public static ContactResolver newInstance(Context context) {
    return new ContactResolver(context);
  }
}
