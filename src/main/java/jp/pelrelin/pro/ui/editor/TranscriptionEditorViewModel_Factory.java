/*
 * Creates TranscriptionEditorViewModel objects for Dagger from two providers, one for a
 * SavedStateHandle and one for a TranscriptionDao. Each get resolves both providers and hands the
 * results to newInstance, which calls the constructor. The static create builds a factory from
 * providers, and newInstance builds a view model directly from ready values.
 */
package jp.pelrelin.pro.ui.editor;

import androidx.lifecycle.SavedStateHandle;

import dagger.internal.Factory;

import javax.inject.Provider;

import jp.pelrelin.pro.data.db.dao.TranscriptionDao;

public final class TranscriptionEditorViewModel_Factory implements Factory<TranscriptionEditorViewModel> {
  private final Provider<SavedStateHandle> savedStateHandleProvider;

  private final Provider<TranscriptionDao> transcriptionDaoProvider;

  public TranscriptionEditorViewModel_Factory(Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<TranscriptionDao> transcriptionDaoProvider) {
    this.savedStateHandleProvider = savedStateHandleProvider;
    this.transcriptionDaoProvider = transcriptionDaoProvider;
  }

  @Override
  public TranscriptionEditorViewModel get() {
    // Both providers are queried on every call, so each view model receives whatever handle and
    // DAO they return at that moment. The argument order must match the constructor: the handle
    // first, then the DAO.
    return newInstance(savedStateHandleProvider.get(), transcriptionDaoProvider.get());
  }

  public static TranscriptionEditorViewModel_Factory create(
      Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<TranscriptionDao> transcriptionDaoProvider) {
    return new TranscriptionEditorViewModel_Factory(savedStateHandleProvider, transcriptionDaoProvider);
  }

  public static TranscriptionEditorViewModel newInstance(SavedStateHandle savedStateHandle,
      TranscriptionDao transcriptionDao) {
    return new TranscriptionEditorViewModel(savedStateHandle, transcriptionDao);
  }
}
