/*
 * Builds VoiceRecorderViewModel objects for Dagger from a Context provider and a
 * RecordingRepository provider. get() reads both providers, Context first, and passes the results
 * to newInstance, which calls the constructor with them in that order. create builds the factory
 * from the two providers without calling them.
 */
package jp.pelrelin.pro.ui.voicerecorder;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import jp.pelrelin.pro.domain.repository.RecordingRepository;

public final class VoiceRecorderViewModel_Factory implements Factory<VoiceRecorderViewModel> {
  private final Provider<Context> contextProvider;

  private final Provider<RecordingRepository> recordingRepositoryProvider;

  public VoiceRecorderViewModel_Factory(Provider<Context> contextProvider,
      Provider<RecordingRepository> recordingRepositoryProvider) {
    this.contextProvider = contextProvider;
    this.recordingRepositoryProvider = recordingRepositoryProvider;
  }

  @Override
  public VoiceRecorderViewModel get() {
    return newInstance(contextProvider.get(), recordingRepositoryProvider.get());
  }

  public static VoiceRecorderViewModel_Factory create(Provider<Context> contextProvider,
      Provider<RecordingRepository> recordingRepositoryProvider) {
    return new VoiceRecorderViewModel_Factory(contextProvider, recordingRepositoryProvider);
  }

  /**
   * Can be used on its own when both the Context and the repository are already resolved, and
   * skips the stored providers.
   */
  public static VoiceRecorderViewModel newInstance(Context context,
      RecordingRepository recordingRepository) {
    return new VoiceRecorderViewModel(context, recordingRepository);
  }
}
