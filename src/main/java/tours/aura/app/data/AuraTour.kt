/*
 * Combines a GuideTour with the Guide that holds its rooms, collections, objects and chapters,
 * producing an ordered list of AuraTrack. The init block matches each tour item to a guide entry
 * by type and id, then sorts the tracks by order. The other properties read from that track list
 * or from the tour. For example, assetList and hasDownloadedAssets resolve local file paths
 * through AssetManager to check whether the media is on the device.
 */
package tours.aura.app.data

import tours.aura.app.manager.Asset
import tours.aura.app.manager.AssetManager

class AuraTour (
    val tour: GuideTour,
    val guide: Guide
) {

    val trackList: MutableList<AuraTrack> = mutableListOf()

    init {
        // If tour.items is null, no tracks are built and trackList stays empty.
        tour.items?.forEach { item ->
           val track = when (item.type) {
               "room" -> {
                   // All rooms are flattened across every building and floor. A building whose
                   // floors list is null contributes an empty list, while a null buildings list
                   // makes allRooms null.
                   val allRooms = guide.buildings?.flatMap {
                       it.floors?.flatMap {
                           it.rooms ?: emptyList()
                       } ?: return@flatMap emptyList()
                   }

                   // first throws NoSuchElementException when no entry has the item's id. A null
                   // collection instead gives a null room.
                   val room = allRooms?.first { it.id == item.id }
                   AuraTrack(item = item, guideRoom = room)
               }

               "collection" -> {
                   val collection = guide.collections?.first { it.id == item.id }
                   AuraTrack(item = item, guideCollection = collection)
               }

               "object" -> {
                   val guideObj = guide.objects?.first { it.id == item.id }
                   AuraTrack(item = item, guideObject = guideObj)
               }

               else -> {
                   // Any type other than room, collection or object is looked up among the
                   // chapters.
                   val chapter = guide.chapters?.first { it.id == item.id }
                   AuraTrack(item = item, guideChapter = chapter)
               }
           }

            trackList.add(track)
        }

        // The tracks are sorted in place by their order value, and sortBy keeps items with equal
        // order in their original sequence.
        if (trackList.size > 1) {
            trackList.sortBy { it.order }
        }
    }

    // HELPER FUNCTIONS

    val assetList: List<Asset> get() {
        // The list is rebuilt on every access, so each read of assetList calls AssetManager again.
        val list: MutableList<Asset> = mutableListOf()
        trackList?.let {
            trackList.forEach { track ->
                val audioUrl = track.audioUrl
                val audioFile = AssetManager.instance?.getAudioPath(audioUrl)

                // An asset is added only when the track has a URL and AssetManager returns a path
                // for it. If AssetManager.instance is null, no assets are produced.
                if (audioUrl != null && audioFile != null) {
                    val asset = Asset(
                        audioUrl,
                        audioFile,
                        "${track.title}'s audio",
                        0L,
                        0.0f
                    )
                    list.add(asset)
                }

                val imageUrl = track.picture
                val imageFile = AssetManager.instance?.getImagePath(imageUrl)

                if (imageUrl != null && imageFile != null) {
                    val asset = Asset(
                        imageUrl,
                        imageFile,
                        "${track.title}'s image",
                        0L,
                        0.0f
                    )
                    list.add(asset)
                }
            }
        }

        return list
    }

    fun hasDownloadedAssets(): Boolean {
        // The result is true only when every asset file exists. With no assets, 0 equals 0, so the
        // result is also true.
        val assetList = assetList
        val totalAssets = assetList.size
        var count = 0

        for (asset in assetList) {
            if (asset.file?.exists() == true) {
                count++
            }
        }

        return totalAssets == count
    }

    // TOUR RELATED PROPERTIES

    val tourLength: String
        get () {
            val count = trackList.size
            return "$count tracks"
        }

    val title: String
        get() = tour.name

    val subtitle: String
        get() = tour.storyteller?.name?.let {"by $it"} ?: kotlin.run { "" }

    val tourDescription: String
        get() = tour.tourDescription ?: ""

    val tourId: Int
        get() = tour.id

    val guideId: Int
        get() = guide.id

    val tourType: String
        get() = tour.tourType ?: "tour"

    val picture: String
        get() = tour.picture ?: ""

    val duration: String
        get() {
            var totalLength: Float = 0.0f
            trackList.forEach { track ->
                totalLength += track.duration
            }
            // The summed track durations are treated as milliseconds. For example, 3,725,000 gives
            // 1 hour, 3,725,000 / 60,000 = 62.08, which is 2 after % 60, and 5,000 / 1,000 = 5
            // seconds, formatted as 01:02:05.
            val hour = (totalLength / 3_600_000.0f).toInt()
            val min = (totalLength.toInt()) / 60_000.0f % 60
            val sec = (totalLength.toInt() % 60_000 / 1_000.0f)
            return String.format("%02d:%02d:%02d", hour, min.toInt(), sec.toInt())
        }

    val publisher: String
        get() = tour.storyteller?.name ?: "Aura"

    val language: String
        get() {
            // The language is fixed and does not depend on the tour.
            return "English"
        }

}
