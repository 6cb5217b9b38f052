/*
 * Places RecordingDetailViewModel in two Dagger multibinding maps under one lazy class key.
 * BindsModule maps the key to the view model as a ViewModel, and KeyModule maps the same key to a
 * constant boolean.
 */
package jp.pelrelin.pro.ui.detail;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class RecordingDetailViewModel_HiltModules {
  private RecordingDetailViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(
        RecordingDetailViewModel.class
    )
    public abstract ViewModel binds(RecordingDetailViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(
        RecordingDetailViewModel.class
    )
    public static boolean provide() {
      // No input affects this value; it is the same constant on every call.
      return true;
    }
  }
}
