/*
 * Declares the Room database over thirteen entity classes and exposes one DAO per area through
 * abstract properties that Room implements. The AppTypeConverters class handles column types Room
 * cannot store directly. A single process-wide instance is built lazily with double-checked
 * locking, so callers should use getInstance. The create method builds a fresh database on every
 * call.
 */
package tours.aura.app.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import tours.aura.app.data.AppTypeConverters
import tours.aura.app.data.DbRoom
import tours.aura.app.data.DiscoverDao
import tours.aura.app.data.DownloadDao
import tours.aura.app.data.DownloadItem
import tours.aura.app.data.GuideDao
import tours.aura.app.data.History
import tours.aura.app.data.HistoryDao
import tours.aura.app.data.RoomBuilding
import tours.aura.app.data.RoomChapter
import tours.aura.app.data.RoomCollection
import tours.aura.app.data.RoomDiscover
import tours.aura.app.data.RoomFloor
import tours.aura.app.data.RoomGuide
import tours.aura.app.data.RoomMuseum
import tours.aura.app.data.RoomObject
import tours.aura.app.data.RoomSection
import tours.aura.app.data.RoomTour

@Database(
    entities = [RoomGuide::class,
    RoomBuilding::class,
    RoomFloor::class,
    DbRoom::class,
    RoomCollection::class,
    RoomSection::class,
    RoomTour::class,
    RoomChapter::class,
    RoomObject::class,
    RoomMuseum::class,
    RoomDiscover::class,
    DownloadItem::class,
    History::class],
    version = 4
)
/**
 * AppTypeConverters supplies conversions for column types Room cannot store directly.
 */
@TypeConverters(AppTypeConverters::class)

abstract class AppDatabase : RoomDatabase() {
    abstract val guideDao: GuideDao

    abstract val downloadDao: DownloadDao

    abstract val historyDao: HistoryDao

    abstract val discoverDao: DiscoverDao

    companion object {
        /**
         * Volatile makes an instance written by one thread visible to others, which the
         * unsynchronized first check in getInstance relies on.
         */
        @Volatile
        private var instance: AppDatabase? = null

        /**
         * The second null check inside the lock stops two threads that both saw null from each
         * building a database; the later thread gets the instance the first one stored.
         */
        fun getInstance(context: Context) = instance ?: synchronized(this) {
            instance ?: create(context).also { instance = it }
        }

        /**
         * With destructive fallback, a schema version change that has no registered migration
         * drops and recreates the tables, erasing stored rows.
         */
        fun create(context: Context) =
            Room.databaseBuilder(context, AppDatabase::class.java, "Aura")
                .fallbackToDestructiveMigration().build()

        val dbMigration2to3: Migration = object : Migration(2, 3) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Recreate the Guide table and copy its rows over
                database.execSQL(
                    " CREATE TABLE Guide2(..., JOB_TYPES NULL, ...);\n" +
                    "                INSERT INTO Guide2 SELECT * FROM Guide;\n" +
                    "                DROP TABLE Guide;\n" +
                    "                ALTER TABLE Guide2 RENAME TO Guide "
                )
            }
        }
    }
}
