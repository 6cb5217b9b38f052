package jp.pelrelin.pro.ui.dictionary;

/**
 * An MapKey for type "jp.pelrelin.pro.ui.dictionary.DictionaryViewModel"
 *
 * @see DictionaryViewModel
 */
public final class DictionaryViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  /**
   * The class name as text lets the map key match without loading the class.
   */
  public static String lazyClassKeyName = "jp.pelrelin.pro.ui.dictionary.DictionaryViewModel";

  static DictionaryViewModel keepFieldType;
}
