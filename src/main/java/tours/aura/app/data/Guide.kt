package tours.aura.app.data

import com.google.gson.annotations.SerializedName

/**
 * Data model for a guide.
 */

data class Guide (
    val id: Int,

    val name: String,

    val picture: String?,

    val hasBeacons: Boolean,
    val beaconRegionId: String?,

    @SerializedName("description")
    val guideDescription: String?,

    val searchPlaceHolder: String?,

    val floorPlan: String?,
    val placeName: String?,

    val tags: List<String>?,

    var buildings: List<GuideBuilding>?,
    val collections: List<GuideCollection>?,
    val sections: List<GuideSection>?,
    val tours: List<GuideTour>?,
    val objects: List<GuideObject>?,
    val chapters: List<GuideChapter>?,
    val searchTrends: List<String>?
)
