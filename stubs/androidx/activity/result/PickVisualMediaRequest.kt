// Stand-in for androidx.activity.result.PickVisualMediaRequest (androidx.activity, Google's Maven only):
// the input of the photo-picker contracts, naming the media type to pick.
package androidx.activity.result

import androidx.activity.result.contract.ActivityResultContracts

class PickVisualMediaRequest(val mediaType: ActivityResultContracts.PickVisualMedia.VisualMediaType)
