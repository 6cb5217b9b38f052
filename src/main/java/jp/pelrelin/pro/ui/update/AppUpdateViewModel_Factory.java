/*
 * Builds AppUpdateViewModel objects for Dagger from three providers kept in final fields: one for
 * the update repository, one for the app preferences and one for the APK download manager. get()
 * pulls one value from each provider and forwards them to newInstance, which passes them to the
 * constructor in that same order. create builds a factory from the three providers without calling
 * them.
 */
package jp.pelrelin.pro.ui.update;

import dagger.internal.Factory;

import javax.inject.Provider;

import jp.pelrelin.pro.data.preferences.AppPreferences;
import jp.pelrelin.pro.domain.repository.AppUpdateRepository;
import jp.pelrelin.pro.service.ApkDownloadManager;

public final class AppUpdateViewModel_Factory implements Factory<AppUpdateViewModel> {
  private final Provider<AppUpdateRepository> appUpdateRepositoryProvider;

  private final Provider<AppPreferences> appPreferencesProvider;

  private final Provider<ApkDownloadManager> apkDownloadManagerProvider;

  public AppUpdateViewModel_Factory(
      Provider<AppUpdateRepository> appUpdateRepositoryProvider,
      Provider<AppPreferences> appPreferencesProvider,
      Provider<ApkDownloadManager> apkDownloadManagerProvider) {
    this.appUpdateRepositoryProvider = appUpdateRepositoryProvider;
    this.appPreferencesProvider = appPreferencesProvider;
    this.apkDownloadManagerProvider = apkDownloadManagerProvider;
  }

  @Override
  public AppUpdateViewModel get() {
    // Each call reads all three providers again, in repository, preferences, download-manager
    // order. Whether the objects are new or shared depends on each provider.
    return newInstance(appUpdateRepositoryProvider.get(), appPreferencesProvider.get(), apkDownloadManagerProvider.get());
  }

  public static AppUpdateViewModel_Factory create(
      Provider<AppUpdateRepository> appUpdateRepositoryProvider,
      Provider<AppPreferences> appPreferencesProvider,
      Provider<ApkDownloadManager> apkDownloadManagerProvider) {
    return new AppUpdateViewModel_Factory(appUpdateRepositoryProvider, appPreferencesProvider, apkDownloadManagerProvider);
  }

  /**
   * Can be used on its own when all three dependencies are already resolved, and bypasses the
   * providers entirely.
   */
  public static AppUpdateViewModel newInstance(AppUpdateRepository appUpdateRepository,
      AppPreferences appPreferences, ApkDownloadManager apkDownloadManager) {
    return new AppUpdateViewModel(appUpdateRepository, appPreferences, apkDownloadManager);
  }
}
