/*
 * Puts the TranscriptionWorker assisted factory into a map keyed by the worker's fully qualified
 * class name, where Hilt's worker factory looks it up.
 */
package jp.pelrelin.pro.whisper;

import androidx.hilt.work.WorkerAssistedFactory;
import androidx.work.ListenableWorker;

import dagger.Binds;
import dagger.multibindings.IntoMap;
import dagger.multibindings.StringKey;

@dagger.Module
public interface TranscriptionWorker_HiltModule {
  @Binds
  @IntoMap
  @StringKey("jp.pelrelin.pro.whisper.TranscriptionWorker")
  WorkerAssistedFactory<? extends ListenableWorker> bind(TranscriptionWorker_AssistedFactory factory);
}
