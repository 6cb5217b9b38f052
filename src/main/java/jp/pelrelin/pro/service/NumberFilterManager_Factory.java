package jp.pelrelin.pro.service;

import dagger.internal.Factory;

import javax.inject.Provider;

import jp.pelrelin.pro.data.db.dao.NumberFilterDao;

/**
 * Supplies NumberFilterManager with its DAO, which is resolved only when get() runs.
 */
public final class NumberFilterManager_Factory implements Factory<NumberFilterManager> {
  private final Provider<NumberFilterDao> numberFilterDaoProvider;

  public NumberFilterManager_Factory(Provider<NumberFilterDao> numberFilterDaoProvider) {
    this.numberFilterDaoProvider = numberFilterDaoProvider;
  }

  @Override
  public NumberFilterManager get() {
    // Each call fetches the DAO and constructs a new manager, so filter state is never shared
    // through this factory.
    return newInstance(numberFilterDaoProvider.get());
  }

  public static NumberFilterManager_Factory create(
      Provider<NumberFilterDao> numberFilterDaoProvider) {
    return new NumberFilterManager_Factory(numberFilterDaoProvider);
  }

  public static NumberFilterManager newInstance(NumberFilterDao numberFilterDao) {
    return new NumberFilterManager(numberFilterDao);
  }
}
