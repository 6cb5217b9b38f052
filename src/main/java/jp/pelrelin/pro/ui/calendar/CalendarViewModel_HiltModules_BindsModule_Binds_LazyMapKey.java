/*
 * Holds the class name string used as BindsModule's lazy map key.
 */
package jp.pelrelin.pro.ui.calendar;

public final class CalendarViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static CalendarViewModel keepFieldType;

  public static String lazyClassKeyName = "jp.pelrelin.pro.ui.calendar.CalendarViewModel";
}
