/*
 * Supplies the Boolean map entry from KeyModule.provide through Dagger's Factory interface. The
 * factory holds no state, so create returns the same lazily created instance each time.
 */
package jp.pelrelin.pro.ui.recordings;

import dagger.internal.Factory;

public final class RecordingListViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static RecordingListViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return RecordingListViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final RecordingListViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new RecordingListViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
