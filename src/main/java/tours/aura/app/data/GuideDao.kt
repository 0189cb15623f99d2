/*
 * Declares the Room queries for stored guide data: batch inserts and updates for each stored
 * table, a transactional read of guides with their relations, and lookups of single rows by id.
 * Every method except delete is a suspend function, so Room runs it off the calling thread. delete
 * blocks, and by default Room rejects it on the main thread.
 */
package tours.aura.app.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update

@Dao
interface GuideDao {
    @Insert
    suspend fun insert(item: RoomGuide)

    @Update
    suspend fun update(item: RoomGuide)

    @Delete
    fun delete(item: RoomGuide)

    @Insert
    suspend fun insertBuildings(items: List<RoomBuilding>)

    @Insert
    suspend fun insertCollections(items: List<RoomCollection>)

    @Update
    suspend fun updateCollections(items: List<RoomCollection>)

    @Insert
    suspend fun insertTours(items: List<RoomTour>)

    @Update
    suspend fun updateTours(items: List<RoomTour>)

    @Insert
    suspend fun insertChapters(items: List<RoomChapter>)

    @Update
    suspend fun updateChapters(items: List<RoomChapter>)

    @Insert
    suspend fun insertRooms(items: List<DbRoom>)

    @Insert
    suspend fun insertSections(items: List<RoomSection>)

    @Update
    suspend fun updateSections(items: List<RoomSection>)

    /**
     * IGNORE skips any object whose key already exists, so a batch containing duplicates still
     * stores the new rows; existing rows stay unchanged unless updateObjects runs.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertObjects(items: List<RoomObject>)

    @Update
    suspend fun updateObjects(items: List<RoomObject>)

    @Insert
    suspend fun insertFloors(items: List<RoomFloor>)

    @Transaction
    @Query("SELECT * FROM guides")
    suspend fun getGuide(): Array<RoomGuideWithItems>

    @Query("SELECT * FROM places WHERE id in (:buildingIds)")
    suspend fun getBuildingsFloors(buildingIds: List<Int>): List<RoomFloor>

    /**
     * getBuildingsFloors matches the floors' own ids; this one matches the building they belong to.
     */
    @Query("SELECT * FROM places WHERE buildingId IN (:buildingIds)")
    suspend fun getFloorsOfBuildings(buildingIds: List<Int>): List<RoomFloor>

    /**
     * Room expands the list into the IN clause, so an empty floorIds gives an empty result.
     */
    @Query("SELECT * FROM rooms WHERE floorId IN (:floorIds)")
    suspend fun getFloorRooms(floorIds: List<Int>): List<DbRoom>

    /**
     * Returns only the buildings whose guideId column equals the given guide's id.
     */
    @Query("SELECT * FROM buildings where guideId=:guideId")
    suspend fun getGuideBuildings(guideId: Int): List<RoomBuilding>

    @Query("SELECT * FROM tours where id=:id")
    suspend fun getTour(id: Int): RoomTour

    @Query("SELECT * FROM chapters where id=:id")
    suspend fun getChapter(id: Int): RoomChapter

    @Query("SELECT * FROM collections where id=:id")
    suspend fun getCollection(id: Int): RoomCollection

    @Query("SELECT * FROM rooms where id=:id")
    suspend fun getRoom(id: Int): DbRoom

    @Query("SELECT * FROM contentObjects where id=:id")
    suspend fun getObject(id: Int): RoomObject
}
