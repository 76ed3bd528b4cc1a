/*
 * Shows a diagnostic screen that runs the core probes once and renders what they report. A
 * launched effect reads the core version, runs every probe on the IO dispatcher and writes
 * version, results or an error into remembered state, which recomposition then turns into text
 * lines. Optional debug launch state adds invite and registry lines, and a foundation panel closes
 * the column.
 */
package dev.gather.android

import android.util.Log
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.gather.android.debug.DebugLaunchState
import dev.gather.android.debug.LocalFoundationPanel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val TAG = "gather"

@Composable
fun ProbeScreen(
    modifier: Modifier = Modifier,
    state: DebugLaunchState? = null,
) {
    // All three start null, and each non-null value switches on its own part of the column below.
    var version by remember { mutableStateOf<String?>(null) }
    var results by remember { mutableStateOf<List<ProbeResult>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, so the probes run once when the screen enters composition and not again on
    // each recomposition.
    LaunchedEffect(Unit) {
        try {
            val v = Probes.version()
            version = v
            Log.i(TAG, "coreVersion=$v")

            // Probes run off the main thread; a one-line summary goes to logcat.
            results = withContext(Dispatchers.IO) { Probes.runAll() }
            // The non-null assertion holds because results was assigned on the line above; the
            // summary reads like "a=ok(3ms) b=FAIL(12ms)".
            Log.i(
                TAG, "probes: " + results!!.joinToString(" ") { r ->
                    "${r.name}=${if (r.passed) "ok" else "FAIL"}(${r.ms}ms)"
                },
            )
        } catch (t: Throwable) {
            // Any throw from version or runAll lands here, which leaves results null.
            error = "${t::class.simpleName}: ${t.message}"
            Log.e(TAG, "probe failed", t)
        }
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("gather", style = MaterialTheme.typography.headlineMedium)
        Text(
            "core ${version ?: "…"}",
            style = MaterialTheme.typography.titleMedium,
        )
        // A null state shows neither of the two debug lines.
        if (state?.inviteInjected == true) {
            Text("dev invite: injected", style = MaterialTheme.typography.bodySmall)
        }
        state?.registryHost?.let {
            Text("registry: $it", style = MaterialTheme.typography.bodySmall)
        }
        error?.let {
            Text("错误：$it", color = MaterialTheme.colorScheme.error)
        }
        // While results is null the placeholder text shows, and it stays beside the error line
        // after a failure because a failure never sets results.
        results?.forEach { r ->
            val line = buildString {
                append(if (r.passed) "[ok] " else "[FAIL] ")
                append(r.name)
                append("  ${r.ms}ms")
                // Detail goes on an indented second line only when it is non-empty.
                if (r.detail.isNotEmpty()) append("\n      ${r.detail}")
            }
            Text(
                line,
                color = if (r.passed) MaterialTheme.colorScheme.onSurface
                else MaterialTheme.colorScheme.error,
            )
        } ?: Text("探针运行中…")
        LocalFoundationPanel(Modifier.padding(top = 16.dp))
    }
}
