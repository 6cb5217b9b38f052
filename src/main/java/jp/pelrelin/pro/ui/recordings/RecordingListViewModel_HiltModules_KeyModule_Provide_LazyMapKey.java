/*
 * Holds the class name string that keys KeyModule's Boolean entry for RecordingListViewModel.
 */
package jp.pelrelin.pro.ui.recordings;

public final class RecordingListViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static RecordingListViewModel keepFieldType;

  public static String lazyClassKeyName = "jp.pelrelin.pro.ui.recordings.RecordingListViewModel";
}
