/*
 * Names, as a string, the view-model class used as the key-module entry's lazy map key.
 */
package jp.pelrelin.pro.ui.statistics;

public final class StatisticsViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static StatisticsViewModel keepFieldType;

  public static String lazyClassKeyName = "jp.pelrelin.pro.ui.statistics.StatisticsViewModel";
}
