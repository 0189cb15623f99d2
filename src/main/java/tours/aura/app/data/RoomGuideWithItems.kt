/*
 * Bundles a guide with its rows from five child tables, each relation matching a child's fk_id to
 * the guide's id.
 */
package tours.aura.app.data

import androidx.room.Embedded
import androidx.room.Relation

/**
 * Sections is the only non-nullable relation list, and Room gives an empty list when a guide has
 * no matching children.
 */
data class RoomGuideWithItems(
    @Embedded val guide: RoomGuide,
    @Relation(
            parentColumn = "id",
            entityColumn = "fk_id"
    ) val collections: List<RoomCollection>?,
    @Relation(
            parentColumn = "id",
            entityColumn = "fk_id"
    ) val sections: List<RoomSection>,
    @Relation(
            parentColumn = "id",
            entityColumn = "fk_id"
    ) val tours: List<RoomTour>?,
    @Relation(
            parentColumn = "id",
            entityColumn = "fk_id"
    ) val objects: List<RoomObject>?,
    @Relation(
        parentColumn = "id",
        entityColumn = "fk_id"
    ) val chapters: List<RoomChapter>?
)
