/*
 * Lets Hilt inject a HiltWorkerFactory into the application and hands it to WorkManager through a
 * custom Configuration, so WorkManager-built workers can receive injected dependencies.
 */
package jp.pelrelin.pro

import androidx.hilt.work.HiltWorkerFactory
import androidx.work.Configuration
import dagger.hilt.android.HiltAndroidApp
import javax.inject.Inject

@HiltAndroidApp
class CallRecorderApp : Hilt_CallRecorderApp(), Configuration.Provider {

    @Inject
    lateinit var workerFactory: HiltWorkerFactory

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder()
            .setWorkerFactory(workerFactory)
            .build()
}
