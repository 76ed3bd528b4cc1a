/*
 * Renders a public-group search screen where the user types a name, the button sends a query
 * through the session, and the returned records appear as clickable cards. Five remembered state
 * values drive the UI: query feeds both the text field and the request, busy locks the inputs
 * while a request runs, error and searched choose which status line shows, and results fills the
 * card list. Clicking a card passes its record to onGroupClick, and both the top bar and the
 * bottom button call onBack.
 */
package dev.gather.android.features.groups

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import dev.gather.android.designsystem.components.GButton
import dev.gather.android.designsystem.components.GButtonStyle
import dev.gather.android.designsystem.components.GCard
import dev.gather.android.designsystem.components.GTextField
import dev.gather.android.designsystem.components.GTopAppBar
import dev.gather.android.designsystem.theme.GatherDimens
import dev.gather.android.designsystem.theme.GatherTheme
import dev.gather.android.model.ServerRecordDto
import dev.gather.android.networking.RpcError
import dev.gather.android.session.AppSession
import kotlinx.coroutines.launch

// 公开小组搜索：按名称向服务端查询并列出结果。
@Composable
fun DiscoverScreen(
    session: AppSession?,
    onBack: () -> Unit,
    onGroupClick: (ServerRecordDto) -> Unit = {},
) {
    // These values use remember, not rememberSaveable, so they survive recomposition but are lost
    // when the composition is recreated.
    var query by remember { mutableStateOf("") }
    var results by remember { mutableStateOf(emptyList<ServerRecordDto>()) }
    var searched by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // The lambda is rebuilt only when scope or session changes, yet it still sees the latest query
    // because it reads the state when it is called.
    val search: () -> Unit = remember(scope, session) {
        {
            busy = true
            error = null
            scope.launch {
                // With a null session no request is made and the null result becomes an empty
                // list, so the screen shows the not-found message.
                runCatching { session?.searchServers(query) }
                    .onSuccess {
                        results = it ?: emptyList()
                        searched = true
                    }
                    .onFailure { error = (it as? RpcError)?.userMessage ?: "搜索失败" }
                // This runs after either outcome, which unlocks the field and button again.
                busy = false
            }
        }
    }
    Column(
        modifier = Modifier.fillMaxSize().background(GatherTheme.colors.canvas).testTag("gather.screen.discover"),
    ) {
        GTopAppBar(title = "发现小组", onBack = onBack)
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(GatherDimens.s4),
            verticalArrangement = Arrangement.spacedBy(GatherDimens.s3),
        ) {
            // The field is disabled while busy, so the query cannot change while a request is in
            // flight.
            GTextField(
                value = query,
                onValueChange = { query = it },
                label = "搜索公开小组",
                placeholder = "精确或前缀名称",
                enabled = !busy,
            )
            // The button needs a non-blank query and no running search, so a second request cannot
            // start on top of the first.
            GButton(
                text = "搜索",
                enabled = query.isNotBlank() && !busy,
                loading = busy,
                fullWidth = true,
                onClick = search,
            )
            error?.let {
                Text(it, color = GatherTheme.colors.statusDanger, style = GatherTheme.typography.mini)
            }
            // The message appears only after a search has succeeded with nothing found and no
            // error is showing.
            if (searched && results.isEmpty() && error == null) {
                Text("没有找到公开小组", color = GatherTheme.colors.textSecondary, style = GatherTheme.typography.sub)
            }
            results.forEach { server ->
                GCard(onClick = { onGroupClick(server) }) {
                    // A blank name falls back to the serverId, so a card never has an empty title.
                    Text(server.name.ifBlank { server.serverId }, color = GatherTheme.colors.textPrimary, style = GatherTheme.typography.title)
                    Text(server.description.ifBlank { "暂无简介" }, color = GatherTheme.colors.textSecondary, style = GatherTheme.typography.sub)
                    Text(server.serverId, color = GatherTheme.colors.textTertiary, style = GatherTheme.typography.mini)
                }
            }
            GButton(text = "返回", style = GButtonStyle.Text, onClick = onBack)
        }
    }
}
