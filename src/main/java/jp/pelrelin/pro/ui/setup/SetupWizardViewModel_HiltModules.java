/*
 * Holds two Dagger modules that share one key, the class of SetupWizardViewModel. One binds the
 * view model into a map of ViewModel entries, and the other puts true into a map of Boolean
 * entries under that same key.
 */
package jp.pelrelin.pro.ui.setup;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class SetupWizardViewModel_HiltModules {
  private SetupWizardViewModel_HiltModules() {
  }

  @dagger.Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(SetupWizardViewModel.class)
    public abstract ViewModel binds(SetupWizardViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(SetupWizardViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
