/*
 * Renders a debug catalogue of design-system components as a single scrolling column under a top
 * bar. Every block goes through GallerySection, which adds a header and a test tag built from the
 * block's key. The blocks appear in the order they are listed. Each block reads colors, typography
 * and shapes from GatherTheme during composition, and the preview wraps the screen in GatherTheme
 * to supply them. Interactive samples, the input values and the sheet visibility, keep remembered
 * state local to their own block, and the sample button and empty-state actions are empty lambdas.
 */
package dev.gather.android.debug

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import dev.gather.android.R
import dev.gather.android.designsystem.components.GAvatar
import dev.gather.android.designsystem.components.GAvatarShape
import dev.gather.android.designsystem.components.GAvatarSize
import dev.gather.android.designsystem.components.GBadge
import dev.gather.android.designsystem.components.GBadgeTone
import dev.gather.android.designsystem.components.GBottomSheet
import dev.gather.android.designsystem.components.GButton
import dev.gather.android.designsystem.components.GButtonSize
import dev.gather.android.designsystem.components.GButtonStyle
import dev.gather.android.designsystem.components.GCard
import dev.gather.android.designsystem.components.GEmptyAction
import dev.gather.android.designsystem.components.GEmptyState
import dev.gather.android.designsystem.components.GQRCode
import dev.gather.android.designsystem.components.GRichText
import dev.gather.android.designsystem.components.GScanner
import dev.gather.android.designsystem.components.GScannerState
import dev.gather.android.designsystem.components.GSectionHeader
import dev.gather.android.designsystem.components.GStatusPill
import dev.gather.android.designsystem.components.GStatusTone
import dev.gather.android.designsystem.components.GTextArea
import dev.gather.android.designsystem.components.GTextField
import dev.gather.android.designsystem.components.GTextFieldVariant
import dev.gather.android.designsystem.components.GTopAppBar
import dev.gather.android.designsystem.theme.GatherDimens
import dev.gather.android.designsystem.theme.GatherTheme

/**
 * DesignSystem 组件目录：按段展示颜色、排版、按钮、输入、头像、列表/卡片等组件。
 *
 * [onBack] 可选：供上层注入返回回调。
 */
@Composable
fun DesignSystemGalleryScreen(onBack: (() -> Unit)? = null) {
    // Read during composition, so a theme switch recomposes the canvas background without further
    // wiring.
    val colors = GatherTheme.colors

    // The root tag "gather.gallery" lets UI tests find the screen before they reach into its
    // sections.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.canvas)
            .testTag("gather.gallery"),
    ) {
        // The bar sits outside the scrolling column, so it stays fixed while the sections scroll
        // beneath it; onBack is forwarded unchanged, including null.
        GTopAppBar(
            title = "DesignSystem",
            onBack = onBack,
        )

        // Padding comes after verticalScroll in the chain, so it belongs to the scrolled content
        // and moves with it instead of insetting the viewport.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = GatherDimens.s4, vertical = GatherDimens.s4),
            verticalArrangement = Arrangement.spacedBy(GatherDimens.s6),
        ) {
            // Each key becomes the tag "gather.gallery.section.<key>", for example
            // "gather.gallery.section.colors", so keys should stay unique and unchanged for tests
            // that look them up.
            GallerySection(key = "colors", title = "颜色") { ColorSection() }
            GallerySection(key = "type", title = "排版") { TypeSection() }
            GallerySection(key = "buttons", title = "按钮") { ButtonSection() }
            GallerySection(key = "inputs", title = "输入") { InputSection() }
            GallerySection(key = "avatars", title = "头像") { AvatarSection() }
            GallerySection(key = "cells", title = "列表 / 卡片") { CellSection() }
            GallerySection(key = "status", title = "状态 / 角标") { StatusSection() }
            GallerySection(key = "empty", title = "空状态") { EmptySection() }
            GallerySection(key = "rich", title = "富文本") { RichTextSection() }
            GallerySection(key = "qr", title = "二维码") { QrSection() }
            GallerySection(key = "scanner", title = "扫描器（视觉契约）") { ScannerSection() }
            GallerySection(key = "sheet", title = "底部面板") { SheetSection() }
            // The empty content lambda means only the header is drawn for this section.
            GallerySection(key = "tabbar", title = "底部 TabBar") { }
        }
    }
}

