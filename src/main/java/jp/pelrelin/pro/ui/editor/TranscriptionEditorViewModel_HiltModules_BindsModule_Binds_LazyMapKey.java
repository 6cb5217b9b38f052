/*
 * Keeps, as a plain string, the class name matching the LazyClassKey on BindsModule.binds, plus a
 * field typed with that class.
 */
package jp.pelrelin.pro.ui.editor;

/**
 * An MapKey for type "jp.pelrelin.pro.ui.editor.TranscriptionEditorViewModel"
 *
 * @see TranscriptionEditorViewModel
 */
public final class TranscriptionEditorViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "jp.pelrelin.pro.ui.editor.TranscriptionEditorViewModel";

  static TranscriptionEditorViewModel keepFieldType;
}
