package jp.pelrelin.pro.service;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import jp.pelrelin.pro.domain.repository.RecordingRepository;

/**
 * Builds a CloudBackupManager from a Context and the recording repository, both resolved on
 * demand.
 */
public final class CloudBackupManager_Factory implements Factory<CloudBackupManager> {
  private final Provider<Context> contextProvider;

  private final Provider<RecordingRepository> recordingRepositoryProvider;

  public CloudBackupManager_Factory(Provider<Context> contextProvider,
      Provider<RecordingRepository> recordingRepositoryProvider) {
    this.contextProvider = contextProvider;
    this.recordingRepositoryProvider = recordingRepositoryProvider;
  }

  @Override
  public CloudBackupManager get() {
    // Both dependencies are fetched on every call, Context first, so each get() returns a new
    // manager.
    return newInstance(contextProvider.get(), recordingRepositoryProvider.get());
  }

  public static CloudBackupManager_Factory create(Provider<Context> contextProvider,
      Provider<RecordingRepository> recordingRepositoryProvider) {
    return new CloudBackupManager_Factory(contextProvider, recordingRepositoryProvider);
  }

  public static CloudBackupManager newInstance(Context context,
      RecordingRepository recordingRepository) {
    // Parameter order must match the CloudBackupManager constructor.
    return new CloudBackupManager(context, recordingRepository);
  }
}
