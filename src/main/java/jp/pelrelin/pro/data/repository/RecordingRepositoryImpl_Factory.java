package jp.pelrelin.pro.data.repository;

import dagger.internal.Factory;

import javax.inject.Provider;

import jp.pelrelin.pro.data.db.dao.RecordingDao;
import jp.pelrelin.pro.data.db.dao.TagDao;
import jp.pelrelin.pro.data.db.dao.TranscriptionDao;

/**
 * Supplies RecordingRepositoryImpl with its three DAOs, none of which is resolved before get()
 * runs.
 */
public final class RecordingRepositoryImpl_Factory implements Factory<RecordingRepositoryImpl> {
  private final Provider<RecordingDao> recordingDaoProvider;

  private final Provider<TranscriptionDao> transcriptionDaoProvider;

  private final Provider<TagDao> tagDaoProvider;

  public RecordingRepositoryImpl_Factory(Provider<RecordingDao> recordingDaoProvider,
      Provider<TranscriptionDao> transcriptionDaoProvider, Provider<TagDao> tagDaoProvider) {
    this.recordingDaoProvider = recordingDaoProvider;
    this.transcriptionDaoProvider = transcriptionDaoProvider;
    this.tagDaoProvider = tagDaoProvider;
  }

  @Override
  public RecordingRepositoryImpl get() {
    // All three providers are queried on every call, so each get() yields a new repository.
    // Whether the DAOs are shared depends on how they are bound.
    return newInstance(recordingDaoProvider.get(), transcriptionDaoProvider.get(), tagDaoProvider.get());
  }

  public static RecordingRepositoryImpl_Factory create(
      Provider<RecordingDao> recordingDaoProvider,
      Provider<TranscriptionDao> transcriptionDaoProvider, Provider<TagDao> tagDaoProvider) {
    return new RecordingRepositoryImpl_Factory(recordingDaoProvider, transcriptionDaoProvider, tagDaoProvider);
  }

  /**
   * Argument order follows the constructor: recording, then transcription, then tag.
   */
  public static RecordingRepositoryImpl newInstance(RecordingDao recordingDao,
      TranscriptionDao transcriptionDao, TagDao tagDao) {
    return new RecordingRepositoryImpl(recordingDao, transcriptionDao, tagDao);
  }
}
