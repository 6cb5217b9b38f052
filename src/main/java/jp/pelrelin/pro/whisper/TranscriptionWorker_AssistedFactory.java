/*
 * Declares the factory type that Hilt uses to build TranscriptionWorker instances.
 */
package jp.pelrelin.pro.whisper;

import androidx.hilt.work.WorkerAssistedFactory;

import dagger.assisted.AssistedFactory;

@AssistedFactory
public interface TranscriptionWorker_AssistedFactory extends WorkerAssistedFactory<TranscriptionWorker> {
}
