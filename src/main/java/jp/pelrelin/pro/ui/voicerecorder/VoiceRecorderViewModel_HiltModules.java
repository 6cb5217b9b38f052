/*
 * Adds VoiceRecorderViewModel to two Dagger map multibindings under one lazy class key.
 * BindsModule maps the key to the view model, typed as ViewModel, and KeyModule maps the same key
 * to true. Each nested module has a private constructor, so neither can be instantiated.
 */
package jp.pelrelin.pro.ui.voicerecorder;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class VoiceRecorderViewModel_HiltModules {
  private VoiceRecorderViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(VoiceRecorderViewModel.class)
    public abstract ViewModel binds(VoiceRecorderViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(VoiceRecorderViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
