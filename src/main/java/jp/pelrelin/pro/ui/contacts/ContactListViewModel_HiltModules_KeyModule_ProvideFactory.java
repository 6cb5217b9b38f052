/*
 * Supplies KeyModule's map value as a Dagger factory. create() returns one shared instance held by
 * InstanceHolder. get() and the static provide() both delegate to KeyModule.provide(), and get()
 * boxes the result as a Boolean.
 */
package jp.pelrelin.pro.ui.contacts;

import dagger.internal.Factory;

public final class ContactListViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static ContactListViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ContactListViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    private static final ContactListViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ContactListViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
