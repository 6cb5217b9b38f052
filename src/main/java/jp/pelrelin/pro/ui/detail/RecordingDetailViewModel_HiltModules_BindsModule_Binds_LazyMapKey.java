/*
 * Holds the fully qualified class name used as the lazy key for BindsModule's entry.
 */
package jp.pelrelin.pro.ui.detail;

public final class RecordingDetailViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static RecordingDetailViewModel keepFieldType;

  public static String lazyClassKeyName = "jp.pelrelin.pro.ui.detail.RecordingDetailViewModel";
}
