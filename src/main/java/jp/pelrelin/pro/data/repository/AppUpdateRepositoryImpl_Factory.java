package jp.pelrelin.pro.data.repository;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Builds an AppUpdateRepositoryImpl from a Context that is looked up only when needed.
 */
public final class AppUpdateRepositoryImpl_Factory implements Factory<AppUpdateRepositoryImpl> {
  private final Provider<Context> contextProvider;

  public AppUpdateRepositoryImpl_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public AppUpdateRepositoryImpl get() {
    // Each call resolves the Context and constructs a new repository, so nothing is cached here.
    return newInstance(contextProvider.get());
  }

  public static AppUpdateRepositoryImpl_Factory create(Provider<Context> contextProvider) {
    return new AppUpdateRepositoryImpl_Factory(contextProvider);
  }

  public static AppUpdateRepositoryImpl newInstance(Context context) {
    return new AppUpdateRepositoryImpl(context);
  }
}
