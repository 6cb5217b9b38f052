package jp.pelrelin.pro.ui.dictionary;

/**
 * An MapKey for type "jp.pelrelin.pro.ui.dictionary.DictionaryViewModel"
 *
 * @see DictionaryViewModel
 */
public final class DictionaryViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "jp.pelrelin.pro.ui.dictionary.DictionaryViewModel";

  /**
   * Never assigned here; only its declared type ties this key to DictionaryViewModel.
   */
  static DictionaryViewModel keepFieldType;
}
