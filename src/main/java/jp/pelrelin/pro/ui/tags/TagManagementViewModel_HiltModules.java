/*
 * Adds TagManagementViewModel to two Dagger map multibindings under one lazy class key.
 * BindsModule maps that key to the view model as a ViewModel, and KeyModule maps the same key to
 * true. Both nested modules have private constructors and are used only through their annotated
 * methods.
 */
package jp.pelrelin.pro.ui.tags;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class TagManagementViewModel_HiltModules {
  private TagManagementViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(TagManagementViewModel.class)
    public abstract ViewModel binds(TagManagementViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(TagManagementViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
