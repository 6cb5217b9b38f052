package jp.pelrelin.pro.service;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import jp.pelrelin.pro.domain.repository.RecordingRepository;

/**
 * Builds an ExportManager from a Context and the recording repository, both taken from providers
 * at get() time.
 */
public final class ExportManager_Factory implements Factory<ExportManager> {
  private final Provider<Context> contextProvider;

  private final Provider<RecordingRepository> recordingRepositoryProvider;

  public ExportManager_Factory(Provider<Context> contextProvider,
      Provider<RecordingRepository> recordingRepositoryProvider) {
    this.contextProvider = contextProvider;
    this.recordingRepositoryProvider = recordingRepositoryProvider;
  }

  @Override
  public ExportManager get() {
    // Both dependencies are fetched on every call, so each get() returns a new manager.
    return newInstance(contextProvider.get(), recordingRepositoryProvider.get());
  }

  public static ExportManager_Factory create(Provider<Context> contextProvider,
      Provider<RecordingRepository> recordingRepositoryProvider) {
    return new ExportManager_Factory(contextProvider, recordingRepositoryProvider);
  }

  public static ExportManager newInstance(Context context, RecordingRepository recordingRepository) {
    // Parameter order must match the ExportManager constructor.
    return new ExportManager(context, recordingRepository);
  }
}
