/*
 * Keeps, as a plain string, the view-model class name used as the key-module entry's lazy map key.
 */
package jp.pelrelin.pro.ui.voicerecorder;

public final class VoiceRecorderViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static VoiceRecorderViewModel keepFieldType;

  public static String lazyClassKeyName = "jp.pelrelin.pro.ui.voicerecorder.VoiceRecorderViewModel";
}
