/*
 * Provides the KeyModule map value through a Dagger factory. get() boxes provide(), which
 * delegates to KeyModule.provide() and so yields true. create() returns a single shared instance
 * that the nested holder class creates lazily when it is first touched.
 */
package jp.pelrelin.pro.ui.tags;

import dagger.internal.Factory;

public final class TagManagementViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static TagManagementViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return TagManagementViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final TagManagementViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new TagManagementViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
