/*
 * Stores the data layer's structured values in Room columns. Room calls these converters in pairs:
 * each object or list is written as a Gson JSON string and parsed back, and dates are written as a
 * Long. A null value stays null in both directions, so it is stored as a database NULL rather than
 * as JSON text. Each call creates its own Gson instance, so the class keeps no state.
 */
package tours.aura.app.data

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.Date
import tours.aura.app.manager.Asset

class AppTypeConverters {
    @TypeConverter
    fun fromListToString(list: List<String>?): String? {
        // The list is written as a JSON array, for example ["a","b"].
        return list?.let { Gson().toJson(it) }
    }

    @TypeConverter
    fun fromStringToList(value: String?): List<String>? {
        return value?.let {
            // The anonymous TypeToken subclass keeps the full generic type List<String>. Without
            // it, Gson would not know the element type when parsing.
            val listType = object : TypeToken<List<String>>() {}.type
            Gson().fromJson(it, listType)
        }
    }

    /*
       Coordinates Converters
   */
    @TypeConverter
    fun fromCoordinatesToString(coordinates: Coordinates?): String? {
        // A Coordinates value is written as a JSON object containing the fields Gson serializes.
        return coordinates?.let { Gson().toJson(it) }
    }

    @TypeConverter
    fun fromStringToCoordinates(value: String?): Coordinates? {
        return value?.let {
            val coordinatesType = object : TypeToken<Coordinates>() {}.type
            Gson().fromJson(it, coordinatesType)
        }
    }

    @TypeConverter
    fun fromAudioToString(audio: GuideAudio?): String? {
        // GuideAudio uses the same nullable JSON round trip as the other object converters.
        return audio?.let { Gson().toJson(it) }
    }
    @TypeConverter
    fun fromStringToAudio(value: String?): GuideAudio? {
        return value?.let {
            val audioType = object : TypeToken<GuideAudio>() {}.type
            Gson().fromJson(it, audioType)
        }
    }

    @TypeConverter
    fun fromContentListToString(contentList: List<ContentListItem>?): String? {
        // ContentListItem lists are stored as a JSON array, and fromStringToContentList rebuilds
        // them through a generic TypeToken.
        return contentList?.let { Gson().toJson(it) }
    }

    @TypeConverter
    fun fromStringToContentList(value: String?): List<ContentListItem>? {
        return value?.let {
            val listType = object : TypeToken<List<ContentListItem>>() {}.type
            Gson().fromJson(it, listType)
        }
    }

    /*
        Storyteller Converters
    */
    @TypeConverter
    fun fromStorytellerToString(teller: Storyteller?): String? {
        // The Storyteller value is written as JSON text and parsed back with its TypeToken in
        // fromStringToStoryteller.
        return teller?.let { Gson().toJson(it) }
    }

    @TypeConverter
    fun fromStringToStoryteller(value: String?): Storyteller? {
        return value?.let {
            val storytellerType = object : TypeToken<Storyteller>() {}.type
            Gson().fromJson(it, storytellerType)
        }
    }

    /*
        RelatedContent Converters
    */
    @TypeConverter
    fun fromRelatedContentToString(content: RelatedContent?): String? {
        return content?.let { Gson().toJson(it) }
    }

    @TypeConverter
    fun fromStringToRelatedContent(value: String?): RelatedContent? {
        return value?.let {
            val type = object : TypeToken<RelatedContent>() {}.type
            Gson().fromJson(it, type)
        }
    }

    /*
        Date Converters
    */
    @TypeConverter
    fun fromDateToLong(date: Date): Long {
        // Dates are not nullable here. They are stored as epoch milliseconds, and fromLongToDate
        // rebuilds the same instant from that number.
        return date.time
    }

    @TypeConverter
    fun fromLongToDate(value: Long): Date {
        return Date(value)
    }

    /*
        Asset converters
     */
    @TypeConverter
    fun fromAssetListToString(contentList: List<Asset>?): String? {
        // Asset lists are stored as a JSON array and read back in fromStringToAssetList.
        return contentList?.let { Gson().toJson(it) }
    }

    @TypeConverter
    fun fromStringToAssetList(value: String?): List<Asset>? {
        return value?.let {
            val listType = object : TypeToken<List<Asset>>() {}.type
            Gson().fromJson(it, listType)
        }
    }
}
