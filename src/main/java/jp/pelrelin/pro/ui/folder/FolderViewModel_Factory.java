/*
 * Builds FolderViewModel objects for Dagger from a FolderDao provider and a RecordingDao provider.
 * get resolves both on each call and passes them to newInstance, which invokes the constructor, so
 * every call produces a separate view model.
 */
package jp.pelrelin.pro.ui.folder;

import dagger.internal.Factory;

import javax.inject.Provider;

import jp.pelrelin.pro.data.db.dao.FolderDao;
import jp.pelrelin.pro.data.db.dao.RecordingDao;

public final class FolderViewModel_Factory implements Factory<FolderViewModel> {
  private final Provider<FolderDao> folderDaoProvider;

  private final Provider<RecordingDao> recordingDaoProvider;

  public FolderViewModel_Factory(Provider<FolderDao> folderDaoProvider,
      Provider<RecordingDao> recordingDaoProvider) {
    this.folderDaoProvider = folderDaoProvider;
    this.recordingDaoProvider = recordingDaoProvider;
  }

  @Override
  public FolderViewModel get() {
    // Providers are resolved lazily here rather than at factory construction; the folder DAO must
    // come first to match the constructor.
    return newInstance(folderDaoProvider.get(), recordingDaoProvider.get());
  }

  public static FolderViewModel_Factory create(Provider<FolderDao> folderDaoProvider,
      Provider<RecordingDao> recordingDaoProvider) {
    return new FolderViewModel_Factory(folderDaoProvider, recordingDaoProvider);
  }

  public static FolderViewModel newInstance(FolderDao folderDao, RecordingDao recordingDao) {
    return new FolderViewModel(folderDao, recordingDao);
  }
}
