/*
 * Holds two Dagger modules that share one key, the class of RecordingListViewModel. One binds the
 * view model into a map of ViewModel entries, and the other puts true into a map of Boolean
 * entries under that same key.
 */
package jp.pelrelin.pro.ui.recordings;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class RecordingListViewModel_HiltModules {
  private RecordingListViewModel_HiltModules() {
  }

  @dagger.Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(RecordingListViewModel.class)
    public abstract ViewModel binds(RecordingListViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(RecordingListViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
