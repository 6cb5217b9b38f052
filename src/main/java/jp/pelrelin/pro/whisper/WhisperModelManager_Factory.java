/*
 * Supplies WhisperModelManager objects to Dagger, building each one from a Context taken from the
 * injected provider; create returns a new factory on every call, not a shared one.
 */
package jp.pelrelin.pro.whisper;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class WhisperModelManager_Factory implements Factory<WhisperModelManager> {
  private final Provider<Context> contextProvider;

  public WhisperModelManager_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public WhisperModelManager get() {
    // The Context is fetched again on each get, and a new manager is built every time.
    return newInstance(contextProvider.get());
  }

  public static WhisperModelManager_Factory create(Provider<Context> contextProvider) {
    return new WhisperModelManager_Factory(contextProvider);
  }

  public static WhisperModelManager newInstance(Context context) {
    return new WhisperModelManager(context);
  }
}
