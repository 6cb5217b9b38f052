package jp.pelrelin.pro.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import jp.pelrelin.pro.data.db.AppDatabase;
import jp.pelrelin.pro.data.db.dao.DictionaryDao;

/**
 * Exposes AppModule.provideDictionaryDao as a binding and takes the database from its provider on
 * each get().
 */
public final class AppModule_ProvideDictionaryDaoFactory implements Factory<DictionaryDao> {
  private final Provider<AppDatabase> databaseProvider;

  public AppModule_ProvideDictionaryDaoFactory(Provider<AppDatabase> databaseProvider) {
    this.databaseProvider = databaseProvider;
  }

  @Override
  public DictionaryDao get() {
    return provideDictionaryDao(databaseProvider.get());
  }

  public static AppModule_ProvideDictionaryDaoFactory create(Provider<AppDatabase> databaseProvider) {
    return new AppModule_ProvideDictionaryDaoFactory(databaseProvider);
  }

  public static DictionaryDao provideDictionaryDao(AppDatabase database) {
    // A null from the module method throws NullPointerException here instead of reaching an
    // injection site.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideDictionaryDao(database));
  }
}
