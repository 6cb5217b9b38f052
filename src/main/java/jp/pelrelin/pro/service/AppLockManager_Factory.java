package jp.pelrelin.pro.service;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Creates an AppLockManager around the provided Context.
 */
public final class AppLockManager_Factory implements Factory<AppLockManager> {
  private final Provider<Context> contextProvider;

  public AppLockManager_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public AppLockManager get() {
    // The Context is resolved per call, and every call builds a new lock manager.
    return newInstance(contextProvider.get());
  }

  public static AppLockManager_Factory create(Provider<Context> contextProvider) {
    return new AppLockManager_Factory(contextProvider);
  }

  public static AppLockManager newInstance(Context context) {
    return new AppLockManager(context);
  }
}
