/*
 * Caches remote images, audio and zipped maps under the app's external files directory. Image,
 * audio and zip files are named by the SHA-256 hex digest of their URL, and map folders are named
 * by guide id. A single instance is kept in the companion, and createAssetManager must run before
 * the other helpers: until then, every helper that reads instance does nothing or returns null.
 * Images load through Picasso from the cached file when it exists, otherwise from the URL, and the
 * bitmap is written back as a JPEG. Maps are downloaded with OkHttp to a zip, extracted into a
 * per-guide folder, and the URL is stored in shared preferences so the same URL is not fetched
 * again.
 */
package tours.aura.app.manager

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.Log
import android.widget.ImageView
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import tours.aura.app.R

/**
 * Only derives four base directories from the storage path; neither the constructor nor the path
 * getters create anything on disk.
 */
class AssetManager(externalStoragePath: String) {

    companion object {
        /**
         * Set only by createAssetManager, and stays null if external storage gave no path.
         */
        var instance: AssetManager? = null

        /**
         * Create an instance of the file manager
         */
        fun createAssetManager(context: Context) {
            // getExternalFilesDir can return null when shared storage is unavailable; in that case
            // instance keeps its previous value.
            val pathString = context.getExternalFilesDir(null)?.path
            pathString?.let {
                instance = AssetManager(it)
            }
        }

        // Image Requests

        fun getImageFileForUrl(imageUrl: String?): File? {
            // Returns a file only when it is already on disk, so callers fall back to the network
            // on null.
            instance?.let {
                if (it.imageExists(imageUrl)) {
                    return it.getImagePath(imageUrl)
                }
                return null
            } ?: run {
                return null
            }
        }

        fun loadImage(
            context: Context,
            pictureUrl: String?,
            imageView: ImageView,
            isCircular: Boolean = true,
            cornerRadius: Float = 8F
        ) {

            val callback = object : com.squareup.picasso.Callback {
                override fun onSuccess() {
                    // Reads the bitmap back from the view, so this relies on Picasso having set a
                    // BitmapDrawable there.
                    val bitmap = (imageView.drawable as BitmapDrawable).bitmap

                    // When isCircular is false, Picasso's drawable stays as set and cornerRadius
                    // has no effect.
                    if (isCircular) {
                        val imageRoundedCorners =
                            RoundedBitmapDrawableFactory.create(context.resources, bitmap)
                        // setCornerRadius turns circular off, so it comes first.
                        imageRoundedCorners.setCornerRadius(cornerRadius)
                        imageRoundedCorners.setCircular(isCircular)

                        imageView.setImageDrawable(imageRoundedCorners)
                    }

                    // Runs off the main thread. saveContent skips existing files, so an image that
                    // was itself loaded from the cache is not rewritten.
                    CoroutineScope(Dispatchers.Default).launch {
                        instance?.getImagePath(pictureUrl)?.let { saveContent(it, bitmap) }
                    }
                }

                override fun onError(e: Exception?) {
                    imageView.setImageResource(R.drawable.object_image_placeholder)
                }
            }

            // A cached file takes priority over the URL; both branches share the same callback, so
            // rounding and saving happen either way.
            val imageFile = getImageFileForUrl(pictureUrl)
            if (imageFile != null) {
                Picasso.get()
                    .load(imageFile)
                    .placeholder(R.drawable.object_image_placeholder)
                    .into(imageView, callback)
            } else {
                Picasso.get()
                    .load(pictureUrl)
                    .placeholder(R.drawable.object_image_placeholder)
                    .into(imageView, callback)

            }
        }

        /**
         * Unlike loadImage, this does nothing at all when instance is null, and it sets no
         * placeholder while loading.
         */
        fun requestImage(imageUrl: String?, imageView: ImageView) {

            instance?.let { manager ->

                if (manager.imageExists(imageUrl)) {
                    manager.getImagePath(imageUrl)?.let {

                        Picasso.get()
                            .load(it)
                            .into(imageView)

                        // Returning here skips the network request once the cached file has been
                        // handed to Picasso.
                        return
                    }
                }

                Picasso.get()
                    .load(imageUrl)
                    .into(object : Target {
                        override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
                            imageView.setImageResource(R.drawable.object_image_placeholder)
                        }

                        override fun onPrepareLoad(placeHolderDrawable: Drawable?) {

                        }

                        // When the bitmap is non-null, it is shown and then saved directly in this
                        // callback, not in a background coroutine as loadImage does.
                        override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {

                            if (bitmap == null)
                                imageView.setImageResource(R.drawable.object_image_placeholder)

                            bitmap?.let {

                                imageView.setImageBitmap(it)

                                manager.getImagePath(imageUrl)?.let {
                                    saveContent(it, bitmap)
                                }
                            }
                        }

                    // Picasso holds its target weakly, so the view keeps it until the load ends.
                    }.also { imageView.tag = it })
            }
        }

        // Saving Assets

