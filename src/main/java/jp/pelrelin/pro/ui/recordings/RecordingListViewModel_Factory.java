/*
 * Builds RecordingListViewModel instances for Dagger by pulling a recording repository and a tag
 * repository from providers and passing them to the view model constructor. create wraps the two
 * providers in a factory, get resolves them on request, and newInstance does the plain
 * construction so it can also be called with repositories already in hand.
 */
package jp.pelrelin.pro.ui.recordings;

import dagger.internal.Factory;

import javax.inject.Provider;

import jp.pelrelin.pro.domain.repository.RecordingRepository;
import jp.pelrelin.pro.domain.repository.TagRepository;

public final class RecordingListViewModel_Factory implements Factory<RecordingListViewModel> {
  private final Provider<RecordingRepository> recordingRepositoryProvider;

  private final Provider<TagRepository> tagRepositoryProvider;

  public RecordingListViewModel_Factory(Provider<RecordingRepository> recordingRepositoryProvider,
      Provider<TagRepository> tagRepositoryProvider) {
    this.recordingRepositoryProvider = recordingRepositoryProvider;
    this.tagRepositoryProvider = tagRepositoryProvider;
  }

  @Override
  public RecordingListViewModel get() {
    // Both providers are queried on every call, recording first and then tag, and a new view model
    // is returned each time.
    return newInstance(recordingRepositoryProvider.get(), tagRepositoryProvider.get());
  }

  public static RecordingListViewModel_Factory create(
      Provider<RecordingRepository> recordingRepositoryProvider,
      Provider<TagRepository> tagRepositoryProvider) {
    return new RecordingListViewModel_Factory(recordingRepositoryProvider, tagRepositoryProvider);
  }

  public static RecordingListViewModel newInstance(RecordingRepository recordingRepository,
      TagRepository tagRepository) {
    return new RecordingListViewModel(recordingRepository, tagRepository);
  }
}
