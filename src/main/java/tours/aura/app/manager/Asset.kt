package tours.aura.app.manager

import com.google.gson.annotations.Expose
import java.io.File

data class Asset(
        /**
         * URL Path to Asset
         */
        val url:String,

        /**
         * Downloaded File of Asset
         */
        @Expose(serialize = false, deserialize = false)
        val file:File?,

        /**
         * Description of Asset
         */
        val description:String?,

        /**
         * Loading Request ID
         */
        var requestId:Long = 0,

        /**
         * Downloading Progress
         */
        var progress:Float = 0f
)