        fun <T> saveContent(assetFile: File, content: T): Boolean {
            // Writes only when the file is absent. It returns false for an existing file, or for
            // content that is neither a Bitmap nor a ByteArray.
            if (!assetFile.exists()) {
                when (content) {
                    is Bitmap -> {
                        val bos = ByteArrayOutputStream()
                        // Every bitmap is re-encoded as JPEG at quality 80, whatever its source
                        // format, which matches the .jpg name from getImagePath.
                        content.compress(Bitmap.CompressFormat.JPEG, 80, bos)
                        val bitmapData = bos.toByteArray()
                        return saveBytes(bitmapData, assetFile)
                    }
                    is ByteArray -> {
                        return saveBytes(content, assetFile)
                    }
                }
            }
            return false
        }

        // Initialisation

        fun initAssetsDirectories() {

            // Creates any missing base directory and leaves existing ones alone; without an
            // instance this is a no-op.
            instance?.let {
                if (!it.audioPath.exists()) {
                    val success = it.audioPath.mkdirs()
                    print(success)
                }

                if (!it.imagePath.exists()) {
                    it.imagePath.mkdirs()
                }

                if (!it.zipPath.exists()) {
                    it.zipPath.mkdirs()
                }

                if (!it.mapPath.exists()) {
                    it.mapPath.mkdirs()
                }

            }
        }

        // Helpers

