/*
 * Supplies SpeakerDiarizer objects to Dagger through one shared factory object; each get builds a
 * new SpeakerDiarizer with its no-argument constructor.
 */
package jp.pelrelin.pro.whisper;

import dagger.internal.Factory;

public final class SpeakerDiarizer_Factory implements Factory<SpeakerDiarizer> {
  @Override
  public SpeakerDiarizer get() {
    return newInstance();
  }

  public static SpeakerDiarizer_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static SpeakerDiarizer newInstance() {
    return new SpeakerDiarizer();
  }

  /**
   * The JVM creates INSTANCE on first use of this holder, during a create call.
   */
  private static final class InstanceHolder {
    private static final SpeakerDiarizer_Factory INSTANCE = new SpeakerDiarizer_Factory();
  }
}
