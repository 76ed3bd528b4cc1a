/*
 * Shows a debug panel that reports and changes the local identity, database key and encrypted
 * database state. A suspend loader gathers every probe on the IO dispatcher into one
 * LocalFoundationState, which the column below renders. Each button either reloads that state or
 * runs an action followed by a reload. All work is launched in the composition's coroutine scope,
 * and the shared busy flag disables every button until the current job finishes.
 */
package dev.gather.android.debug

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import dev.gather.android.platform.security.AndroidKeystoreSecureStore
import dev.gather.android.platform.security.IdentityStore
import dev.gather.android.platform.storage.AppPaths
import dev.gather.core.Identity
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun LocalFoundationPanel(modifier: Modifier = Modifier) {
    // The application context is used so the remembered stores keep no reference to the hosting
    // activity.
    val context = LocalContext.current.applicationContext
    // Remembered so recompositions reuse one secure store, which the identity store then wraps.
    val secureStore = remember { AndroidKeystoreSecureStore(context) }
    val identityStore = remember { IdentityStore(secureStore, context) }
    val scope = rememberCoroutineScope()

    // Starts as an empty LocalFoundationState until the first load finishes, then is replaced
    // whole on each successful load.
    var state by remember { mutableStateOf(LocalFoundationState()) }
    var busy by remember { mutableStateOf(false) }
    var actionError by remember { mutableStateOf<String?>(null) }

    // The probes run in a fixed order, and the identity store's lastError is read after its loads,
    // so it reflects the most recent of them.
    suspend fun loadState(): LocalFoundationState = withContext(Dispatchers.IO) {
        val selfCheck = secureStore.selfCheck()
        val identity = identityStore.loadIdentity()
        val hasDatabaseKey = identityStore.hasDatabaseKey()
        val dbPath = AppPaths.databaseFile(context).absolutePath
        val dbExists = File(dbPath).exists()
        var openable = false
        var lastError = identityStore.lastError
        // Opening is only attempted when a key exists; without one, storeOpenable stays false and
        // the identity store's own error is kept.
        if (hasDatabaseKey) {
            try {
                // Opening and at once closing the store proves it can be opened without holding it
                // open.
                identityStore.openNativeStore().use {
                    openable = true
                }
            } catch (e: Exception) {
                // Replaces any earlier error with only the exception's class name, prefixed to
                // mark it as a database failure.
                lastError = "DB: ${e.javaClass.simpleName}"
            }
        }
        LocalFoundationState(
            uuid = identity?.uuid(),
            hasIdentity = identity != null,
            hasDatabaseKey = hasDatabaseKey,
            dbPath = dbPath,
            dbExists = dbExists,
            storeOpenable = openable,
            selfCheck = selfCheck,
            health = secureStore.health,
            lastError = lastError,
        )
    }

    // A failed reload leaves the previous state on screen and only sets actionError.
    fun refresh() {
        scope.launch {
            busy = true
            try {
                state = loadState()
                actionError = null
            } catch (e: Exception) {
                actionError = "${e.javaClass.simpleName}: ${e.message}"
            } finally {
                busy = false
            }
        }
    }

    // Runs the block off the main thread, then reloads the state even when the block failed.
    fun runAction(block: suspend () -> Unit) {
        scope.launch {
            busy = true
            try {
                withContext(Dispatchers.IO) { block() }
                state = loadState()
                actionError = null
            } catch (e: Exception) {
                actionError = "${e.javaClass.simpleName}: ${e.message}"
                // Reloads even after a failure, so the panel shows whatever part of the action did
                // take effect rather than the stale state from before it. A reload that fails as
                // well keeps the old state, so the action's error is still shown.
                runCatching { loadState() }.onSuccess { state = it }
            } finally {
                busy = false
            }
        }
    }

    // The Unit key makes the first load run once, when the panel enters the composition, and not
    // on every recomposition.
    LaunchedEffect(Unit) { refresh() }

    Column(
        modifier = modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("Local foundation", style = MaterialTheme.typography.titleMedium)
        // A missing identity gives a null uuid, shown as "none".
        Text("Identity: ${state.uuid ?: "none"}")
        Text("Database key: ${state.hasDatabaseKey}")
        Text("Database: ${state.dbPath} (exists: ${state.dbExists}, openable: ${state.storeOpenable})")
        Text("Keystore self-check: ${state.selfCheck}")
        Text("Secure store health: ${state.health}")
        state.lastError?.let { Text("Last error: $it") }
        // Every button shares the busy flag, so none can start while a refresh or action is
        // running.
        Button(onClick = { refresh() }, enabled = !busy) { Text("Refresh") }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(
                onClick = {
                    runAction {
                        // The generated identity is closed by use once it has been saved.
                        Identity.generate().use { identityStore.saveIdentity(it) }
                    }
                },
                enabled = !busy,
            ) { Text("Create identity") }
            Button(
                onClick = { runAction { identityStore.deleteIdentity() } },
                enabled = !busy,
            ) { Text("Delete identity") }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(
                onClick = {
                    runAction {
                        // Open and close immediately to check that the store can be opened.
                        identityStore.openNativeStore().use { }
                    }
                },
                enabled = !busy,
            ) { Text("Open store") }
            Button(
                onClick = { runAction { deleteDatabaseFiles(context) } },
                enabled = !busy,
            ) { Text("Delete database") }
        }
        // Shown only while set; the next successful refresh or action clears it.
        actionError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}

// Removes the database file together with its SQLite side files.
private fun deleteDatabaseFiles(context: Context) {
    val db = AppPaths.databaseFile(context)
    // The empty suffix deletes the database file itself. File.delete returns false for a missing
    // file, and that result is ignored here, so absent side files cause no error.
    listOf("", "-wal", "-shm", "-journal").forEach { suffix ->
        File(db.absolutePath + suffix).delete()
    }
}
