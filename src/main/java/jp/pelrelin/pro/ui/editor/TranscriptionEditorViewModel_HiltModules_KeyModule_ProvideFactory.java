/*
 * Dagger factory for KeyModule's boolean entry. get returns the boxed result of KeyModule.provide,
 * and create returns one lazily built shared instance.
 */
package jp.pelrelin.pro.ui.editor;

import dagger.internal.Factory;

public final class TranscriptionEditorViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static TranscriptionEditorViewModel_HiltModules_KeyModule_ProvideFactory create() {
    // The holder's static field is set during class initialization, which the JVM performs once,
    // on first use of INSTANCE.
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return TranscriptionEditorViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final TranscriptionEditorViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new TranscriptionEditorViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
