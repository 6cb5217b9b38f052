/*
 * Builds CalendarViewModel instances for Dagger. The constructor stores a provider for the
 * recording repository, get() takes a repository from it, and the static newInstance passes that
 * repository to the view model constructor.
 */
package jp.pelrelin.pro.ui.calendar;

import dagger.internal.Factory;

import javax.inject.Provider;

import jp.pelrelin.pro.domain.repository.RecordingRepository;

public final class CalendarViewModel_Factory implements Factory<CalendarViewModel> {
  private final Provider<RecordingRepository> recordingRepositoryProvider;

  public CalendarViewModel_Factory(Provider<RecordingRepository> recordingRepositoryProvider) {
    this.recordingRepositoryProvider = recordingRepositoryProvider;
  }

  @Override
  public CalendarViewModel get() {
    // The provider is asked again on every call, so each get() builds a new view model.
    return newInstance(recordingRepositoryProvider.get());
  }

  public static CalendarViewModel_Factory create(
      Provider<RecordingRepository> recordingRepositoryProvider) {
    return new CalendarViewModel_Factory(recordingRepositoryProvider);
  }

  public static CalendarViewModel newInstance(RecordingRepository recordingRepository) {
    return new CalendarViewModel(recordingRepository);
  }
}
