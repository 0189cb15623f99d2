package tours.aura.app.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import tours.aura.app.data.DiscoverDao
import tours.aura.app.data.DownloadDao
import tours.aura.app.data.GuideDao
import tours.aura.app.data.HistoryDao

/**
 * Raising version without a matching migration wipes every table, because create() falls back to
 * destructive migration.
 */
@Database(
    entities = [Guide::class,
    GuideChapter::class,
    GuideTrack::class,
    GuideText::class,
    GuideImage::class,
    Place::class,
    PlaceRegion::class,
    Country::class,
    Comment::class,
    Share::class,
    NfcCode::class,
    NfcTag::class,
    Offline::class,
    Discover::class],
    version = 4
)
/**
 * DatabaseConverter supplies conversions for column types Room cannot store directly.
 */
@TypeConverters(DatabaseConverter::class)

abstract class AppDatabase : RoomDatabase() {
    abstract fun getGuideDao(): GuideDao

    abstract fun getDownloadDao(): DownloadDao

    abstract fun getHistoryDao(): HistoryDao

    abstract fun getDiscoverDao(): DiscoverDao

    companion object {
        @Volatile
        private var instance: AppDatabase? = null

        fun getInstance(context: Context) = instance ?: synchronized(this) {
            instance ?: create(context).also { instance = it }
        }

        /**
         * Each call opens a new database object; callers that need the shared one go through
         * getInstance.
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
