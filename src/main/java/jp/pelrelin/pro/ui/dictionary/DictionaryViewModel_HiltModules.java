/*
 * Registers DictionaryViewModel under its class as a lazy map key in two Dagger map bindings.
 * BindsModule maps the key to the view model itself, typed as ViewModel, and KeyModule maps the
 * same key to a boolean.
 */
package jp.pelrelin.pro.ui.dictionary;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class DictionaryViewModel_HiltModules {
  private DictionaryViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(DictionaryViewModel.class)
    public abstract ViewModel binds(DictionaryViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(DictionaryViewModel.class)
    public static boolean provide() {
      // Always true, so this entry records only that the key is present.
      return true;
    }
  }
}
