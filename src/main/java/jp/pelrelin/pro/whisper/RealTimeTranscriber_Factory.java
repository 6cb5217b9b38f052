/*
 * Supplies RealTimeTranscriber objects to Dagger through one shared factory object; each get
 * builds a new RealTimeTranscriber with its no-argument constructor.
 */
package jp.pelrelin.pro.whisper;

import dagger.internal.Factory;

public final class RealTimeTranscriber_Factory implements Factory<RealTimeTranscriber> {
  @Override
  public RealTimeTranscriber get() {
    return newInstance();
  }

  public static RealTimeTranscriber_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static RealTimeTranscriber newInstance() {
    return new RealTimeTranscriber();
  }

  /**
   * The JVM creates INSTANCE on first use of this holder, during a create call.
   */
  private static final class InstanceHolder {
    private static final RealTimeTranscriber_Factory INSTANCE = new RealTimeTranscriber_Factory();
  }
}
