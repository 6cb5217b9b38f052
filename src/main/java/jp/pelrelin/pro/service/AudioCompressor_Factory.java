package jp.pelrelin.pro.service;

import dagger.internal.Factory;

public final class AudioCompressor_Factory implements Factory<AudioCompressor> {
  @Override
  public AudioCompressor get() {
    return newInstance();
  }

  public static AudioCompressor_Factory create() {
    // The factory holds no state, so one shared instance serves every caller.
    return InstanceHolder.INSTANCE;
  }

  public static AudioCompressor newInstance() {
    return new AudioCompressor();
  }

  /**
   * Defers creating that instance until create() first runs.
   */
  private static final class InstanceHolder {
    private static final AudioCompressor_Factory INSTANCE = new AudioCompressor_Factory();
  }
}
