/*
 * Holds the class name string used as the lazy map key for the binding of RecordingListViewModel.
 */
package jp.pelrelin.pro.ui.recordings;

public final class RecordingListViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static RecordingListViewModel keepFieldType;

  public static String lazyClassKeyName = "jp.pelrelin.pro.ui.recordings.RecordingListViewModel";
}
