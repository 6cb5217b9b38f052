/*
 * Holds the fully qualified class name used as the lazy key for KeyModule's entry.
 */
package jp.pelrelin.pro.ui.contacts;

public final class ContactListViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static ContactListViewModel keepFieldType;

  public static String lazyClassKeyName = "jp.pelrelin.pro.ui.contacts.ContactListViewModel";
}
