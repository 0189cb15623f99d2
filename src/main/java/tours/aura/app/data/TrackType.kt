/*
 * Lists the four kinds of track: object, room, chapter and collection.
 */
package tours.aura.app.data

enum class TrackType {
    OBJECT_TRACK,
    ROOM_TRACK,
    CHAPTER_TRACK,
    COLLECTION_TRACK
}
