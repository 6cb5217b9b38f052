/*
 * Enters FolderViewModel into two Dagger maps under its class as a lazy key. BindsModule maps the
 * key to the view model typed as ViewModel; KeyModule maps the same key to true.
 */
package jp.pelrelin.pro.ui.folder;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class FolderViewModel_HiltModules {
  private FolderViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(FolderViewModel.class)
    public abstract ViewModel binds(FolderViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(FolderViewModel.class)
    public static boolean provide() {
      // Always true; the entry marks only that FolderViewModel has a key.
      return true;
    }
  }
}
