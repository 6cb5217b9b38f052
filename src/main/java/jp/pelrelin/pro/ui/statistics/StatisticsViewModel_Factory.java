/*
 * Builds StatisticsViewModel objects for Dagger. get() asks the stored provider for a
 * RecordingRepository on every call and passes it to newInstance, which calls the constructor
 * directly. create wraps a provider in a new factory, and newInstance can also be called on its
 * own when a repository is already at hand.
 */
package jp.pelrelin.pro.ui.statistics;

import dagger.internal.Factory;

import javax.inject.Provider;

import jp.pelrelin.pro.domain.repository.RecordingRepository;

public final class StatisticsViewModel_Factory implements Factory<StatisticsViewModel> {
  private final Provider<RecordingRepository> recordingRepositoryProvider;

  public StatisticsViewModel_Factory(Provider<RecordingRepository> recordingRepositoryProvider) {
    this.recordingRepositoryProvider = recordingRepositoryProvider;
  }

  @Override
  public StatisticsViewModel get() {
    return newInstance(recordingRepositoryProvider.get());
  }

  public static StatisticsViewModel_Factory create(
      Provider<RecordingRepository> recordingRepositoryProvider) {
    return new StatisticsViewModel_Factory(recordingRepositoryProvider);
  }

  public static StatisticsViewModel newInstance(RecordingRepository recordingRepository) {
    return new StatisticsViewModel(recordingRepository);
  }
}
