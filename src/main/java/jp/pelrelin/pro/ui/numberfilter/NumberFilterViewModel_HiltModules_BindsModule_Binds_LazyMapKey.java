/*
 * Keeps, as a plain string, the class name matching the LazyClassKey on BindsModule.binds, plus a
 * field typed with that class.
 */
package jp.pelrelin.pro.ui.numberfilter;

/**
 * An MapKey for type "jp.pelrelin.pro.ui.numberfilter.NumberFilterViewModel"
 *
 * @see NumberFilterViewModel
 */
public final class NumberFilterViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "jp.pelrelin.pro.ui.numberfilter.NumberFilterViewModel";

  static NumberFilterViewModel keepFieldType;
}
