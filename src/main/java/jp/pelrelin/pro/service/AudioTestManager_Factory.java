package jp.pelrelin.pro.service;

import dagger.internal.Factory;

public final class AudioTestManager_Factory implements Factory<AudioTestManager> {
  @Override
  public AudioTestManager get() {
    return newInstance();
  }

  public static AudioTestManager_Factory create() {
    // The factory holds no state, so one shared instance serves every caller.
    return InstanceHolder.INSTANCE;
  }

  public static AudioTestManager newInstance() {
    return new AudioTestManager();
  }

  /**
   * Defers creating that instance until create() first runs.
   */
  private static final class InstanceHolder {
    private static final AudioTestManager_Factory INSTANCE = new AudioTestManager_Factory();
  }
}
