/*
 * Serves the KeyModule map value through a Dagger factory. get() boxes the result of provide(),
 * which forwards to KeyModule.provide() and therefore returns true. create() hands back one shared
 * instance that the nested holder class builds on first access.
 */
package jp.pelrelin.pro.ui.statistics;

import dagger.internal.Factory;

public final class StatisticsViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static StatisticsViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return StatisticsViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final StatisticsViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new StatisticsViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
