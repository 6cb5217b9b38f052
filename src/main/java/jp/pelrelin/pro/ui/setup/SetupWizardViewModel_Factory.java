/*
 * Builds SetupWizardViewModel instances for Dagger from four providers: an Android Context, app
 * preferences, the audio test manager and the Whisper model manager. create wraps them in a
 * factory, get resolves each one, and newInstance calls the constructor directly.
 */
package jp.pelrelin.pro.ui.setup;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import jp.pelrelin.pro.data.preferences.AppPreferences;
import jp.pelrelin.pro.service.AudioTestManager;
import jp.pelrelin.pro.whisper.WhisperModelManager;

public final class SetupWizardViewModel_Factory implements Factory<SetupWizardViewModel> {
  private final Provider<Context> contextProvider;

  private final Provider<AppPreferences> appPreferencesProvider;

  private final Provider<AudioTestManager> audioTestManagerProvider;

  private final Provider<WhisperModelManager> whisperModelManagerProvider;

  /**
   * Only stores the providers; nothing is resolved until get runs.
   */
  public SetupWizardViewModel_Factory(Provider<Context> contextProvider,
      Provider<AppPreferences> appPreferencesProvider,
      Provider<AudioTestManager> audioTestManagerProvider,
      Provider<WhisperModelManager> whisperModelManagerProvider) {
    this.contextProvider = contextProvider;
    this.appPreferencesProvider = appPreferencesProvider;
    this.audioTestManagerProvider = audioTestManagerProvider;
    this.whisperModelManagerProvider = whisperModelManagerProvider;
  }

  @Override
  public SetupWizardViewModel get() {
    // Every call fetches all four providers again, in constructor order, and yields a new view
    // model. The arguments are passed by position, so their order must match newInstance.
    return newInstance(contextProvider.get(), appPreferencesProvider.get(), audioTestManagerProvider.get(), whisperModelManagerProvider.get());
  }

  public static SetupWizardViewModel_Factory create(Provider<Context> contextProvider,
      Provider<AppPreferences> appPreferencesProvider,
      Provider<AudioTestManager> audioTestManagerProvider,
      Provider<WhisperModelManager> whisperModelManagerProvider) {
    return new SetupWizardViewModel_Factory(contextProvider, appPreferencesProvider, audioTestManagerProvider, whisperModelManagerProvider);
  }

  /**
   * Static, so the view model can be built from dependencies already in hand without going through
   * providers.
   */
  public static SetupWizardViewModel newInstance(Context context,
      AppPreferences appPreferences, AudioTestManager audioTestManager,
      WhisperModelManager whisperModelManager) {
    return new SetupWizardViewModel(context, appPreferences, audioTestManager, whisperModelManager);
  }
}
