package tours.aura.app.data

import androidx.room.Embedded
import androidx.room.Relation

/**
 * Loads the RoomMuseum rows whose discoverId (column id) equals discover.id. The list is empty if none match.
 */
data class RoomDiscoverWithMuseum(
    @Embedded val discover: RoomDiscover,
    @Relation(
        parentColumn = "id",
        entityColumn = "id"
    ) val items: List<RoomMuseum>
)
