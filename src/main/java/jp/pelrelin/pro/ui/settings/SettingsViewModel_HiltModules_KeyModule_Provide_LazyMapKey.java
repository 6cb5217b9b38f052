/*
 * Holds the class name string that keys KeyModule's Boolean entry for SettingsViewModel.
 */
package jp.pelrelin.pro.ui.settings;

public final class SettingsViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static SettingsViewModel keepFieldType;

  public static String lazyClassKeyName = "jp.pelrelin.pro.ui.settings.SettingsViewModel";
}
