/*
 * Derives display fields for one playlist entry from its ContentListItem and whichever guide
 * records are supplied. Most getters return the first non-null value, trying object, chapter, room
 * and then collection. The room, collection, floor and location getters use their own orders, and
 * every value is recomputed on each access.
 */
package tours.aura.app.data

class AuraTrack(
    val item: ContentListItem,
    val guideObject: GuideObject? = null,
    val guideChapter: GuideChapter? = null,
    val guideRoom: GuideRoom? = null,
    val guideCollection: GuideCollection? = null,
    var guideName: String? = null
) {
    /**
     * Ends the chain with an empty string, so callers get "" rather than null when no record names
     * a storyteller.
     */
    val storyteller: String? get() {
        return guideObject?.storyteller?.name ?: guideChapter?.storyteller?.name ?: guideRoom?.storyteller?.name
        ?: guideCollection?.storyteller?.name ?: ""
    }

    val order: Int get() {
        return item.order
    }

    val title: String? get() {
        return guideObject?.name ?: guideChapter?.name ?: guideRoom?.name ?: guideCollection?.name
        ?: ""
    }

    /**
     * Object tracks get a fixed label; otherwise this is the chapter's name, or null when no
     * chapter is set.
     */
    val exhibitTrackTitle: String? get() {
        return if (guideObject != null) {
            "Exhibit Introduction"
        } else {
            guideChapter?.name
        }
    }

    val picture: String? get() {
        return guideObject?.picture ?: guideChapter?.picture ?: guideRoom?.picture ?: guideCollection?.picture
    }

    val description: String? get() {
        return guideObject?.objectDescription ?: guideChapter?.chapterDescription ?: guideRoom?.roomDescription ?: guideCollection?.collectionDescription
    }

    val audioUrl: String? get() {
        return guideObject?.introduction?.audio ?: guideChapter?.introduction?.audio ?: guideRoom?.introduction?.audio
        ?: guideCollection?.introduction?.audio
    }

    /**
     * Chosen from item.type, not from which record is set; any unrecognised type string maps to
     * CHAPTER_TRACK.
     */
    val guideType: TrackType get() {
        return when (this.item.type) {
            "object" -> TrackType.OBJECT_TRACK
            "room" -> TrackType.ROOM_TRACK
            "collection" -> TrackType.COLLECTION_TRACK
            else -> TrackType.CHAPTER_TRACK
        }
    }

    val trackId: Int? get() {
        return guideObject?.id ?: guideChapter?.id ?: guideRoom?.id ?: guideCollection?.id
    }

    /**
     * A record whose introduction has no duration is skipped, and 0 is used when none supplies
     * one.
     */
    val duration: Float get() {
        return guideObject?.introduction?.duration?.toFloat() ?: guideChapter?.introduction?.duration?.toFloat()
        ?: guideRoom?.introduction?.duration?.toFloat() ?: (guideCollection?.introduction?.duration ?: 0).toFloat()
    }

    /**
     * Treats duration as milliseconds: 125000 gives 2 minutes with 5000 ms left, formatted as
     * "02:05".
     */
    val playtime: String get() {
        val duration = this.duration.toInt()
        val minutes = (duration / 60000.0f).toInt()
        val seconds = (duration % 60000 / 1000.0f).toInt()
        return String.format("%02d:%02d", minutes, seconds)
    }

    val room: String? get() {
        return guideObject?.roomName ?: guideRoom?.name ?: guideChapter?.relatedContent?.roomName
    }

    val collection: String? get() {
        return guideObject?.collection ?: guideCollection?.name ?: guideChapter?.relatedContent?.placeName
    }

    val floor: String? get() {
        return guideObject?.floorName ?: guideChapter?.relatedContent?.floorName
    }

    /**
     * An explicitly set guideName wins, then the object's room name, then the chapter's related
     * building name, else "".
     */
    val location: String get() {
        return guideName ?: guideObject?.let { it.roomName.toString() }
        ?: guideChapter?.relatedContent?.let { it.buildingName.toString() } ?: ""
    }
}
