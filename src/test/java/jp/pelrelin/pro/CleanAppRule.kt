package jp.pelrelin.pro

import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import jp.pelrelin.pro.data.preferences.dataStore
import jp.pelrelin.pro.di.AppComponent
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import kotlin.concurrent.thread

/**
 * Robolectric keeps static singletons (the Room database, the DataStore) across the tests of one
 * sandbox, so each test starts by emptying them.
 */
class CleanAppRule : ExternalResource() {
    val app: CallRecorderApp get() = ApplicationProvider.getApplicationContext()
    val component: AppComponent get() = app.component

    override fun before() {
        thread { component.appDatabaseProvider.get().clearAllTables() }.join()
        runBlocking { app.dataStore.edit { it.clear() } }
    }
}
