/*
 * Places TranscriptionEditorViewModel into two Dagger maps keyed lazily by its class. BindsModule
 * binds the key to the view model as a ViewModel, and KeyModule binds the same key to the boolean
 * true.
 */
package jp.pelrelin.pro.ui.editor;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class TranscriptionEditorViewModel_HiltModules {
  private TranscriptionEditorViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(TranscriptionEditorViewModel.class)
    public abstract ViewModel binds(TranscriptionEditorViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(TranscriptionEditorViewModel.class)
    public static boolean provide() {
      // Constant value; only the key's presence in the map carries information.
      return true;
    }
  }
}
