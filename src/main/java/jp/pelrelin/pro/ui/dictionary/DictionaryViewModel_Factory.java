/*
 * Builds DictionaryViewModel objects for Dagger: get asks the stored provider for a DictionaryDao
 * and passes it to newInstance, which runs the constructor. Each call therefore yields a new view
 * model.
 */
package jp.pelrelin.pro.ui.dictionary;

import dagger.internal.Factory;

import javax.inject.Provider;

import jp.pelrelin.pro.data.db.dao.DictionaryDao;

public final class DictionaryViewModel_Factory implements Factory<DictionaryViewModel> {
  private final Provider<DictionaryDao> dictionaryDaoProvider;

  public DictionaryViewModel_Factory(Provider<DictionaryDao> dictionaryDaoProvider) {
    this.dictionaryDaoProvider = dictionaryDaoProvider;
  }

  @Override
  public DictionaryViewModel get() {
    // The provider is read here on each call, not in the constructor, so the DAO is obtained only
    // when a view model is actually requested.
    return newInstance(dictionaryDaoProvider.get());
  }

  public static DictionaryViewModel_Factory create(
      Provider<DictionaryDao> dictionaryDaoProvider) {
    return new DictionaryViewModel_Factory(dictionaryDaoProvider);
  }

  public static DictionaryViewModel newInstance(DictionaryDao dictionaryDao) {
    return new DictionaryViewModel(dictionaryDao);
  }
}
