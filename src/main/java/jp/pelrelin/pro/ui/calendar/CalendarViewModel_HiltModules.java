/*
 * Adds CalendarViewModel to two Dagger multibinding maps under the same lazy class key.
 * BindsModule maps the key to the view model, typed as ViewModel, and KeyModule maps it to a
 * boolean.
 */
package jp.pelrelin.pro.ui.calendar;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class CalendarViewModel_HiltModules {
  private CalendarViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(
        CalendarViewModel.class
    )
    public abstract ViewModel binds(CalendarViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(
        CalendarViewModel.class
    )
    public static boolean provide() {
      // The value is a constant, so this entry carries only its key.
      return true;
    }
  }
}
