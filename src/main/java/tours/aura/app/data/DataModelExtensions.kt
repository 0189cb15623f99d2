/*
 * Converts between the app's content models and the Room entities used to store them, in both
 * directions: each `roomData` builds an entity and each `appData` rebuilds the app model from one.
 * Entities hold parent links that the app models lack, such as the guide, building or floor id, or
 * a date, so callers supply these. In the other direction, those links are dropped, and nested
 * lists are rebuilt by sorting or by filtering flat lists on the parent id. Museum languages are
 * stored as JSON strings through Gson.
 */
package tours.aura.app.data

import com.google.gson.Gson
import java.util.Date

/**
 * Passes a constant 1 as the first positional argument, so every Discover maps to the same value
 * there; the items list is not carried by this entity.
 */
fun Discover.roomData(date: Date) = RoomDiscover(1, date, searchPlaceHolder = searchPlaceHolder, searchTrends = searchTrends)

/**
 * Items come back in ascending `order`, whatever order the relation returned them in; `sortedBy`
 * is stable, so ties keep their query order.
 */
fun RoomDiscoverWithMuseum.appData() = Discover(
    searchTrends = discover.searchTrends,
    searchPlaceHolder = discover.searchPlaceHolder,
    items = items.map { it.appData() }.sortedBy { it.order }
)

/**
 * `beaconRegionId` is stored as `beaconId`; sections, collections, objects, chapters and tours are
 * not copied here and go through their own `roomData(guideId)`.
 */
fun Guide.roomData(date: Date) =
    RoomGuide(
        id = id,
        date,
        name = name,
        picture = picture,
        hasBeacons = hasBeacons,
        beaconId = beaconRegionId,
        guideDescription = guideDescription,
        searchPlaceHolder = searchPlaceHolder,
        floorPlan = floorPlan,
        placeName = placeName,
        tags = tags,
        searchTrends = searchTrends
    )

/**
 * Each language is serialized to its own JSON string with a fresh Gson, and the second positional
 * argument is always 1.
 */
fun MuseumItem.roomData() = RoomMuseum(
    museumId = id,
    1,
    order = order,
    name = name,
    picture = picture,
    type = type,
    onDisplay = onDisplay,
    toursCount = toursCount,
    objectsCount = objectsCount,
    coordinates = coordinates,
    hasBeacons = hasBeacons,
    languages = languages.map {
                    Gson().toJson(it)
                })

/**
 * A null languages column falls back to a single English entry, e.g. museum 7 gives
 * [MuseumLanguage(museumId = 7, langCode = "en")]; an empty stored list stays empty.
 */
fun RoomMuseum.appData() = MuseumItem(
    id = museumId,
    order = order,
    name = name,
    picture = picture,
    type = type,
    onDisplay = onDisplay,
    toursCount = toursCount,
    objectsCount = objectsCount,
    coordinates = coordinates,
    hasBeacons = hasBeacons,
    languages = languages?.map {
        Gson().fromJson(it, MuseumLanguage::class.java)
    } ?: listOf(MuseumLanguage(museumId = museumId, langCode = "en"))
)

fun RoomCollection.appData() = GuideCollection(
    id = id,
    name = name,
    picture = picture,
    collectionDescription = collectionDescription,
    totalItemCount = totalItemCount,
    items = items,
    introduction = introduction,
    storyteller = storyteller
)

/**
 * The guide id comes from the caller, because GuideCollection has no such field;
 * `RoomCollection.appData` drops it again.
 */
fun GuideCollection.roomData(guideId: Int) = RoomCollection(
    id = id,
    guideId = guideId,
    name = name,
    picture = picture,
    collectionDescription = collectionDescription,
    totalItemCount = totalItemCount,
    items = items,
    introduction = introduction,
    storyteller = storyteller
)

fun RoomSection.appData() = GuideSection(
    id = id,
    order = order,
    name = name,
    picture = picture,
    sectionDescription = sectionDescription,
    sectionType = sectionType,
    searchTags = searchTags,
    searchPlaceHolder = searchPlaceHolder,
    items = items
)

fun GuideSection.roomData(guideId: Int) = RoomSection(
    id = id,
    guideId = guideId,
    order = order,
    name = name,
    picture = picture,
    sectionDescription = sectionDescription,
    sectionType = sectionType,
    searchTags = searchTags,
    searchPlaceHolder = searchPlaceHolder,
    items = items
)

/**
 * `floorId` links the room to its floor, so `RoomFloor.appData` can pick its rooms out of a flat
 * list.
 */
fun GuideRoom.roomData(floorId: Int) = DbRoom(
    id = id,
    order = order,
    name = name,
    picture = picture,
    roomDescription = roomDescription,
    storyteller = storyteller,
    introduction = introduction,
    floorId = floorId
)

