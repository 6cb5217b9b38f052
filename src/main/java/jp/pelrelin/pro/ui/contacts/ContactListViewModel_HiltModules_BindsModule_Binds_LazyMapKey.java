/*
 * Holds the fully qualified class name used as the lazy key for BindsModule's entry.
 */
package jp.pelrelin.pro.ui.contacts;

public final class ContactListViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static ContactListViewModel keepFieldType;

  public static String lazyClassKeyName = "jp.pelrelin.pro.ui.contacts.ContactListViewModel";
}
