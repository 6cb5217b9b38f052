/*
 * Dagger factory for KeyModule's entry: get boxes the constant from KeyModule.provide, and create
 * returns a single shared instance from the nested holder.
 */
package jp.pelrelin.pro.ui.folder;

import dagger.internal.Factory;

public final class FolderViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static FolderViewModel_HiltModules_KeyModule_ProvideFactory create() {
    // The instance is built when InstanceHolder is first initialized, which happens once.
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return FolderViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final FolderViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new FolderViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
