package jp.pelrelin.pro.service;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Creates an ApkDownloadManager around the provided Context.
 */
public final class ApkDownloadManager_Factory implements Factory<ApkDownloadManager> {
  private final Provider<Context> contextProvider;

  public ApkDownloadManager_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public ApkDownloadManager get() {
    // The Context is resolved per call, and every call builds a new manager.
    return newInstance(contextProvider.get());
  }

  public static ApkDownloadManager_Factory create(Provider<Context> contextProvider) {
    return new ApkDownloadManager_Factory(contextProvider);
  }

  public static ApkDownloadManager newInstance(Context context) {
    return new ApkDownloadManager(context);
  }
}