/** 一段：标题 + 内容，带稳定 testTag。 */
@Composable
private fun GallerySection(
    key: String,
    title: String,
    content: @Composable () -> Unit,
) {
    // Content lambdas that emit several siblings, such as the three cards or three rows in later
    // sections, become direct children of this Column, so the s3 spacing also separates them from
    // each other.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("gather.gallery.section.$key"),
        verticalArrangement = Arrangement.spacedBy(GatherDimens.s3),
    ) {
        GSectionHeader(title = title)
        content()
    }
}

/**
 * Four fixed swatches in a non-wrapping Row; each one is 44dp wide plus s3 gaps.
 */
@Composable
private fun ColorSection() {
    val colors = GatherTheme.colors
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(GatherDimens.s3),
        verticalAlignment = Alignment.Top,
    ) {
        ColorSwatch(label = "品牌", color = colors.brandPrimary)
        ColorSwatch(label = "画布", color = colors.canvas)
        ColorSwatch(label = "表面", color = colors.surface)
        ColorSwatch(label = "危险", color = colors.statusDanger)
    }
}

@Composable
private fun ColorSwatch(label: String, color: Color) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // Clipping before background makes the fill follow the sm shape; with the order reversed
        // the colour would be painted as a full square.
        Box(
            modifier = Modifier
                .size(44.dp)
                .clip(GatherTheme.shapes.sm)
                .background(color),
        )
        Text(
            text = label,
            style = GatherTheme.typography.mini,
            color = GatherTheme.colors.textSecondary,
        )
    }
}

@Composable
private fun TypeSection() {
    val typography = GatherTheme.typography
    Column(verticalArrangement = Arrangement.spacedBy(GatherDimens.s2)) {
        // The size/line-height pairs are literal label text and are not read from the styles, so
        // they must be edited by hand if the typography tokens change.
        Text(text = "Display 28/34", style = typography.display)
        Text(text = "Heading 19/24", style = typography.heading)
        Text(text = "Title 17/22", style = typography.title)
        Text(text = "Body 15/22", style = typography.body)
        Text(text = "Sub 13/18", style = typography.sub)
        Text(text = "Mini 11/15", style = typography.mini)
        // Digits demonstrate the code style, tinted brandInk rather than the default text colour.
        Text(text = "123456", style = typography.code, color = GatherTheme.colors.brandInk)
    }
}

@Composable
private fun ButtonSection() {
    Column(verticalArrangement = Arrangement.spacedBy(GatherDimens.s3)) {
        // All click handlers here are no-ops; fullWidth stretches only the first two buttons.
        GButton(text = "主操作", onClick = { }, fullWidth = true)
        GButton(text = "次要操作", onClick = { }, style = GButtonStyle.Secondary, fullWidth = true)
        GButton(text = "文字操作", onClick = { }, style = GButtonStyle.Text)
        // Small and Inline sizes sit side by side so their heights can be compared.
        Row(horizontalArrangement = Arrangement.spacedBy(GatherDimens.s2), verticalAlignment = Alignment.Top) {
            GButton(text = "小按钮", onClick = { }, style = GButtonStyle.Secondary, size = GButtonSize.Small)
            GButton(text = "行内", onClick = { }, style = GButtonStyle.Text, size = GButtonSize.Inline)
        }
        // Loading and disabled states are shown with their flags fixed, so they never change at
        // runtime.
        GButton(text = "加载中", onClick = { }, isLoading = true)
        GButton(text = "不可用", onClick = { }, isEnabled = false)
    }
}

@Composable
private fun InputSection() {
    // Plain remember keeps typed text across recompositions but resets it when the section leaves
    // composition.
    var name by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("user@mail.example") }
    // The initial value "bad" is only sample text; nothing here checks it.
    var errored by remember { mutableStateOf("bad") }

    Column(verticalArrangement = Arrangement.spacedBy(GatherDimens.s3)) {
        GTextField(value = name, onChange = { name = it }, label = "昵称（flat）", placeholder = "显示名")
        GTextField(
            value = email,
            onChange = { email = it },
            label = "邮箱（boxed）",
            variant = GTextFieldVariant.Boxed,
        )
        // The helper text is a constant string and stays the same whatever is typed into this
        // field.
        GTextField(
            value = errored,
            onChange = { errored = it },
            label = "错误态",
            helperText = "请输入有效内容",
        )
        // 只读演示：值固定，输入被忽略。
        GTextArea(value = "活动说明", onChange = { }, label = "多行输入")
    }
}

