package jp.pelrelin.pro.service;

import dagger.internal.Factory;

import javax.inject.Provider;

import jp.pelrelin.pro.domain.repository.RecordingRepository;

/**
 * Supplies DuplicateDetector with the recording repository, which is resolved only when get()
 * runs.
 */
public final class DuplicateDetector_Factory implements Factory<DuplicateDetector> {
  private final Provider<RecordingRepository> recordingRepositoryProvider;

  public DuplicateDetector_Factory(Provider<RecordingRepository> recordingRepositoryProvider) {
    this.recordingRepositoryProvider = recordingRepositoryProvider;
  }

  @Override
  public DuplicateDetector get() {
    // Each call fetches the repository and constructs a new detector, so no detector is reused.
    return newInstance(recordingRepositoryProvider.get());
  }

  public static DuplicateDetector_Factory create(
      Provider<RecordingRepository> recordingRepositoryProvider) {
    return new DuplicateDetector_Factory(recordingRepositoryProvider);
  }

  public static DuplicateDetector newInstance(RecordingRepository recordingRepository) {
    return new DuplicateDetector(recordingRepository);
  }
}
