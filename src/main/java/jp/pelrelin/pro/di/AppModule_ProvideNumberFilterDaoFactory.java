package jp.pelrelin.pro.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import jp.pelrelin.pro.data.db.AppDatabase;
import jp.pelrelin.pro.data.db.dao.NumberFilterDao;

/**
 * Exposes AppModule.provideNumberFilterDao as a binding and takes the database from its provider
 * on each get().
 */
public final class AppModule_ProvideNumberFilterDaoFactory implements Factory<NumberFilterDao> {
  private final Provider<AppDatabase> databaseProvider;

  public AppModule_ProvideNumberFilterDaoFactory(Provider<AppDatabase> databaseProvider) {
    this.databaseProvider = databaseProvider;
  }

  @Override
  public NumberFilterDao get() {
    return provideNumberFilterDao(databaseProvider.get());
  }

  public static AppModule_ProvideNumberFilterDaoFactory create(
      Provider<AppDatabase> databaseProvider) {
    return new AppModule_ProvideNumberFilterDaoFactory(databaseProvider);
  }

  public static NumberFilterDao provideNumberFilterDao(AppDatabase database) {
    // A null from the module method throws NullPointerException here instead of reaching an
    // injection site.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideNumberFilterDao(database));
  }
}
