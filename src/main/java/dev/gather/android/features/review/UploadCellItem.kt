package dev.gather.android.features.review

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

// Grid item showing the upload cell, which starts picking media when clicked.
internal class UploadCellItem(
  private val appContext: Context,
  private val notificationLauncher: ManagedActivityResultLauncher<String, Boolean>,
  private val pickLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
) : @Composable LazyGridItemScope.() -> Unit by @Composable { UploadCell { pickMedia(appContext, notificationLauncher, pickLauncher) } }
