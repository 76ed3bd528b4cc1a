// Stand-in for androidx.activity.result.contract.ActivityResultContracts (androidx.activity, Google's
// Maven only): the contracts the app launches. The photo pickers start MediaStore.ACTION_PICK_IMAGES
// and read the picked Uri(s) from the result Intent's data / clipData; RequestPermission asks the
// Activity for one runtime permission and reads the grant result.
package androidx.activity.result.contract

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import androidx.activity.result.PickVisualMediaRequest

class ActivityResultContracts private constructor() {

    open class PickVisualMedia : ActivityResultContract<PickVisualMediaRequest, Uri?>() {
        sealed interface VisualMediaType
        object ImageOnly : VisualMediaType
        object ImageAndVideo : VisualMediaType

        /**
         * The photo picker is always started. androidx falls back to a document picker on devices
         * without one.
         */
        override fun createIntent(context: Context, input: PickVisualMediaRequest): Intent = pickIntent(input)

        override fun parseResult(resultCode: Int, intent: Intent?): Uri? = pickedUris(resultCode, intent).firstOrNull()
    }

    /**
     * maxItems is not checked here. androidx requires it to be above 1 and defaults it to the
     * platform's limit.
     */
    open class PickMultipleVisualMedia(private val maxItems: Int) :
        ActivityResultContract<PickVisualMediaRequest, List<Uri>>() {
        override fun createIntent(context: Context, input: PickVisualMediaRequest): Intent =
            pickIntent(input).putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, maxItems)

        override fun parseResult(resultCode: Int, intent: Intent?): List<Uri> = pickedUris(resultCode, intent)
    }

    class RequestPermission : ActivityResultContract<String, Boolean>() {
        override fun createIntent(context: Context, input: String): Intent =
            Intent(ComponentActivity.ACTION_REQUEST_PERMISSIONS)
                .putExtra(ComponentActivity.EXTRA_PERMISSIONS, arrayOf(input))

        override fun parseResult(resultCode: Int, intent: Intent?): Boolean =
            resultCode == Activity.RESULT_OK &&
                intent?.getIntArrayExtra(ComponentActivity.EXTRA_PERMISSION_GRANT_RESULTS)
                    ?.any { it == PackageManager.PERMISSION_GRANTED } == true

        override fun getSynchronousResult(context: Context, input: String): SynchronousResult<Boolean>? =
            if (context.checkSelfPermission(input) == PackageManager.PERMISSION_GRANTED) SynchronousResult(true) else null
    }

    private companion object {
        fun pickIntent(input: PickVisualMediaRequest): Intent = Intent(MediaStore.ACTION_PICK_IMAGES).apply {
            if (input.mediaType == PickVisualMedia.ImageOnly) type = "image/*"
        }

        fun pickedUris(resultCode: Int, intent: Intent?): List<Uri> {
            if (resultCode != Activity.RESULT_OK || intent == null) return emptyList()
            val clip = intent.clipData
            val fromClip = if (clip == null) emptyList() else (0 until clip.itemCount).mapNotNull { clip.getItemAt(it).uri }
            return (listOfNotNull(intent.data) + fromClip).distinct()
        }
    }
}
