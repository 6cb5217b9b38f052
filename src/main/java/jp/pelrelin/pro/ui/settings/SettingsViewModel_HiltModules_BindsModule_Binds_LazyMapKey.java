/*
 * Holds the class name string used as the lazy map key for the binding of SettingsViewModel.
 */
package jp.pelrelin.pro.ui.settings;

public final class SettingsViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static SettingsViewModel keepFieldType;

  public static String lazyClassKeyName = "jp.pelrelin.pro.ui.settings.SettingsViewModel";
}