fun GuideFloor.roomData(buildingId: Int) = RoomFloor(
    id = id,
    order = order,
    name = name,
    buildingId = buildingId
)

fun GuideBuilding.roomData(guideId: Int) = RoomBuilding(
    id = id,
    order = order,
    name = name,
    guideId = guideId
)

fun DbRoom.appData() = GuideRoom(
    id = id,
    order = order,
    name = name,
    picture = picture,
    roomDescription = roomDescription,
    introduction = introduction,
    storyteller = storyteller
)

fun GuideTour.roomData(guideId: Int) = RoomTour(
    id = id,
    guideId = guideId,
    name = name,
    picture = picture,
    tourDescription = tourDescription,
    tourType = tourType,
    introduction = introduction,
    items = items,
    storyteller = storyteller
)

fun RoomTour.appData() = GuideTour(
    id = id,
    name = name,
    picture = picture,
    tourDescription = tourDescription,
    tourType = tourType,
    introduction = introduction,
    items = items,
    storyteller = storyteller
)

fun GuideChapter.roomData(guideId: Int) = RoomChapter(
    id = id,
    guideId = guideId,
    name = name,
    picture = picture,
    chapterDescription = chapterDescription,
    relatedContent = relatedContent,
    introduction = introduction,
    storyteller = storyteller
)

fun RoomChapter.appData() = GuideChapter(
    id = id,
    name = name,
    picture = picture,
    chapterDescription = chapterDescription,
    relatedContent = relatedContent,
    introduction = introduction,
    storyteller = storyteller
)

/**
 * An object without a beacon is stored with major 1, minor 1 and a null distance.
 */
fun GuideObject.roomData(guideId: Int) = RoomObject(
        id = id,
        guideId = guideId,
        name = name,
        picture = picture,
        objectDescription = objectDescription,
        code = code,
        roomName = roomName,
        floorName = floorName,
        collection = collection,
        tags = tags,
        introduction = introduction,
        storyteller = storyteller,
        onDisplay = onDisplay,
        major = beacon?.major ?: 1,
        minor = beacon?.minor ?: 1,
        distanceToShow = beacon?.distanceToKnow
    )

/**
 * A Beacon is always created, even when none was saved, and a null distance becomes -5000. For
 * example, an object saved without a beacon returns with Beacon(minor 1, major 1, distanceToKnow
 * -5000).
 */
fun RoomObject.appData() = GuideObject(
    id = id,
    name = name,
    picture = picture,
    objectDescription = objectDescription,
    beacon = Beacon (
        minor = minor,
        major = major,
        distanceToKnow = distanceToShow ?: -5000
    ),
    code = code,
    roomName = roomName,
    floorName = floorName,
    collection = collection,
    tags = tags,
    introduction = introduction,
    storyteller = storyteller,
    onDisplay = onDisplay
)

/**
 * Keeps only floors whose `buildingId` matches this building, e.g. building 3 with floors (10, b3)
 * and (11, b4) keeps floor 10. Each floor then filters the same full rooms list; a null floors
 * list gives null floors.
 */
fun RoomBuilding.appData(floors: List<RoomFloor>?, rooms: List<DbRoom>?) = GuideBuilding(
    id = id,
    order = order,
    name = name,
    floors = floors?.filter { it.buildingId == id }?.map { floor ->
        floor.appData(rooms)
    }
)

/**
 * A null rooms list gives null rooms rather than an empty list.
 */
fun RoomFloor.appData(rooms: List<DbRoom>?) = GuideFloor(
    id = id,
    order = order,
    name = name,
    rooms = rooms?.filter { it.floorId == id }?.map { it.appData() }
)

/**
 * A null picture becomes an empty string. Sections are always present and sorted by `order`, while
 * the other nullable lists stay null when absent.
 */
fun RoomGuideWithItems.appData() = Guide(
    id = guide.id,
    name = guide.name,
    picture = guide.picture ?: "",
    hasBeacons = guide.hasBeacons,
    beaconRegionId = guide.beaconId,
    guideDescription = guide.guideDescription,
    searchPlaceHolder = guide.searchPlaceHolder,
    placeName = guide.placeName,
    floorPlan = guide.floorPlan,
    tags = guide.tags,
    searchTrends = guide.searchTrends,
    buildings = null, // TODO ONLY PLACEHOLDER
    sections = sections.map { it.appData() }.sortedBy { it.order },
    collections = collections?.map { it.appData() },
    objects = objects?.map { it.appData() },
    chapters = chapters?.map { it.appData() },
    tours = tours?.map { it.appData() }
)
