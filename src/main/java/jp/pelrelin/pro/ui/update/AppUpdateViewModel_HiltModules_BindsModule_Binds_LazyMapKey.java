/*
 * Stores the binds entry's lazy map key as a class-name string.
 */
package jp.pelrelin.pro.ui.update;

public final class AppUpdateViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static AppUpdateViewModel keepFieldType;

  public static String lazyClassKeyName = "jp.pelrelin.pro.ui.update.AppUpdateViewModel";
}
