/*
 * Dagger factory for KeyModule's boolean entry: get boxes KeyModule.provide's constant, and create
 * hands out one shared instance held in a nested class.
 */
package jp.pelrelin.pro.ui.numberfilter;

import dagger.internal.Factory;

public final class NumberFilterViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static NumberFilterViewModel_HiltModules_KeyModule_ProvideFactory create() {
    // InstanceHolder defers construction until first access; class initialization runs once, so
    // each caller gets the same object.
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return NumberFilterViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final NumberFilterViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new NumberFilterViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
