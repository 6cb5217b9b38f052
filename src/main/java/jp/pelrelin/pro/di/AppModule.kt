/*
 * Hilt module in the singleton component that supplies app-wide objects: the Room-style database,
 * each DAO taken from it, the telephony system service, the preferences wrapper and WorkManager.
 * Every provider is marked @Singleton, so Hilt calls it at most once per application component and
 * then reuses the result. The DAO providers take AppDatabase as a parameter, so Hilt resolves
 * provideAppDatabase first and every DAO comes from that one database instance. Each provider that
 * needs a Context gets the application context, so nothing here holds an activity.
 */
package jp.pelrelin.pro.di

import android.content.Context
import android.telephony.TelephonyManager
import androidx.work.WorkManager
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import jp.pelrelin.pro.data.db.AppDatabase
import jp.pelrelin.pro.data.db.dao.BookmarkDao
import jp.pelrelin.pro.data.db.dao.DictionaryDao
import jp.pelrelin.pro.data.db.dao.FolderDao
import jp.pelrelin.pro.data.db.dao.NumberFilterDao
import jp.pelrelin.pro.data.db.dao.RecordingDao
import jp.pelrelin.pro.data.db.dao.TagDao
import jp.pelrelin.pro.data.db.dao.TranscriptionDao
import jp.pelrelin.pro.data.preferences.AppPreferences

@Module
@InstallIn(SingletonComponent::class)
object AppModule {

    @Provides
    @Singleton
    fun provideAppDatabase(@ApplicationContext context: Context): AppDatabase {
        return AppDatabase.getInstance(context)
    }

    @Provides
    @Singleton
    fun provideRecordingDao(database: AppDatabase): RecordingDao {
        return database.recordingDao()
    }

    @Provides
    @Singleton
    fun provideTranscriptionDao(database: AppDatabase): TranscriptionDao {
        return database.transcriptionDao()
    }

    @Provides
    @Singleton
    fun provideTagDao(database: AppDatabase): TagDao {
        return database.tagDao()
    }

    @Provides
    @Singleton
    fun provideBookmarkDao(database: AppDatabase): BookmarkDao {
        return database.bookmarkDao()
    }

    @Provides
    @Singleton
    fun provideFolderDao(database: AppDatabase): FolderDao {
        return database.folderDao()
    }

    @Provides
    @Singleton
    fun provideNumberFilterDao(database: AppDatabase): NumberFilterDao {
        return database.numberFilterDao()
    }

    @Provides
    @Singleton
    fun provideDictionaryDao(database: AppDatabase): DictionaryDao {
        return database.dictionaryDao()
    }

    @Provides
    @Singleton
    fun provideTelephonyManager(@ApplicationContext context: Context): TelephonyManager {
        // The cast to a non-null TelephonyManager throws if getSystemService returns null, so
        // injecting it would fail at that point instead of passing null along.
        return context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    }

    @Provides
    @Singleton
    fun provideAppPreferences(@ApplicationContext context: Context): AppPreferences {
        // AppPreferences is built here directly, and the singleton scope means the whole app
        // shares one instance.
        return AppPreferences(context)
    }

    @Provides
    @Singleton
    fun provideWorkManager(@ApplicationContext context: Context): WorkManager {
        // WorkManager.getInstance hands back the process-wide WorkManager, so the scope here only
        // caches that reference.
        return WorkManager.getInstance(context)
    }
}
