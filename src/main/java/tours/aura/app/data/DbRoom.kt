package tours.aura.app.data

/**
 * floorId links this room to RoomFloor.id; it is set from the parent floor.
 */
data class DbRoom (
    val id: Int,
    val floorId: Int,
    val order: Int,
    val name: String,
    val picture: String?,
    val roomDescription: String?,
    val storyteller: Storyteller?,
    val introduction: GuideAudio?
)
