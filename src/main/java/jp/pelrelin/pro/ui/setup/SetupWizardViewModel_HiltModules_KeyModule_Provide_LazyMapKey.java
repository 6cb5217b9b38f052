/*
 * Holds the class name string that keys KeyModule's Boolean entry for SetupWizardViewModel.
 */
package jp.pelrelin.pro.ui.setup;

public final class SetupWizardViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static SetupWizardViewModel keepFieldType;

  public static String lazyClassKeyName = "jp.pelrelin.pro.ui.setup.SetupWizardViewModel";
}
