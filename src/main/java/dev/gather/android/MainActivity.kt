package dev.gather.android

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import dev.gather.android.debug.DebugLaunchConfig
import dev.gather.android.designsystem.theme.GatherTheme

/** The class Android starts: the launch extras pick the screen, and a `gather://` link is the deep link. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val state = DebugLaunchConfig.from(intent)
        val route = intent.data?.toString()
        setContent { GatherTheme { GatherApp(state, route) } }
    }
}
