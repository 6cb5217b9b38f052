/*
 * Builds TranscriptionWorker objects from the Context and WorkerParameters of each work run,
 * together with a RecordingRepository and a WhisperModelManager taken from Dagger providers. It
 * does not implement Dagger's Factory, because get needs two arguments that exist only when the
 * work starts; the assisted-factory implementation calls get at that point.
 */
package jp.pelrelin.pro.whisper;

import android.content.Context;

import androidx.work.WorkerParameters;

import javax.inject.Provider;

import jp.pelrelin.pro.domain.repository.RecordingRepository;

public final class TranscriptionWorker_Factory {
  private final Provider<RecordingRepository> recordingRepositoryProvider;

  private final Provider<WhisperModelManager> whisperModelManagerProvider;

  public TranscriptionWorker_Factory(
      Provider<RecordingRepository> recordingRepositoryProvider,
      Provider<WhisperModelManager> whisperModelManagerProvider) {
    this.recordingRepositoryProvider = recordingRepositoryProvider;
    this.whisperModelManagerProvider = whisperModelManagerProvider;
  }

  /**
   * The providers are queried on every call, so the bindings' scopes decide whether workers share
   * a repository or model manager.
   */
  public TranscriptionWorker get(Context appContext, WorkerParameters workerParams) {
    return newInstance(appContext, workerParams, recordingRepositoryProvider.get(), whisperModelManagerProvider.get());
  }

  public static TranscriptionWorker_Factory create(
      Provider<RecordingRepository> recordingRepositoryProvider,
      Provider<WhisperModelManager> whisperModelManagerProvider) {
    return new TranscriptionWorker_Factory(recordingRepositoryProvider, whisperModelManagerProvider);
  }

  /**
   * Skips the providers, so the caller must pass every dependency itself.
   */
  public static TranscriptionWorker newInstance(Context appContext, WorkerParameters workerParams,
      RecordingRepository recordingRepository, WhisperModelManager whisperModelManager) {
    return new TranscriptionWorker(appContext, workerParams, recordingRepository, whisperModelManager);
  }
}
