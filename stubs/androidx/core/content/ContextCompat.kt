// Stand-in for androidx.core.content.ContextCompat (androidx.core, Google's Maven only): the member
// the app calls, over the framework's own permission check.
package androidx.core.content

import android.content.Context
import android.os.Process

object ContextCompat {
    @JvmStatic
    fun checkSelfPermission(context: Context, permission: String): Int =
        context.checkPermission(permission, Process.myPid(), Process.myUid())
}
