/*
 * Adds NumberFilterViewModel to two Dagger maps under a lazy class key. BindsModule maps the key
 * to the view model typed as ViewModel, and KeyModule maps the same key to the boolean true.
 */
package jp.pelrelin.pro.ui.numberfilter;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class NumberFilterViewModel_HiltModules {
  private NumberFilterViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(NumberFilterViewModel.class)
    public abstract ViewModel binds(NumberFilterViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(NumberFilterViewModel.class)
    public static boolean provide() {
      // Constant true; the entry signals only that the key is registered.
      return true;
    }
  }
}
