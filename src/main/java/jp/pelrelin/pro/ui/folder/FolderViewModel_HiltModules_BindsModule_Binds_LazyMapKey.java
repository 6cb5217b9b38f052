package jp.pelrelin.pro.ui.folder;

/**
 * An MapKey for type "jp.pelrelin.pro.ui.folder.FolderViewModel"
 *
 * @see FolderViewModel
 */
public final class FolderViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  /**
   * The class name as text lets the map key match without loading the class.
   */
  public static String lazyClassKeyName = "jp.pelrelin.pro.ui.folder.FolderViewModel";

  static FolderViewModel keepFieldType;
}
