/*
 * Defines the Room database for recordings and their transcriptions, tags, folders, bookmarks,
 * number filters and dictionary words, with one DAO accessor per area. The schema is at version 3,
 * and older databases are brought forward by the two Migration objects, 1→2 then 2→3. getInstance
 * lazily builds one shared instance from the application context and registers both migrations.
 * Callers share it, so every DAO they obtain talks to the same database file.
 */
package jp.pelrelin.pro.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import jp.pelrelin.pro.data.db.dao.BookmarkDao
import jp.pelrelin.pro.data.db.dao.DictionaryDao
import jp.pelrelin.pro.data.db.dao.FolderDao
import jp.pelrelin.pro.data.db.dao.NumberFilterDao
import jp.pelrelin.pro.data.db.dao.RecordingDao
import jp.pelrelin.pro.data.db.dao.TagDao
import jp.pelrelin.pro.data.db.dao.TranscriptionDao
import jp.pelrelin.pro.data.db.entity.BookmarkEntity
import jp.pelrelin.pro.data.db.entity.DictionaryEntity
import jp.pelrelin.pro.data.db.entity.FolderEntity
import jp.pelrelin.pro.data.db.entity.NumberFilterEntity
import jp.pelrelin.pro.data.db.entity.RecordingEntity
import jp.pelrelin.pro.data.db.entity.RecordingTagCrossRef
import jp.pelrelin.pro.data.db.entity.TagEntity
import jp.pelrelin.pro.data.db.entity.TranscriptionEntity

@Database(
    entities = [
        RecordingEntity::class,
        TranscriptionEntity::class,
        TagEntity::class,
        RecordingTagCrossRef::class,
        FolderEntity::class,
        BookmarkEntity::class,
        NumberFilterEntity::class,
        DictionaryEntity::class,
    ],
    version = 3,
    exportSchema = true
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun recordingDao(): RecordingDao
    abstract fun transcriptionDao(): TranscriptionDao
    abstract fun tagDao(): TagDao
    abstract fun folderDao(): FolderDao
    abstract fun bookmarkDao(): BookmarkDao
    abstract fun numberFilterDao(): NumberFilterDao
    abstract fun dictionaryDao(): DictionaryDao

    companion object {
        @Volatile
        private var INSTANCE: AppDatabase? = null

        private const val DATABASE_NAME = "call_recorder.db"

        /**
         * Adds folder_id to recordings and creates the folders, bookmarks, number_filters and
         * dictionary tables; existing recordings get folder_id NULL, meaning no folder. The CREATE
         * statements use IF NOT EXISTS, so a table that is already present is left alone. Every
         * column definition here must match its entity exactly, because Room checks the migrated
         * schema on open and fails if they differ.
         */
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // recordings テーブルに folder_id カラム追加（NULLable、デフォルトNULL）
                db.execSQL("ALTER TABLE recordings ADD COLUMN folder_id INTEGER DEFAULT NULL")

                // folders テーブル作成
                db.execSQL("""
                    CREATE TABLE IF NOT EXISTS folders (
                        id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        name TEXT NOT NULL,
                        color INTEGER NOT NULL DEFAULT -10453621,
                        sort_order INTEGER NOT NULL DEFAULT 0,
                        created_at INTEGER NOT NULL DEFAULT 0
                    )
                """.trimIndent())

                // bookmarks テーブル作成
                db.execSQL("""
                    CREATE TABLE IF NOT EXISTS bookmarks (
                        id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        recording_id INTEGER NOT NULL,
                        position_ms INTEGER NOT NULL,
                        label TEXT NOT NULL DEFAULT '',
                        created_at INTEGER NOT NULL DEFAULT 0,
                        FOREIGN KEY (recording_id) REFERENCES recordings(id) ON DELETE CASCADE
                    )
                """.trimIndent())
                // Index for the recording_id lookups in BookmarkDao and for the foreign key to
                // recordings.
                db.execSQL("CREATE INDEX IF NOT EXISTS index_bookmarks_recording_id ON bookmarks(recording_id)")

                // number_filters テーブル作成
                db.execSQL("""
                    CREATE TABLE IF NOT EXISTS number_filters (
                        id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        phone_number TEXT NOT NULL,
                        contact_name TEXT DEFAULT NULL,
                        filter_type TEXT NOT NULL DEFAULT 'EXCLUDE',
                        created_at INTEGER NOT NULL DEFAULT 0
                    )
                """.trimIndent())
                // Unique index: at most one filter row per phone number. An insert with REPLACE
                // for a number already present therefore replaces the old row instead of adding a
                // second one.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_number_filters_phone_number ON number_filters(phone_number)")

                // dictionary テーブル作成
                db.execSQL("""
                    CREATE TABLE IF NOT EXISTS dictionary (
                        id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        word TEXT NOT NULL,
                        reading TEXT NOT NULL DEFAULT '',
                        category TEXT NOT NULL DEFAULT '',
                        created_at INTEGER NOT NULL DEFAULT 0
                    )
                """.trimIndent())

                // インデックス追加
                db.execSQL("CREATE INDEX IF NOT EXISTS index_recordings_folder_id ON recordings(folder_id)")
            }
        }

        /**
         * Adds a nullable memo column; recordings that existed before the upgrade get NULL.
         */
        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // recordings テーブルに memo カラム追加
                db.execSQL("ALTER TABLE recordings ADD COLUMN memo TEXT DEFAULT NULL")
            }
        }

        /**
         * Double-checked locking: the outer check skips locking once the instance exists, and the
         * inner check stops two threads that both saw null from building two databases.
         * applicationContext is used so the singleton never holds on to an Activity.
         */
        fun getInstance(context: Context): AppDatabase {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    DATABASE_NAME
                )
                    .addMigrations(MIGRATION_1_2, MIGRATION_2_3)
                    .build()
                    .also { INSTANCE = it }
            }
        }
    }
}
