// Stand-in for Compose UI's Android-only resource readers (androidx.compose.ui.res on Android; the
// desktop artifacts have only painterResource(String)): painterResource(id) and colorResource(id)
// read the app's own res/ through the Context's Resources. A drawable is read as its <vector> XML
// (the compiled drawable XML, found by the resource id): width/height, viewport, and each <path>'s
// pathData and fillColor become an ImageVector.
@file:JvmName("AndroidResources")

package androidx.compose.ui.res

import android.content.res.Resources
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import org.xmlpull.v1.XmlPullParser

private const val ANDROID_NS = "http://schemas.android.com/apk/res/android"

@Composable
fun painterResource(@DrawableRes id: Int): Painter {
    val resources = LocalContext.current.resources
    val vector = remember(resources, id) { loadVector(resources, id) }
    return rememberVectorPainter(vector)
}

@Composable
fun colorResource(@ColorRes id: Int): Color {
    val context = LocalContext.current
    return Color(context.resources.getColor(id, context.theme))
}

private fun loadVector(resources: Resources, id: Int): ImageVector {
    val parser = resources.getXml(id)
    try {
        fun attr(name: String): String? = parser.getAttributeValue(ANDROID_NS, name)
        // "24dp" as written, "24.0dip" once compiled: the number is what counts.
        fun number(name: String): Float = attr(name)!!.takeWhile { it.isDigit() || it == '.' || it == '-' }.toFloat()
        var builder: ImageVector.Builder? = null
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.eventType != XmlPullParser.START_TAG) continue
            when (parser.name) {
                "vector" -> builder = ImageVector.Builder(
                    name = resources.getResourceEntryName(id),
                    defaultWidth = number("width").dp,
                    defaultHeight = number("height").dp,
                    viewportWidth = number("viewportWidth"),
                    viewportHeight = number("viewportHeight"),
                )
                "path" -> checkNotNull(builder) { "<path> outside <vector>" }.addPath(
                    pathData = PathParser().parsePathString(attr("pathData").orEmpty()).toNodes(),
                    fill = attr("fillColor")?.let { SolidColor(Color(android.graphics.Color.parseColor(it))) },
                )
            }
        }
        return checkNotNull(builder) { "drawable ${resources.getResourceEntryName(id)} is not a <vector>" }.build()
    } finally {
        parser.close()
    }
}
