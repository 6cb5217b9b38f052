/*
 * Creates NumberFilterViewModel objects for Dagger from a provider of NumberFilterManager. get
 * obtains a manager from the provider each time and forwards it to newInstance, which calls the
 * constructor. Repeated get calls therefore return distinct view models.
 */
package jp.pelrelin.pro.ui.numberfilter;

import dagger.internal.Factory;

import javax.inject.Provider;

import jp.pelrelin.pro.service.NumberFilterManager;

public final class NumberFilterViewModel_Factory implements Factory<NumberFilterViewModel> {
  private final Provider<NumberFilterManager> numberFilterManagerProvider;

  public NumberFilterViewModel_Factory(
      Provider<NumberFilterManager> numberFilterManagerProvider) {
    this.numberFilterManagerProvider = numberFilterManagerProvider;
  }

  @Override
  public NumberFilterViewModel get() {
    // The manager is fetched at call time, so a change to the provider's binding takes effect on
    // the next view model built.
    return newInstance(numberFilterManagerProvider.get());
  }

  public static NumberFilterViewModel_Factory create(
      Provider<NumberFilterManager> numberFilterManagerProvider) {
    return new NumberFilterViewModel_Factory(numberFilterManagerProvider);
  }

  public static NumberFilterViewModel newInstance(NumberFilterManager numberFilterManager) {
    return new NumberFilterViewModel(numberFilterManager);
  }
}
