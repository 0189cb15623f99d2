/*
 * Defines one guide row that Room keeps in the guides table, which RoomGuideWithItems embeds and
 * joins child rows to via id.
 */
package tours.aura.app.data

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date

/**
 * Room can store the Date and list fields only through registered type converters.
 */
@Entity(tableName = "guides")
data class RoomGuide(
    @PrimaryKey val id: Int,
    val lastFetchDate: Date,
    val name: String,
    val picture: String?,
    val hasBeacons: Boolean,
    val beaconId: String?,
    val guideDescription: String?,
    val searchPlaceHolder: String?,
    val floorPlan: String?,
    val placeName: String?,
    val tags: List<String>?,
    val searchTrends: List<String>?
)
