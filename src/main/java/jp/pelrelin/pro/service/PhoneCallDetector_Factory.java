package jp.pelrelin.pro.service;

import android.content.Context;
import android.telephony.TelephonyManager;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Builds a PhoneCallDetector from a Context and a TelephonyManager, both taken from providers at
 * get() time.
 */
public final class PhoneCallDetector_Factory implements Factory<PhoneCallDetector> {
  private final Provider<Context> contextProvider;

  private final Provider<TelephonyManager> telephonyManagerProvider;

  public PhoneCallDetector_Factory(Provider<Context> contextProvider,
      Provider<TelephonyManager> telephonyManagerProvider) {
    this.contextProvider = contextProvider;
    this.telephonyManagerProvider = telephonyManagerProvider;
  }

  @Override
  public PhoneCallDetector get() {
    // Both providers are queried on every call, so each get() yields a new detector.
    return newInstance(contextProvider.get(), telephonyManagerProvider.get());
  }

  public static PhoneCallDetector_Factory create(Provider<Context> contextProvider,
      Provider<TelephonyManager> telephonyManagerProvider) {
    return new PhoneCallDetector_Factory(contextProvider, telephonyManagerProvider);
  }

  public static PhoneCallDetector newInstance(Context context,
      TelephonyManager telephonyManager) {
    // Context comes before TelephonyManager to match the constructor, and the differing types make
    // a swap fail to compile.
    return new PhoneCallDetector(context, telephonyManager);
  }
}
