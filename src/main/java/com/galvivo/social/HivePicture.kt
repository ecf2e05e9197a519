/*
 * Runs three picture flows (gallery pick, camera capture, and a chooser that offers both), each
 * inside a HiveUiActivity launched from HiveActivity.recentActivity with an anonymous
 * OnActivityLifecycle supplying its callbacks. onCreate starts the external activity,
 * onActivityResult turns the result into one listener call and finishes the host, and onDestroy
 * reports a failure when no result came first, guarded by each flow's own isInProgress flag. The
 * gallery and camera flows hand the picked uri to getPictureCallback, which decodes it downscaled
 * to a longest-side limit, rotates it upright, compresses it and returns Base64 text. The chooser
 * flow returns only a uri, copying document uris into a temporary file first.
 */
package com.galvivo.social

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Parcelable
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.util.Base64
import android.util.DisplayMetrics
import android.widget.Toast

import androidx.core.content.FileProvider

import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import com.galvivo.ui.Resource

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Locale

import kotlin.math.max
import kotlin.math.min

/** Picks pictures from the gallery, the camera or an app chooser. */
object HivePicture {
    /**
     * Lets the user pick a picture from the gallery.
     * On success the listener gets the picture encoded as Base64, on failure or cancel it gets null.
     */
    fun getPictureFromGallery(
        maxLongSize: Int,
        outputFileType: String,
        quality: Int,
        listener: HivePictureResultListener
    ) {
        // The host activity exists only to receive this result; both the launch-failure path and
        // onActivityResult call finish(), which leads to onDestroy.
        HiveUiActivity.launch(HiveActivity.recentActivity, object : OnActivityLifecycle() {
            private val REQUEST_CODE_PICK_FROM_ALBUM: Int = 0xA1B0
            // True from launch until a result or a launch failure has been reported; onDestroy
            // reads it so the listener is not called a second time after that report.
            private var isInProgress = true
            override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                super.onCreate(activity, savedInstanceState)
                // ACTION_PICK with the MediaStore image content type asks a gallery app to return
                // the content uri of one picture as the result intent's data.
                val intent = Intent(Intent.ACTION_PICK)
                intent.type = MediaStore.Images.Media.CONTENT_TYPE
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                try {
                    // Throws, typically ActivityNotFoundException, when no app can handle the
                    // intent; the catch then shows a toast and reports failure.
                    activity.startActivityForResult(intent, REQUEST_CODE_PICK_FROM_ALBUM)
                } catch (e: Exception) {
                    // Cleared before finish() so onDestroy does not send a second failure after
                    // this one.
                    isInProgress = false
                    e.printStackTrace()
                    Toast.makeText(activity, Resource.getString("hive_social_allow_camera_album"), Toast.LENGTH_SHORT).show()
                    listener.onHivePictureResult(
                        ResultAPI(
                            ResultAPI.UNKNOWN,
                            ResultAPI.Code.SocialHIVEResponseFailGetPictureFromGallery,
                            e.localizedMessage
                        ),
                        null
                    )
                    activity.finish()
                }
            }

            // Reached after finish(), or when the host is destroyed while the picker is still
            // open; in that second case isInProgress is still true and the listener gets a failure
            // with the message "HiveUiActivity destroy".
            override fun onDestroy(activity: Activity) {
                if (isInProgress) {
                    listener.onHivePictureResult(
                        ResultAPI(
                            ResultAPI.UNKNOWN,
                            ResultAPI.Code.SocialHIVEResponseFailGetPictureFromGallery,
                            "HiveUiActivity destroy"
                        ),
                        null
                    )
                }
                super.onDestroy(activity)
            }

            override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
                // Cleared first, so the finish() at the end does not make onDestroy report again.
                isInProgress = false
                LoggerImpl.d("ALBUM ExternalStorageState : " + Environment.getExternalStorageState())
                val base64String = StringBuilder()
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        // A RESULT_OK without a data uri is turned into an exception so it takes
                        // the same failure path as a decode error.
                        val dataUri = data?.data ?: throw Exception("ALBUM Intent data is null")
                        // getPictureCallback throws on an unreadable or unsupported picture; such
                        // exceptions land in the catch below and the listener gets null instead of
                        // a string.
                        base64String.append(
                            getPictureCallback(activity, dataUri, maxLongSize, outputFileType, quality)
                        )
                        listener.onHivePictureResult(ResultAPI(), base64String.toString())
                    } catch (e: Exception) {
                        LoggerImpl.w("ALBUM Failed : " + e.localizedMessage)
                        listener.onHivePictureResult(
                            ResultAPI(
                                ResultAPI.UNKNOWN,
                                ResultAPI.Code.SocialHIVEResponseFailGetPictureFromGallery,
                                e.localizedMessage
                            ),
                            null
                        )
                    }
                } else {
                    // Any result code other than RESULT_OK, including RESULT_CANCELED from the
                    // back button, is reported as CANCELED.
                    LoggerImpl.d(null, "ALBUM Canceled : ")
                    listener.onHivePictureResult(
                        ResultAPI(
                            ResultAPI.CANCELED,
                            ResultAPI.Code.SocialHIVEResponseFailGetPictureFromGallery
                        ),
                        null
                    )
                }
                activity.finish()
            }
        })
    }

    /**
     * Lets the user take a picture with the camera.
     * On success the listener gets the picture encoded as Base64, on failure or cancel it gets null.
     */
    fun getPictureFromCamera(
        maxLongSize: Int,
        outputFileType: String,
        quality: Int,
        listener: HivePictureResultListener
    ) {
        HiveUiActivity.launch(HiveActivity.recentActivity, object : OnActivityLifecycle() {

            private val REQUEST_CODE_PICK_FROM_CAMERA: Int = 0xCA00

            private var isInProgress = true
            // Both are assigned in onCreate before the camera is launched; onActivityResult reads
            // them, so it relies on onCreate having reached that point.
            lateinit var imageTemp: File
            lateinit var mImageCaptureUri: Uri

            override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                super.onCreate(activity, savedInstanceState)
                try {
                    // The camera app writes the photo into this empty temporary file in the app's
                    // external files directory.
                    imageTemp = File.createTempFile("tmp_", ".jpeg", activity.getExternalFilesDir(null))
                    mImageCaptureUri = if (Build.VERSION.SDK_INT >= 24) {
                        FileProvider.getUriForFile(
                            activity,
                            activity.applicationContext.packageName + ".provider",
                            imageTemp
                        )
                    } else {
                        Uri.fromFile(imageTemp)
                    }
                    imageTemp.deleteOnExit()
                    val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    // EXTRA_OUTPUT makes the camera save the full image to the given uri, so
                    // onActivityResult reads the file rather than the result intent.
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri)
                    activity.startActivityForResult(intent, REQUEST_CODE_PICK_FROM_CAMERA)
                } catch (e: Exception) {
                    isInProgress = false
                    e.printStackTrace()
                    Toast.makeText(
                        activity,
                        Resource.getString("hive_social_allow_camera_album"),
                        Toast.LENGTH_SHORT
                    ).show()
                    listener.onHivePictureResult(
                        ResultAPI(
                            ResultAPI.UNKNOWN,
                            ResultAPI.Code.SocialHIVEResponseFailGetPictureFromCamera,
                            e.localizedMessage
                        ),
                        null
                    )
                    activity.finish()
                }
            }

            override fun onDestroy(activity: Activity) {
                if (isInProgress) {
                    listener.onHivePictureResult(
                        ResultAPI(
                            ResultAPI.UNKNOWN,
                            ResultAPI.Code.SocialHIVEResponseFailGetPictureFromCamera,
                            "HiveUiActivity destroy"
                        ),
                        null
                    )
                }
                super.onDestroy(activity)
            }

            override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
                isInProgress = false
                val base64String = StringBuilder()
                mImageCaptureUri = Uri.fromFile(imageTemp)
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        base64String.append(
                            getPictureCallback(activity, mImageCaptureUri, maxLongSize, outputFileType, quality)
                        )
                        listener.onHivePictureResult(ResultAPI(), base64String.toString())
                    } catch (e: java.lang.Exception) {
                        LoggerImpl.w("Camera Capture Failed : " + e.localizedMessage)
                        listener.onHivePictureResult(
                            ResultAPI(
                                ResultAPI.UNKNOWN,
                                ResultAPI.Code.SocialHIVEResponseFailGetPictureFromCamera,
                                e.localizedMessage
                            ), null
                        )
                    }
                } else {
                    LoggerImpl.d(null, "Camera Capture Canceled : ")
                    listener.onHivePictureResult(
                        ResultAPI(
                            ResultAPI.CANCELED,
                            ResultAPI.Code.SocialHIVEResponseFailGetPictureFromCamera
                        ),
                        null
                    )
                }
                // Runs after both success and cancel, removing the temporary photo once its Base64
                // copy, if any, has been handed to the listener.
                val f = File(mImageCaptureUri.path)
                LoggerImpl.d("file.exists() : " + f.exists())
                LoggerImpl.d("file.delete() : " + f.delete())
                activity.finish()
            }
        })
    }

    /**
     * Lets the user choose between taking a picture with the camera and picking an image.
     * On success the listener gets the uri of the picture, on failure or cancel it gets null.
     */
    fun getPictureFromChooser(
        listener: ChooserResultListener
    ) {
        HiveUiActivity.launch(HiveActivity.recentActivity, object : OnActivityLifecycle() {

            private val REQUEST_CODE_PICK_FROM_CHOOSER: Int = 0xBA00

            private var isInProgress = true
            private val IMAGE_TYPE: String = "image/*"
            // Stays null if onCreate fails before the capture uri is made; onActivityResult then
            // skips the capture fallback and the file deletion.
            var mImageCaptureUri: Uri? = null

            override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                super.onCreate(activity, savedInstanceState)
                try {
                    // Holds extra intents shown as initial choices beside the GET_CONTENT target;
                    // here it holds only the camera capture intent.
                    val intentList: ArrayList<Intent> = ArrayList()

                    //let user take picture
                    val tempFile: File = File.createTempFile(
                        "tmp_",
                        ".jpeg",
                        activity.getExternalFilesDir(null)
                    )
                    mImageCaptureUri = if (Build.VERSION.SDK_INT >= 24) {
                        FileProvider.getUriForFile(
                            activity,
                            activity.applicationContext.packageName + ".provider",
                            tempFile
                        )
                    } else {
                        Uri.fromFile(tempFile)
                    }
                    tempFile.deleteOnExit()
                    val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                        putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri)
                    }
                    intentList.add(takePictureIntent)
                    //let user select image from native gallery
                    val intent = Intent(Intent.ACTION_GET_CONTENT)
                    intent.addCategory(Intent.CATEGORY_OPENABLE).setType(IMAGE_TYPE)
                    // Create intent to show the chooser dialog
                    val chooserIntent = Intent(Intent.ACTION_CHOOSER).apply {
                        putExtra(Intent.EXTRA_INTENT, intent)
                        // EXTRA_INITIAL_INTENTS expects a Parcelable array, hence
                        // toTypedArray<Parcelable>().
                        putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toTypedArray<Parcelable>())
                    }
                    activity.startActivityForResult(chooserIntent, REQUEST_CODE_PICK_FROM_CHOOSER)
                } catch (e: Exception) {
                    isInProgress = false
                    e.printStackTrace()
                    Toast.makeText(
                        activity,
                        Resource.getString("hive_social_allow_camera_album"),
                        Toast.LENGTH_SHORT
                    ).show()
                    listener.onChooserResult(
                        ResultAPI(
                            ResultAPI.UNKNOWN,
                            ResultAPI.Code.SocialHIVEResponseFailGetPictureFromChooser,
                            e.localizedMessage
                        ),
                        null
                    )
                    activity.finish()
                }
            }

            override fun onDestroy(activity: Activity) {
                if (isInProgress) {
                    listener.onChooserResult(
                        ResultAPI(
                            ResultAPI.UNKNOWN,
                            ResultAPI.Code.SocialHIVEResponseFailGetPictureFromChooser,
                            "HiveUiActivity destroy"
                        ),
                        null
                    )
                }
                super.onDestroy(activity)
            }

            override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
                isInProgress = false
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        val uri: Uri?

                        if (data?.data != null && DocumentsContract.isDocumentUri(activity, data.data)) {
                            LoggerImpl.d("[HivePicture] getPictureFromChooser return newUri")
                            uri = convertDocumentUriToContentUri(activity, data.data)
                        } else if (data?.data != null && DocumentsContract.isDocumentUri(activity, data.data).not()) {
                            LoggerImpl.d("[HivePicture] getPictureFromChooser return data.data")
                            uri = data.data
                        } else if (mImageCaptureUri != null) {
                            LoggerImpl.d("[HivePicture] getPictureFromChooser return mImageCaptureUri")
                            uri = mImageCaptureUri
                        } else {
                            LoggerImpl.d("[HivePicture] getPictureFromChooser return null")
                            // Reached only with no data and no capture uri; the listener still
                            // gets a success ResultAPI, so it must handle a null uri.
                            uri = null
                        }
                        listener.onChooserResult(ResultAPI(), uri)
                    } catch (e: java.lang.Exception) {
                        LoggerImpl.w("Chooser Failed : " + e.localizedMessage)
                        listener.onChooserResult(
                            ResultAPI(
                                ResultAPI.UNKNOWN,
                                ResultAPI.Code.SocialHIVEResponseFailGetPictureFromChooser,
                                e.localizedMessage
                            ), null
                        )
                    }
                } else {
                    LoggerImpl.d(null, "Chooser Canceled : ")
                    listener.onChooserResult(
                        ResultAPI(
                            ResultAPI.CANCELED,
                            ResultAPI.Code.SocialHIVEResponseFailGetPictureFromChooser
                        ),
                        null
                    )
                }
                // Builds a File from the path part of the capture uri and deletes it after the
                // listener call; the ?. calls skip this when no capture uri was made.
                val mImageFile: File? = mImageCaptureUri?.path?.let { File(it) }
                if (mImageFile != null) {
                    LoggerImpl.d("file.exists() : " + mImageFile.exists())
                    LoggerImpl.d("file.delete() : " + mImageFile.delete())
                }
                activity.finish()
            }

            /**
             * Copies the content behind documentUri into a temporary file and returns a uri for that file.
             * @param activity activity which this function is called
             * @param documentUri uri of document
             * @return uri of the copied file, or null if it could not be made
             */
            private fun convertDocumentUriToContentUri(activity: Activity, documentUri: Uri?): Uri? {
                // Null input gives null without touching the content resolver.
                if (documentUri == null) {
                    LoggerImpl.d("[HivePicture] convertDocumentUriToContentUri param's documentUri is null")
                    return null
                }
                try {
                    // openInputStream can return null; that case yields a null uri and a warning
                    // rather than an exception.
                    val inputStream = activity.contentResolver.openInputStream(documentUri)
                    val uri = if (inputStream == null) {
                        null
                    } else {
                        // Created in the default temporary directory, not beside the capture file.
                        val newVideoFile = File.createTempFile("tmp_", ".jpeg")

                        FileOutputStream(newVideoFile).use { outputStream ->
                            val buf = ByteArray(1024)
                            var len: Int = 0
                            // read returns -1 at end of stream, ending the copy; each pass writes
                            // only the len bytes actually read into the 1024-byte buffer.
                            while (inputStream.read(buf).also { len = it } > 0) {
                                outputStream.write(buf, 0, len)
                            }
                        }

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            FileProvider.getUriForFile(
                                activity, activity.applicationContext.packageName + ".provider", newVideoFile
                            )
                        } else {
                            Uri.fromFile(newVideoFile)
                        }
                    }
                    if (uri == null) {
                        LoggerImpl.w("[HivePicture] convertDocumentUriToContentUri is null")
                    }
                    return uri
                } catch (e: Exception) {
                    // Any provider or IO error becomes a null uri, which the caller then reports
                    // with a success result.
                    LoggerImpl.w("[HivePicture] convertDocumentUriToContentUri exception: " + e.message)
                    return null
                }
            }
        })
    }

    /**
     * A callback class for the getPictureFromGallery and getPictureFromCamera functions.
     *
     */
    interface HivePictureResultListener {
        /**
         * base64encodeString is the NO_WRAP Base64 text of the compressed picture on success, and
         * null on every failure, cancel or early destroy.
         */
        fun onHivePictureResult(result: ResultAPI, base64encodeString: String?)
    }

    /**
     * Receives the chooser outcome; uri is null on failure and cancel, and can also be null with a
     * success result when neither data nor a capture uri exists.
     */
    interface ChooserResultListener {
        fun onChooserResult(result: ResultAPI, uri: Uri?)
    }

    /**
     * Decodes the picture in two passes: a bounds-only pass fills bo.outWidth and bo.outHeight,
     * then a full decode uses density scaling so the longer side fits maxLongSize. It takes the
     * rotation from the MediaStore ORIENTATION column for content uris or the EXIF tag for file
     * uris, rotates the bitmap, and returns the compressed bytes as Base64. Throws for an unknown
     * scheme, a failed query or an undecodable image; callers turn that into a failure result.
     */
    private fun getPictureCallback(activity: Activity, uri: Uri, maxLongSize: Int, mimeType: String, quality: Int): String {
        var ret = ""
        LoggerImpl.d(uri.toString())
        var orientaion: Int = 0
        var fileSize: Long = 0
        var bo = BitmapFactory.Options()

        val scheme = uri.scheme
        // The scheme is matched with contains; any other scheme, or a null one, ends in the throw
        // below.
        if (scheme?.contains("content") == true) {
            val projection = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) arrayOf(
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.SIZE,
                MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.TITLE,
                MediaStore.Images.Media.MIME_TYPE,
	            MediaStore.Images.Media.ORIENTATION,
                MediaStore.Images.Media.WIDTH,
                MediaStore.Images.Media.HEIGHT
            ) else arrayOf(
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.SIZE,
                MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.TITLE,
                MediaStore.Images.Media.MIME_TYPE,
	            MediaStore.Images.Media.ORIENTATION,
            )

            // A null cursor becomes an exception. On an empty cursor moveToFirst returns false and
            // the reads below throw, which also reaches the caller's catch.
            val cursor = activity.contentResolver.query(uri, projection, null, null, null)
                ?: throw Exception("not found image.")


            cursor.use {
                cursor.moveToFirst()

                fileSize = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.SIZE))
                val mimeType = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE))
	            // MediaStore stores ORIENTATION in degrees, so the value is used as a rotation
	            // angle directly.
	            orientaion = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION))
            }

            // bo is freshly made, so this bounds pass runs; it reads only the header from a stream
            // closed by use, and the full decode later opens a new one.
            if (bo.outWidth == 0 || bo.outHeight == 0) {
                activity.contentResolver.openInputStream(uri)?.use {
                    bo.inJustDecodeBounds = true
                    BitmapFactory.decodeStream(it, null, bo)
                }
            }
        } else if (scheme?.contains("file") == true) {
            bo.inJustDecodeBounds = true

            // With inJustDecodeBounds set, decodeFile fills only the size fields; when decoding
            // fails the decoder sets them to -1.
            BitmapFactory.decodeFile(uri.path, bo)

	        uri.path?.let {
		        val exiF = ExifInterface(it)
		        val exifOrientation = exiF.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
		        // The EXIF orientation code is mapped to degrees, and the same angle later rotates
		        // the decoded bitmap.
		        orientaion = getDegreeFromOrientation(exifOrientation)

		        //* Fix wrong image size when bitmap got by decodeFile
		        val iWidth = exiF.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0)
		        val iHeight = exiF.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0)

		        // Falls back to the EXIF width and height when the bounds pass failed; EXIF gives
		        // 0 when a tag is missing.
		        if (bo.outWidth == -1) {
			        bo.outWidth = iWidth
		        }
		        if (bo.outHeight == -1) {
			        bo.outHeight = iHeight
		        }
	        }
        } else {
            throw Exception("unknwon uri scheme." + uri.toString())
        }

        LoggerImpl.d("Bitmap original w : ${bo.outWidth} h :${bo.outHeight}")

        // The long side is capped at 8192 and floored at 1. Example: maxLongSize 1024 and a
        // 4000x3000 picture give scaleW 0.256 and scaleH about 0.341; the smaller, 0.256, keeps
        // both sides within 1024, so inTargetDensity is 2560 against inDensity 10000 and the
        // decoder outputs 1024x768. maxLongSize 20000 is cut to 8192, and 0 or below becomes 1.
        val resizeFilter = 8192
        var targetSize = min(maxLongSize, resizeFilter)
        targetSize = max(targetSize, 1)
        val scaleW: Float = targetSize.toFloat() / bo.outWidth
        val scaleH: Float = targetSize.toFloat() / bo.outHeight

        val scale: Float = min(scaleW, scaleH)
        // A scale of 1 or more leaves the densities unset, so pictures are never enlarged; the int
        // conversion truncates the target density.
        if (scale < 1.0f) {
            bo.inDensity = 10000
            bo.inTargetDensity = (bo.inDensity * scale).toInt()
        }

        // Must be cleared, or the second decode would again return only bounds and no bitmap.
        bo.inJustDecodeBounds = false

        val inputStream2 = activity.contentResolver.openInputStream(uri)
        var resizedBitmap = BitmapFactory.decodeStream(inputStream2, null, bo)
        inputStream2?.close()

        val dm = DisplayMetrics()
        activity.windowManager.defaultDisplay.getMetrics(dm)

        if (resizedBitmap == null) {
            throw Exception("invalid bitmap.")
        }

        // Sets the density tag to the display's dpi in place of the one left by scaling; pixel
        // dimensions do not change.
        resizedBitmap.density = dm.densityDpi

        LoggerImpl.d("Bitmap (w:${resizedBitmap.width}, h:${resizedBitmap.height}) ${resizedBitmap.rowBytes * resizedBitmap.height} bytes, Density : ${resizedBitmap.density} Picture Orientation is $orientaion")

        // Rotation runs after scaling, on the smaller bitmap; at 90 or 270 degrees width and
        // height swap.
        if (orientaion != 0) {
            resizedBitmap = getRotatedBitmap(resizedBitmap, orientaion)
        }

        // NO_WRAP yields Base64 text with no line breaks; mimeType here is the caller's output
        // type parameter, not the value read from the cursor.
        val encodingString = Base64.encode(getByteArrFromBitmap(resizedBitmap, mimeType, quality), Base64.NO_WRAP)
        ret = String(encodingString)

        return ret

    }

    /**
     * Maps the output type name case-insensitively: jpg or jpeg to JPEG, png to PNG, webp to WEBP;
     * blank or any other name keeps JPEG. Quality is clamped to 0..100, so 150 becomes 100 and -5
     * becomes 0. Returns null for a null bitmap or when compress throws IOException, and an empty
     * array for any other exception.
     */
    private fun getByteArrFromBitmap(bitmap: Bitmap?, mimeType: String, quality: Int): ByteArray? {
        var format = Bitmap.CompressFormat.JPEG
        if (mimeType.isNotBlank()) {
            when (mimeType.uppercase(Locale.US)) {
                "JPG", "JPEG" -> format = Bitmap.CompressFormat.JPEG
                "PNG" -> format = Bitmap.CompressFormat.PNG
                "WEBP" -> format = Bitmap.CompressFormat.WEBP
            }
        }
        val qualityInteger = quality.coerceIn(0, 100)

        return if (bitmap == null) {
            null
        } else try {
            var result : ByteArray? = null
            try {
                ByteArrayOutputStream().use {
                    bitmap.compress(format, qualityInteger, it)
                    result = it.toByteArray()
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
            result
        }catch (e: Exception){
            ByteArray(0)
        }
    }

    /**
     * Rotates about the bitmap's center; createBitmap with the matrix makes a bitmap sized to the
     * rotated bounds. The input is recycled only when a different bitmap comes back, and if memory
     * runs out the unrotated input is returned.
     */
    private fun getRotatedBitmap(bitmap: Bitmap, degrees: Int): Bitmap {
        var result = bitmap
        if (degrees != 0) {
            val m = Matrix()
            m.setRotate(degrees.toFloat(), bitmap.width.toFloat() / 2, bitmap.height.toFloat() / 2)

            try {
                val converted = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, m, true)
                if (bitmap != converted) {
                    bitmap.recycle()
                    result = converted
                }
            } catch (ex: OutOfMemoryError) {
                LoggerImpl.w("getRotatedBitmap Failed. out if Memory")
            }

        }
        return result
    }

    /**
     * Only the three pure rotation codes give an angle; normal, undefined and the flipped or
     * transposed codes all give 0, so mirroring is not undone.
     */
    private fun getDegreeFromOrientation(exifOrientation: Int): Int = when (exifOrientation) {
        ExifInterface.ORIENTATION_ROTATE_90 -> 90
        ExifInterface.ORIENTATION_ROTATE_180 -> 180
        ExifInterface.ORIENTATION_ROTATE_270 -> 270
        else -> 0
    }
}
