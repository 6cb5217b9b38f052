/*
 * Builds RecordingDetailViewModel instances for Dagger from seven dependencies: a saved state
 * handle, the recording and tag repositories, WorkManager, a bookmark DAO, an export manager and a
 * summary generator. The constructor and create() store one provider for each dependency. get()
 * asks each provider for a value, and newInstance() passes those values to the view model
 * constructor in a fixed order.
 */
package jp.pelrelin.pro.ui.detail;

import androidx.lifecycle.SavedStateHandle;
import androidx.work.WorkManager;

import dagger.internal.Factory;

import javax.inject.Provider;

import jp.pelrelin.pro.data.db.dao.BookmarkDao;
import jp.pelrelin.pro.domain.repository.RecordingRepository;
import jp.pelrelin.pro.domain.repository.TagRepository;
import jp.pelrelin.pro.service.ExportManager;
import jp.pelrelin.pro.whisper.SummaryGenerator;

public final class RecordingDetailViewModel_Factory implements Factory<RecordingDetailViewModel> {
  /**
   * Each dependency is stored as a provider, so it is requested only when get() builds a view
   * model, not when the factory is created.
   */
  private final Provider<SavedStateHandle> savedStateHandleProvider;

  private final Provider<RecordingRepository> recordingRepositoryProvider;

  private final Provider<TagRepository> tagRepositoryProvider;

  private final Provider<WorkManager> workManagerProvider;

  private final Provider<BookmarkDao> bookmarkDaoProvider;

  private final Provider<ExportManager> exportManagerProvider;

  private final Provider<SummaryGenerator> summaryGeneratorProvider;

  public RecordingDetailViewModel_Factory(Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<RecordingRepository> recordingRepositoryProvider,
      Provider<TagRepository> tagRepositoryProvider, Provider<WorkManager> workManagerProvider,
      Provider<BookmarkDao> bookmarkDaoProvider, Provider<ExportManager> exportManagerProvider,
      Provider<SummaryGenerator> summaryGeneratorProvider) {
    this.savedStateHandleProvider = savedStateHandleProvider;
    this.recordingRepositoryProvider = recordingRepositoryProvider;
    this.tagRepositoryProvider = tagRepositoryProvider;
    this.workManagerProvider = workManagerProvider;
    this.bookmarkDaoProvider = bookmarkDaoProvider;
    this.exportManagerProvider = exportManagerProvider;
    this.summaryGeneratorProvider = summaryGeneratorProvider;
  }

  @Override
  public RecordingDetailViewModel get() {
    // Each provider is called once per get(), in the constructor's parameter order. Every value
    // must stay in the position newInstance expects, because two arguments of the same type cannot
    // be told apart by the compiler if they are swapped.
    return newInstance(savedStateHandleProvider.get(), recordingRepositoryProvider.get(), tagRepositoryProvider.get(), workManagerProvider.get(), bookmarkDaoProvider.get(), exportManagerProvider.get(), summaryGeneratorProvider.get());
  }

  /**
   * Same as calling the constructor directly; it takes the seven providers in the same order as
   * the constructor.
   */
  public static RecordingDetailViewModel_Factory create(
      Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<RecordingRepository> recordingRepositoryProvider,
      Provider<TagRepository> tagRepositoryProvider, Provider<WorkManager> workManagerProvider,
      Provider<BookmarkDao> bookmarkDaoProvider, Provider<ExportManager> exportManagerProvider,
      Provider<SummaryGenerator> summaryGeneratorProvider) {
    return new RecordingDetailViewModel_Factory(savedStateHandleProvider, recordingRepositoryProvider, tagRepositoryProvider, workManagerProvider, bookmarkDaoProvider, exportManagerProvider, summaryGeneratorProvider);
  }

  /**
   * Usable without a factory instance. Its seven parameters map one to one onto the
   * RecordingDetailViewModel constructor, so adding a dependency means changing this signature
   * together with the fields, the constructor, create() and get().
   */
  public static RecordingDetailViewModel newInstance(SavedStateHandle savedStateHandle,
      RecordingRepository recordingRepository, TagRepository tagRepository,
      WorkManager workManager, BookmarkDao bookmarkDao, ExportManager exportManager,
      SummaryGenerator summaryGenerator) {
    return new RecordingDetailViewModel(savedStateHandle, recordingRepository, tagRepository, workManager, bookmarkDao, exportManager, summaryGenerator);
  }
}
