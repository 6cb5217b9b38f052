/*
 * Supplies LanguageManager objects to Dagger through one shared factory object; each get builds a
 * new LanguageManager with its no-argument constructor.
 */
package jp.pelrelin.pro.whisper;

import dagger.internal.Factory;

public final class LanguageManager_Factory implements Factory<LanguageManager> {
  @Override
  public LanguageManager get() {
    return newInstance();
  }

  public static LanguageManager_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static LanguageManager newInstance() {
    return new LanguageManager();
  }

  /**
   * The JVM creates INSTANCE on first use of this holder, during a create call.
   */
  private static final class InstanceHolder {
    private static final LanguageManager_Factory INSTANCE = new LanguageManager_Factory();
  }
}
