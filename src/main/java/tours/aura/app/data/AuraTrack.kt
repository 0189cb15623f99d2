package tours.aura.app.data

/**
 * Wraps one content item and whichever guide source it points to. Getters check object, chapter,
 * room, then collection.
 */
class AuraTrack(
    val item: ContentListItem,
    val guideObject: GuideObject? = null,
    val guideChapter: GuideChapter? = null,
    val guideRoom: GuideRoom? = null,
    val guideCollection: GuideCollection? = null,
    var guideName: String? = null
) {
    /**
     * Returns "" when no source has a storyteller, so this never yields null despite the nullable
     * type.
     */
    fun getStoryteller(): String? {
        return guideObject?.storyteller?.name ?: guideChapter?.storyteller?.name ?: guideRoom?.storyteller?.name
        ?: guideCollection?.storyteller?.name ?: ""
    }

    fun getOrder(): Int {
        return item.order
    }

    fun getTitle(): String? {
        return guideObject?.name ?: guideChapter?.name ?: guideRoom?.name ?: guideCollection?.name
        ?: ""
    }

    /**
     * Only object and chapter tracks get a title here. Room or collection tracks yield null.
     */
    fun getExhibitTrackTitle(): String? {
        return if (guideObject != null) {
            "Exhibit Introduction"
        } else {
            guideChapter?.name
        }
    }

    fun getPicture(): String? {
        return guideObject?.picture ?: guideChapter?.picture ?: guideRoom?.picture ?: guideCollection?.picture
    }

    fun getDescription(): String? {
        return guideObject?.objectDescription ?: guideChapter?.chapterDescription ?: guideRoom?.roomDescription ?: guideCollection?.collectionDescription
    }

    fun getAudioUrl(): String? {
        return guideObject?.introduction?.audio ?: guideChapter?.introduction?.audio ?: guideRoom?.introduction?.audio
        ?: guideCollection?.introduction?.audio
    }

    fun getGuideType(): TrackType {
        // Any type other than the three listed, unknown ones included, is treated as a chapter.
        return when (this.item.type) {
            "object" -> TrackType.OBJECT_TRACK
            "room" -> TrackType.ROOM_TRACK
            "collection" -> TrackType.COLLECTION_TRACK
            else -> TrackType.CHAPTER_TRACK
        }
    }

    fun getTrackId(): Int? {
        return guideObject?.id ?: guideChapter?.id ?: guideRoom?.id ?: guideCollection?.id
    }

    /**
     * Ends as 0 when no source has a duration.
     */
    fun getDuration(): Float {
        return guideObject?.introduction?.duration?.toFloat() ?: guideChapter?.introduction?.duration?.toFloat()
        ?: guideRoom?.introduction?.duration?.toFloat() ?: (guideCollection?.introduction?.duration ?: 0).toFloat()
    }

    /**
     * Duration is read as milliseconds, so 125000 gives "02:05" and 0 gives "00:00".
     */
    fun getPlaytime(): String {
        val duration = this.getDuration().toInt()
        val minutes = (duration / 60000.0f).toInt()
        val seconds = (duration % 60000 / 1000.0f).toInt()
        return String.format("%02d:%02d", minutes, seconds)
    }

    fun getRoom(): String? {
        return guideObject?.roomName ?: guideRoom?.name ?: guideChapter?.relatedContent?.roomName
    }

    fun getCollection(): String? {
        return guideObject?.collection ?: guideCollection?.name ?: guideChapter?.relatedContent?.placeName
    }

    fun getFloor(): String? {
        return guideObject?.floorName ?: guideChapter?.relatedContent?.floorName
    }

    fun getLocation(): String {
        return guideName ?: guideObject?.let { it.roomName.toString() }
        ?: guideChapter?.relatedContent?.let { it.buildingName.toString() } ?: ""
    }
}
