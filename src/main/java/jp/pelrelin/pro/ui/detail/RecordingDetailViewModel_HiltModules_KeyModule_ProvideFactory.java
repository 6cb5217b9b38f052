/*
 * Supplies KeyModule's map value as a Dagger factory. create() always returns the one instance
 * held by InstanceHolder. get() and the static provide() delegate to KeyModule.provide(), and
 * get() boxes the result as a Boolean.
 */
package jp.pelrelin.pro.ui.detail;

import dagger.internal.Factory;

public final class RecordingDetailViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static RecordingDetailViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return RecordingDetailViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final RecordingDetailViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new RecordingDetailViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
