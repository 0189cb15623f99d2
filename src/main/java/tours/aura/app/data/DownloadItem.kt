/*
 * Room row in the downloads table, keyed by id, where status is the only field that can change
 * after creation.
 */
package tours.aura.app.data

import androidx.room.Entity
import androidx.room.PrimaryKey
import tours.aura.app.manager.Asset

@Entity(tableName = "downloads")
data class DownloadItem(
    val title: String,
    @PrimaryKey
    val id: Int,
    val teller: String,
    var status: Int,
    val type: String,
    val guideId: Int,

    val assetList: List<Asset>
)
