/*
 * Holds the class name used as the lazy map key for the binds entry as a string.
 */
package jp.pelrelin.pro.ui.tags;

public final class TagManagementViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static TagManagementViewModel keepFieldType;

  public static String lazyClassKeyName = "jp.pelrelin.pro.ui.tags.TagManagementViewModel";
}