        fun saveBytes(data: ByteArray, file: File): Boolean {
            try {
                if (!file.exists()) {
                    // createNewFile returns false if the file already exists, so when two saves
                    // race for the same name, only the one that created the file writes to it.
                    val fileCreated = file.createNewFile()
                    if (fileCreated) {
                        file.writeBytes(data)
                        return true
                    }
                }
                return false
            } catch (e: Exception) {
                // A partly written file would pass for a cached image.
                file.delete()
                return false
            }
        }

    }

    /**
     * Cache directories: image and audio files and zips sit directly inside them, while each map
     * gets its own subfolder.
     */
    val imagePath = File(externalStoragePath + File.separator + "image" )
    val audioPath = File(externalStoragePath + File.separator + "audio")
    val mapPath = File(externalStoragePath + File.separator + "map")
    val zipPath = File(externalStoragePath + File.separator + "zip")

    // Maps

    fun downloadMap(context: Context?, guideId: Int, mapUrl: String) {
        context?.let {
            val pref = it.getSharedPreferences("AuraMaps", Context.MODE_PRIVATE)
            // A guide with no stored entry reads as "", so its first call always downloads. A
            // stored URL that differs from mapUrl triggers a fresh download.
            val url = pref.getString(guideId.toString(), "") ?: ""

            if (url != mapUrl){
                startDownloadMap(it, guideId, mapUrl)
            }
        }
    }

    /**
     * Uses the companion instance rather than this to build the zip path; if instance is null,
     * nothing is requested.
     */
    fun startDownloadMap(context: Context, guideId: Int, mapUrl: String){
        instance?.let { manager ->
            val filePath = manager.getZipPath(mapUrl)

            val request = Request.Builder().url(mapUrl).get().build()

            // enqueue returns at once, and the callbacks run later on OkHttp's threads, so the
            // file work below stays off the main thread.
            OkHttpClient()
                .newCall(request)
                .enqueue(object : Callback {
                    override fun onResponse(call: Call, response: Response) {
                        if (response.isSuccessful) {
                            response.body?.let {
                                if(copyResponseData(it, filePath)){
                                    // Returns false when the archive cannot be opened or read, or
                                    // when an entry fails; errors on single entries are logged
                                    // inside unzip and extraction carries on.
                                    val success = unzipMap(context, filePath, guideId)

                                    print (success)
                                    // The URL is stored only after a successful extraction. A
                                    // failed download or unzip leaves the preference unchanged, so
                                    // the next downloadMap call tries again.
                                    if(success) {
                                        val pref = context.getSharedPreferences("AuraMaps", Context.MODE_PRIVATE)
                                        pref.edit().putString(guideId.toString(), mapUrl).commit()
                                    }
                                }
                            }
                        }
                    }

                    // Network failures are dropped without a record, which leaves the stored URL
                    // as it was.
                    override fun onFailure(call: Call, e: IOException) {}
                })
        }
    }

    /**
     * Extracts into map/<guideId>, creating that folder first. Returns false when instance or
     * sourcePath is null.
     */
    private fun unzipMap(context: Context, sourcePath: File?, guideId: Int) : Boolean {
        instance?.let { manager ->
            val destinationPath = manager.getMapPath(guideId)
            if (destinationPath != null && sourcePath != null) {
                if(!destinationPath.exists()){
                    destinationPath.mkdirs()
                }
                return unzip(sourcePath, destinationPath)
            }
        }
        return false
    }

    fun unzip(sourcePath: File, destinationPath: File) : Boolean {
            var complete = true
            try {
                val fin = FileInputStream(sourcePath)
                val zin = ZipInputStream(fin)
                var ze: ZipEntry? = null
                // Each pass assigns the next entry to ze, and the loop ends when nextEntry returns
                // null after the last entry.
                while (zin.nextEntry.also { ze = it } != null) {
                    // Skip entries whose names would resolve outside the destination directory
                    val target = File(destinationPath, ze!!.name)
                    // With destination /m/5, entry "../6/a" resolves to /m/6/a and is skipped. The
                    // appended separator also rejects a sibling such as /m/51/a.
                    if (!target.canonicalPath.startsWith(destinationPath.canonicalPath + File.separator)) {
                        continue
                    }
                    if (ze!!.isDirectory) {
                        var message = "Path: ${destinationPath.path} file:${ze!!.name}"
                        print(message)
                        dirChecker(ze!!.name, destinationPath.path)
                    } else {
                        var message = "Path: ${destinationPath.path} file:${ze!!.name}"
                        print(message)

                        try {
                            // Relies on the entry's parent folder already existing, through an
                            // earlier directory entry. If it does not, the open throws, and the
                            // error is logged here and marks the result incomplete.
                            val fout = FileOutputStream(destinationPath.path + File.separator + ze!!.name)
                            val buffer = ByteArray(64 * 1024)
                            // ZipInputStream returns -1 at the end of the current entry, not the
                            // archive, so this copies exactly one entry.
                            var len = zin.read(buffer)
                            while (len != -1) {
                                fout.write(buffer, 0, len)
                                len = zin.read(buffer)
                            }
                            fout.close()
                            zin.closeEntry()
                        } catch (e: Exception) {
                            Log.e("Decompress", "unzip", e)
                            complete = false
                        }
                    }
                }
                zin.close()
            } catch (e: Exception) {
                // Reached when the archive cannot be opened or read past an entry; any files
                // extracted so far stay on disk.
                Log.e("Decompress", "unzip", e)
                return false
            }
            // False if any single entry failed, even though extraction carried on past it.
            return complete
        }

    /**
     * Joins with "/" instead of File.separator. mkdirs also creates any missing intermediate
     * folders, so nested entries such as a/b/ work.
     */
    private fun dirChecker(dir: String, location: String) {
        val f = File("$location/$dir")
        if (!f.exists()) {
            f.mkdirs()
        }
    }

    /**
     * Overwrites any existing zip at the path. Any exception, including a null destination, makes
     * this return false.
     */
    private fun copyResponseData(body: ResponseBody, destinationPath: File?): Boolean {
        try {
            val inputStream = body.byteStream()

            var fop = FileOutputStream(destinationPath)

            val bufferedOut = BufferedOutputStream(fop)
            val buffered = BufferedInputStream(inputStream)

            val buffer = ByteArray(64 * 1024)

            var len = buffered.read(buffer)
            // read returns -1 at end of stream; a zero-length read would still loop, since only -1
            // stops it.
            while (len > -1) {
                bufferedOut.write(buffer, 0, len)
                len = buffered.read(buffer)
            }

            buffered.close()
            bufferedOut.flush()

            bufferedOut.close()

            return true
        } catch (e: Exception) {
            return false
        }
    }

    // Asset Paths

    fun getImagePath(imageUrl: String?): File? =
        imageUrl?.let { it.sha256() + ".jpg" }?.let {
            // A URL maps to image/ plus 64 hex characters plus ".jpg", so the same URL always
            // finds the same file.
            File(imagePath.path + File.separator + it)
        }

    fun getAudioPath(audioUrl: String?): File? =
        audioUrl?.let { it.sha256() + ".mp3" }?.let {
            File(audioPath.path + File.separator + it)
        }

    /**
     * Uses the id directly, so guide 12 maps to the folder map/12.
     */
    fun getMapPath(guideId: Int?): File? =
        guideId?.toString()?.let {
            File(mapPath.path + File.separator + it)
        }

        /**
         * The name depends only on the URL, so a new map URL downloads to a new zip while the old
         * one stays.
         */
        fun getZipPath(zipUrl: String?): File? =
            zipUrl?.let { it.sha256() + ".zip" }?.let {
                File(zipPath.path + File.separator + it)
            }

    // Asset Exists

    fun imageExists(assetUrl: String?): Boolean {
        // A null URL has no path and counts as not existing.
        return getImagePath(assetUrl)?.exists() ?: false
    }

    fun audioExists(assetUrl: String?): Boolean {
        return getAudioPath(assetUrl)?.exists() ?: false
    }

    fun mapExists(guideId: Int?): Boolean {
        return getMapPath(guideId)?.exists() ?: false
    }
}

/**
 * Always 64 lowercase hex characters, since SHA-256 yields 32 bytes and each byte becomes two
 * digits.
 */
fun String.sha256(): String {
    return this.hashString( "SHA-256")
}

private fun String.hashString(algorithm: String): String {
    val bytes = MessageDigest
        .getInstance(algorithm)
        .digest(this.toByteArray(Charsets.UTF_8))

    // "%02x" formats a negative byte as unsigned, so -1 becomes "ff". Each byte adds two
    // characters by string concatenation.
    return bytes.fold(""){
            str, it -> str + "%02x".format(it)
    }
}