@Composable
private fun AvatarSection() {
    Row(
        horizontalArrangement = Arrangement.spacedBy(GatherDimens.s3),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Single-character names at each size from Small to XXLarge; only the Large and XXLarge
        // samples set the Rounded shape, and the others use the default.
        GAvatar(displayName = "林", size = GAvatarSize.Small)
        GAvatar(displayName = "山", size = GAvatarSize.Medium)
        GAvatar(displayName = "G", size = GAvatarSize.Large, shape = GAvatarShape.Rounded)
        GAvatar(displayName = "满", size = GAvatarSize.XLarge)
        GAvatar(displayName = "行", size = GAvatarSize.XXLarge, shape = GAvatarShape.Rounded)
    }
}

@Composable
private fun CellSection() {
    // Overrides the card's padding with 0.dp and places two pills in one card.
    GCard(
        contentPadding = 0.dp,
        content = {
            GStatusPill(text = "已发布", tone = GStatusTone.Brand)
            GStatusPill(text = "已取消", tone = GStatusTone.Danger)
        },
    )
    // Named content argument; the third card below passes the same slot as a trailing lambda.
    GCard(
        content = {
            Text(
                text = "自由组合卡片",
                style = GatherTheme.typography.body,
                color = GatherTheme.colors.textPrimary,
            )
        },
    )
    // Content of the sample GCard.
    GCard {
        Text("卡片标题", style = GatherTheme.typography.title)
        // The style is held in a local and passed with a named argument, while the text is passed
        // positionally.
        val body: TextStyle = GatherTheme.typography.body
        Text("卡片正文使用统一表面、圆角与阴影令牌；深色模式改用边框。", color = GatherTheme.colors.textSecondary, style = body)
    }
}

@Composable
private fun StatusSection() {
    // Tones are split across two rows: Brand, Success and Warn here, then Danger and Neutral.
    Row(horizontalArrangement = Arrangement.spacedBy(GatherDimens.s2), verticalAlignment = Alignment.Top) {
        GStatusPill(text = "已发布", tone = GStatusTone.Brand)
        GStatusPill(text = "进行中", tone = GStatusTone.Success)
        GStatusPill(text = "待复核", tone = GStatusTone.Warn)
    }
    Row(horizontalArrangement = Arrangement.spacedBy(GatherDimens.s2), verticalAlignment = Alignment.Top) {
        GStatusPill(text = "已取消", tone = GStatusTone.Danger)
        GStatusPill(text = "已归档", tone = GStatusTone.Neutral)
    }
    Row(horizontalArrangement = Arrangement.spacedBy(GatherDimens.s2), verticalAlignment = Alignment.Top) {
        // Two numeric badges, a small count and a three-digit count, followed by a text badge that
        // uses the Brand tone.
        GBadge(count = 3)
        GBadge(count = 120)
        GBadge(text = "new", tone = GBadgeTone.Brand)
    }
}

@Composable
private fun EmptySection() {
    // A hand-built empty look made from plain Text, shown next to the GEmptyState component for
    // comparison.
    GCard(
        content = {
            Column(verticalArrangement = Arrangement.spacedBy(GatherDimens.s2)) {
                // The arrow glyph stands in for an illustration, using the title style and
                // brandInk.
                Text(text = "↪", style = GatherTheme.typography.title, color = GatherTheme.colors.brandInk)
                Text(text = "索引里还没有回来的传达", style = GatherTheme.typography.body, color = GatherTheme.colors.textPrimary)
                Text(text = "生成真值收据并导出 JSON 或 CSV", style = GatherTheme.typography.mini, color = GatherTheme.colors.textTertiary)
            }
        },
    )
    // Content of the sample GCard showing an empty state with two no-op actions.
    GCard {
        // A drawable resource id, passed as the first positional argument of GEmptyState.
        val image: Int = R.drawable.ic_empty_home
        // The label and an empty click lambda, so tapping the action does nothing.
        val primaryAction: GEmptyAction = GEmptyAction("去发现", {
        })
        // primaryAction is passed before the second action; the modifier keeps its default.
        GEmptyState(image, "还没有小组", subtitle = "功能待实现", primaryAction = primaryAction, secondaryAction = GEmptyAction("加入小组", {
        }))
    }
}

