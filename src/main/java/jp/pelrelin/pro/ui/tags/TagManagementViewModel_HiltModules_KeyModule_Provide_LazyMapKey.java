/*
 * Holds the class name used as the lazy map key for the key-module entry as a string.
 */
package jp.pelrelin.pro.ui.tags;

public final class TagManagementViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static TagManagementViewModel keepFieldType;

  public static String lazyClassKeyName = "jp.pelrelin.pro.ui.tags.TagManagementViewModel";
}
