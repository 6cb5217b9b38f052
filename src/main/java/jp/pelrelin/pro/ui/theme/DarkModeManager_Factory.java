/*
 * Creates DarkModeManager objects for Dagger. get() fetches a Context from the stored provider on
 * each call and passes it to newInstance, which invokes the constructor. create wraps a provider
 * in a new factory, and newInstance builds a manager straight from a given Context.
 */
package jp.pelrelin.pro.ui.theme;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class DarkModeManager_Factory implements Factory<DarkModeManager> {
  private final Provider<Context> contextProvider;

  public DarkModeManager_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public DarkModeManager get() {
    return newInstance(contextProvider.get());
  }

  public static DarkModeManager_Factory create(Provider<Context> contextProvider) {
    return new DarkModeManager_Factory(contextProvider);
  }

  public static DarkModeManager newInstance(Context context) {
    return new DarkModeManager(context);
  }
}