@Composable
private fun RichTextSection() {
    GCard(
        content = {
            Column(verticalArrangement = Arrangement.spacedBy(GatherDimens.s1)) {
                // Plain Text imitating rich formatting, which contrasts with the GRichText card
                // that follows.
                Text(text = "加粗与行内代码", style = GatherTheme.typography.body, color = GatherTheme.colors.textPrimary)
                Text(text = "点击链接可打开", style = GatherTheme.typography.body, color = GatherTheme.colors.brandInk)
            }
        },
    )
    // Content of the sample GCard rendering rich text.
    GCard {
        // One string with markdown-style markers: a heading, bold, a list, a quote and inline
        // code, with blank lines separating the blocks.
        GRichText("## 活动说明\n**集合地点**：北门地铁站 A 口。\n\n- 带 1L 水\n- 穿防滑鞋\n\n> 雨天顺延，请留意讨论区。\n\n`08:30` 准时出发。")
    }
}

@Composable
private fun QrSection() {
    // 只验证渲染，不接签到 / 邀请语义。
    Row(
        horizontalArrangement = Arrangement.spacedBy(GatherDimens.s4),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A fixed string payload; the QR code only needs to render.
        GQRCode(data = "https://example.com/gather")
        Column(verticalArrangement = Arrangement.spacedBy(GatherDimens.s2)) {
            Text(text = "二维码白卡", style = GatherTheme.typography.title)
            Text(text = "只验证渲染，不含签到 / 邀请语义。", style = GatherTheme.typography.sub, color = GatherTheme.colors.textSecondary)
        }
    }
}

@Composable
private fun ScannerSection() {
    // The fixed 360dp height and md clip give the scanner a bounded, rounded frame inside the
    // scrolling column.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(360.dp)
            .clip(GatherTheme.shapes.md),
    ) {
        // Shown in a fixed Scanning state, with no transitions wired.
        GScanner(state = GScannerState.Scanning)
    }
}

@Composable
private fun SheetSection() {
    // Starts true, so the sheet is visible on first composition; onVisibleChange writes back here,
    // so a dismissed sheet stays hidden until this section re-enters composition.
    var showSheet by remember { mutableStateOf(true) }
    GBottomSheet(
        isVisible = showSheet,
        onVisibleChange = { showSheet = it },
        header = {
            Column {
                // The header stacks two title-styled lines in a Column.
                Text(text = "底部面板（多 nav 容器）", style = GatherTheme.typography.title, color = GatherTheme.colors.textPrimary)
                val title: TextStyle = GatherTheme.typography.title
                Text("报名 · 12 人", color = GatherTheme.colors.textPrimary, style = title)
            }
        },
        content = {
            Column(verticalArrangement = Arrangement.spacedBy(GatherDimens.s3)) {
                // Describes the sheet-presentation rule as displayed text only; no code here
                // enforces it.
                Text(text = "规则见 GatherSheetPresenting：多 nav 用本面板，单层用 sheet。", style = GatherTheme.typography.body, color = GatherTheme.colors.textSecondary)
                // Content of the sample GBottomSheet.
                // The style and color are read from GatherTheme during composition, so theme changes apply
                // here without edits.
                val body: TextStyle = GatherTheme.typography.body
                Text("常驻可收起面板；非 modal，无 scrim。", color = GatherTheme.colors.textSecondary, style = body)
            }
        },
    )
}

/**
 * Wraps the screen in GatherTheme so the theme values it reads are supplied, and leaves onBack at
 * its null default.
 */
@Preview(name = "GalleryScreen")
@Composable
private fun DesignSystemGalleryPreview() {
    GatherTheme {
        DesignSystemGalleryScreen()
    }
}
