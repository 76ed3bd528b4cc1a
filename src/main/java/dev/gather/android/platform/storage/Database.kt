/*
 * Opens the keyed native store, either at the app's standard database file or at an explicit path,
 * and passes the key through unchanged.
 */
package dev.gather.android.platform.storage

import android.content.Context
import dev.gather.core.CoreException
import dev.gather.core.NativeStore

object Database {
  fun open(context: Context, key: ByteArray): NativeStore =
    NativeStore.open(AppPaths.databaseFile(context).absolutePath, key)

  @Throws(CoreException::class)
  fun open(path: String, key: ByteArray): NativeStore = NativeStore.open(path, key)
}
