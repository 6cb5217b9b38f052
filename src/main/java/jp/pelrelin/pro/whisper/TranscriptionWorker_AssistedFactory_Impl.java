/*
 * Implements the TranscriptionWorker assisted factory by forwarding the Context and
 * WorkerParameters given at run time to a TranscriptionWorker_Factory, which adds the injected
 * dependencies.
 */
package jp.pelrelin.pro.whisper;

import android.content.Context;

import androidx.work.WorkerParameters;

import dagger.internal.InstanceFactory;

import javax.inject.Provider;

public final class TranscriptionWorker_AssistedFactory_Impl implements TranscriptionWorker_AssistedFactory {
  private final TranscriptionWorker_Factory delegateFactory;

  TranscriptionWorker_AssistedFactory_Impl(TranscriptionWorker_Factory delegateFactory) {
    this.delegateFactory = delegateFactory;
  }

  @Override
  public TranscriptionWorker create(Context appContext, WorkerParameters workerParams) {
    // Each call builds a new worker, with the repository and model manager taken from the
    // delegate's providers at that moment.
    return delegateFactory.get(appContext, workerParams);
  }

  public static Provider<TranscriptionWorker_AssistedFactory> create(
      TranscriptionWorker_Factory delegateFactory) {
    return InstanceFactory.create(new TranscriptionWorker_AssistedFactory_Impl(delegateFactory));
  }

  /**
   * Does the same as create but returns a dagger.internal.Provider; each call wraps a new Impl,
   * and that provider keeps returning it.
   */
  public static dagger.internal.Provider<TranscriptionWorker_AssistedFactory> createFactoryProvider(
      TranscriptionWorker_Factory delegateFactory) {
    return InstanceFactory.create(new TranscriptionWorker_AssistedFactory_Impl(delegateFactory));
  }
}
