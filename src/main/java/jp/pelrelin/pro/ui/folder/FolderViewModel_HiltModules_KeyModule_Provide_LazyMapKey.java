package jp.pelrelin.pro.ui.folder;

/**
 * An MapKey for type "jp.pelrelin.pro.ui.folder.FolderViewModel"
 *
 * @see FolderViewModel
 */
public final class FolderViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "jp.pelrelin.pro.ui.folder.FolderViewModel";

  /**
   * Never assigned here; only its declared type ties this key to FolderViewModel.
   */
  static FolderViewModel keepFieldType;
}
