/*
 * Builds ContactListViewModel instances for Dagger. The constructor keeps a recording repository
 * provider, get() takes a repository from it, and the static newInstance hands that repository to
 * the view model constructor, so it can also be called without a factory.
 */
package jp.pelrelin.pro.ui.contacts;

import dagger.internal.Factory;

import javax.inject.Provider;

import jp.pelrelin.pro.domain.repository.RecordingRepository;

public final class ContactListViewModel_Factory implements Factory<ContactListViewModel> {
  private final Provider<RecordingRepository> recordingRepositoryProvider;

  public ContactListViewModel_Factory(
      Provider<RecordingRepository> recordingRepositoryProvider) {
    this.recordingRepositoryProvider = recordingRepositoryProvider;
  }

  @Override
  public ContactListViewModel get() {
    // The provider is queried on each call, so every get() returns a separate view model.
    return newInstance(recordingRepositoryProvider.get());
  }

  public static ContactListViewModel_Factory create(
      Provider<RecordingRepository> recordingRepositoryProvider) {
    return new ContactListViewModel_Factory(recordingRepositoryProvider);
  }

  public static ContactListViewModel newInstance(RecordingRepository recordingRepository) {
    return new ContactListViewModel(recordingRepository);
  }
}
