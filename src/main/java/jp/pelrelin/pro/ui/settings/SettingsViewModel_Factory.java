/*
 * Builds SettingsViewModel instances for Dagger from six providers: an Android Context, the
 * settings repository, the Whisper model manager, the app lock manager, the dark mode manager and
 * app preferences. create stores the providers in a new factory, and get resolves each one in
 * constructor order. newInstance makes the bare constructor call for callers that already hold the
 * dependencies.
 */
package jp.pelrelin.pro.ui.settings;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import jp.pelrelin.pro.data.preferences.AppPreferences;
import jp.pelrelin.pro.domain.repository.SettingsRepository;
import jp.pelrelin.pro.service.AppLockManager;
import jp.pelrelin.pro.ui.theme.DarkModeManager;
import jp.pelrelin.pro.whisper.WhisperModelManager;

public final class SettingsViewModel_Factory implements Factory<SettingsViewModel> {
  private final Provider<Context> contextProvider;

  private final Provider<SettingsRepository> settingsRepositoryProvider;

  private final Provider<WhisperModelManager> whisperModelManagerProvider;

  private final Provider<AppLockManager> appLockManagerProvider;

  private final Provider<DarkModeManager> darkModeManagerProvider;

  private final Provider<AppPreferences> appPreferencesProvider;

  /**
   * Only stores the providers; nothing is resolved here, so each dependency is fetched or created
   * only when get runs.
   */
  public SettingsViewModel_Factory(Provider<Context> contextProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<WhisperModelManager> whisperModelManagerProvider,
      Provider<AppLockManager> appLockManagerProvider,
      Provider<DarkModeManager> darkModeManagerProvider,
      Provider<AppPreferences> appPreferencesProvider) {
    this.contextProvider = contextProvider;
    this.settingsRepositoryProvider = settingsRepositoryProvider;
    this.whisperModelManagerProvider = whisperModelManagerProvider;
    this.appLockManagerProvider = appLockManagerProvider;
    this.darkModeManagerProvider = darkModeManagerProvider;
    this.appPreferencesProvider = appPreferencesProvider;
  }

  @Override
  public SettingsViewModel get() {
    // Each call to get queries all six providers again and returns a new view model. The values
    // are passed by position, so the argument order must stay aligned with the parameter list of
    // newInstance.
    return newInstance(contextProvider.get(), settingsRepositoryProvider.get(), whisperModelManagerProvider.get(), appLockManagerProvider.get(), darkModeManagerProvider.get(), appPreferencesProvider.get());
  }

  public static SettingsViewModel_Factory create(Provider<Context> contextProvider,
      Provider<SettingsRepository> settingsRepositoryProvider,
      Provider<WhisperModelManager> whisperModelManagerProvider,
      Provider<AppLockManager> appLockManagerProvider,
      Provider<DarkModeManager> darkModeManagerProvider,
      Provider<AppPreferences> appPreferencesProvider) {
    return new SettingsViewModel_Factory(contextProvider, settingsRepositoryProvider, whisperModelManagerProvider, appLockManagerProvider, darkModeManagerProvider, appPreferencesProvider);
  }

  /**
   * Static, so the view model can be built without any providers by a caller that already has all
   * six dependencies.
   */
  public static SettingsViewModel newInstance(Context context,
      SettingsRepository settingsRepository, WhisperModelManager whisperModelManager,
      AppLockManager appLockManager, DarkModeManager darkModeManager,
      AppPreferences appPreferences) {
    return new SettingsViewModel(context, settingsRepository, whisperModelManager, appLockManager, darkModeManager, appPreferences);
  }
}
