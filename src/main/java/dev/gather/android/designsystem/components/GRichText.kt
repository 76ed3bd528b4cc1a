/*
 * Renders a markdown string as Compose UI, using theme colours, typography and spacing. GRichText
 * parses the text once per distinct string and turns each resulting block into a composable:
 * headings, paragraphs, task or plain bullets, numbered items, quotes, code, tables, images and
 * dividers. Every piece of text except code blocks goes through inline, which scans for bold,
 * strikethrough, code spans, links and italics and builds a styled AnnotatedString. Tables are
 * drawn by MarkdownTable and TableCell as rows of fixed-width cells. Links become clickable only
 * when isAllowedLink accepts their scheme.
 */
package dev.gather.android.designsystem.components

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import dev.gather.android.designsystem.markdown.MarkdownBlock
import dev.gather.android.designsystem.markdown.TableAlign
import dev.gather.android.designsystem.markdown.parseMarkdown
import dev.gather.android.designsystem.media.MarkdownRemoteImage
import dev.gather.android.designsystem.theme.GatherColors
import dev.gather.android.designsystem.theme.GatherDimens
import dev.gather.android.designsystem.theme.GatherTheme
import java.util.Locale

/** Renders the closed markdown block model used by Gather rich text. */
@Composable
fun GRichText(text: String, modifier: Modifier = Modifier) {
    val colors = GatherTheme.colors
    // Parsing is keyed on text, so recompositions with the same string reuse the block list
    // instead of parsing again.
    val blocks = remember(text) { parseMarkdown(text) }
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(GatherDimens.S2)) {
        // Heading levels 1 and 2 get the heading style and extra top padding, while level 3 and
        // deeper get the title style with no padding.
        blocks.forEach { block ->
            when (block) {
                is MarkdownBlock.Heading -> Text(
                    inline(block.text, colors),
                    color = colors.textPrimary,
                    style = if (block.level <= 2) GatherTheme.typography.heading else GatherTheme.typography.title,
                    modifier = Modifier.padding(top = if (block.level <= 2) GatherDimens.S2 else 0.dp),
                )

                is MarkdownBlock.Paragraph -> Text(
                    inline(block.text, colors),
                    color = colors.textPrimary,
                    style = GatherTheme.typography.body,
                )

                is MarkdownBlock.Bullet -> Column(verticalArrangement = Arrangement.spacedBy(GatherDimens.S1)) {
                    for (item in block.items) {
                        Row(horizontalArrangement = Arrangement.spacedBy(GatherDimens.S2), verticalAlignment = Alignment.Top) {
                            // A null checked value marks a plain bullet, and true or false marks a
                            // task item.
                            if (item.checked == null) {
                                Text(
                                    "•",
                                    color = colors.textSecondary,
                                    style = GatherTheme.typography.body,
                                )
                            } else {
                                // The checkbox is display-only: with a null onCheckedChange and
                                // enabled set to false, tapping it does nothing. Its 20dp size
                                // keeps it close to the height of a body text line.
                                Checkbox(
                                    checked = item.checked,
                                    onCheckedChange = null,
                                    enabled = false,
                                    modifier = Modifier
                                        .width(20.dp)
                                        .height(20.dp)
                                )
                            }
                            Text(
                                inline(item.text, colors),
                                color = colors.textPrimary,
                                style = GatherTheme.typography.body,
                            )
                        }
                    }
                }

                is MarkdownBlock.Ordered -> Column(verticalArrangement = Arrangement.spacedBy(GatherDimens.S1)) {
                    // The number shown comes from the item's position in the list, so the third
                    // item always reads "3.".
                    for (index in block.items.indices) {
                        Row(horizontalArrangement = Arrangement.spacedBy(GatherDimens.S2), verticalAlignment = Alignment.Top) {
                            // This text is the marker column, and the item text follows in the
                            // same row.
                            Text(
                                "${index + 1}.",
                                color = colors.textSecondary,
                                style = GatherTheme.typography.body,
                            )
                            Text(
                                inline(block.items[index], colors),
                                color = colors.textPrimary,
                                style = GatherTheme.typography.body,
                            )
                        }
                    }
                }

                is MarkdownBlock.Quote -> Row(
                    Modifier.height(IntrinsicSize.Min),
                    horizontalArrangement = Arrangement.spacedBy(GatherDimens.S2),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The 3dp accent bar can fill the height only because the parent row is sized
                    // to its intrinsic minimum height, which makes the bar as tall as the quoted
                    // text.
                    Box(Modifier.width(3.dp).fillMaxHeight().background(colors.brandPrimary))
                    Text(
                        inline(block.text, colors),
                        color = colors.textSecondary,
                        style = GatherTheme.typography.sub,
                    )
                }

                is MarkdownBlock.Code -> Text(
                    block.text,
                    color = colors.textPrimary,
                    style = GatherTheme.typography.body.copy(fontFamily = FontFamily.Monospace),
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(colors.surfaceMuted, GatherTheme.shapes.sm)
                        .horizontalScroll(rememberScrollState())
                        .padding(GatherDimens.S3),
                )

                is MarkdownBlock.Table -> MarkdownTable(block)
                is MarkdownBlock.Image -> MarkdownRemoteImage(
                    block.url,
                    block.alt,
                    contentDescription = block.title,
                )

                // Divider is matched by equality rather than a type check.
                MarkdownBlock.Divider -> HorizontalDivider(color = colors.borderDefault, thickness = GatherDimens.Hairline)
            }
        }
    }
}

@Composable
private fun MarkdownTable(table: MarkdownBlock.Table) {
    // The whole table scrolls horizontally as one unit, so wide tables do not squeeze their
    // columns.
    val scroll = rememberScrollState()
    Row(
        Modifier.fillMaxWidth().horizontalScroll(scroll),
        verticalAlignment = Alignment.Top,
    ) {
        Column {
            Row {
                // Each column takes its alignment from aligns by index, and any index beyond the
                // list falls back to Start.
                table.headers.forEachIndexed { index, cell ->
                    TableCell(cell, table.aligns.getOrElse(index) { TableAlign.Start }, isHeader = true)
                }
            }
            table.rows.forEach { row ->
                Row {
                    // Rows are drawn with however many cells they hold, even when that differs
                    // from the number of headers.
                    row.forEachIndexed { index, cell ->
                        TableCell(cell, table.aligns.getOrElse(index) { TableAlign.Start }, isHeader = false)
                    }
                }
            }
        }
    }
}

@Composable
private fun TableCell(text: String, align: TableAlign, isHeader: Boolean) {
    val colors = GatherTheme.colors
    val alignment = when (align) {
        TableAlign.Start -> TextAlign.Start
        TableAlign.Center -> TextAlign.Center
        TableAlign.End -> TextAlign.End
    }
    // Every cell has a fixed width of 140dp, so the columns line up across rows that are laid out
    // independently.
    Box(
        Modifier
            .width(140.dp)
            .background(if (isHeader) colors.surfaceMuted else colors.surface)
            .padding(GatherDimens.S2),
        contentAlignment = Alignment.CenterStart,
    ) {
        Text(
            inline(text, colors),
            color = colors.textPrimary,
            textAlign = alignment,
            style = if (isHeader) GatherTheme.typography.sub.copy(fontWeight = FontWeight.SemiBold) else GatherTheme.typography.sub,
        )
    }
}

/**
 * Wraps appendInline so callers receive a finished AnnotatedString.
 */
private fun inline(source: String, colors: GatherColors): AnnotatedString = buildAnnotatedString {
    appendInline(source, colors)
}

/**
 * Scans left to right, and the order of the branches matters. "**" and "~~" are tested before the
 * single '*', so bold is not read as two italics. Bold, strikethrough and italic recurse into
 * their content, which allows nesting: "**a *b***" gives bold "a " with italic "b". A marker with
 * no closing partner is emitted as one literal character and the scan moves on by one.
 */
private fun AnnotatedString.Builder.appendInline(source: String, colors: GatherColors) {
    var index = 0
    while (index < source.length) {
        when {
            source.startsWith("**", index) -> {
                val end = source.indexOf("**", index + 2)
                // An empty span is rejected, so content between the markers must be non-empty. For
                // example, "****" finds end equal to index + 2 and falls through, and the four
                // asterisks come out as plain text one at a time.
                if (end > index + 2) {
                    pushStyle(SpanStyle(fontWeight = FontWeight.Bold))
                    appendInline(source.substring(index + 2, end), colors)
                    pop()
                    index = end + 2
                } else append(source[index++])
            }

            source.startsWith("~~", index) -> {
                val end = source.indexOf("~~", index + 2)
                if (end > index + 2) {
                    pushStyle(SpanStyle(textDecoration = TextDecoration.LineThrough))
                    appendInline(source.substring(index + 2, end), colors)
                    pop()
                    index = end + 2
                } else append(source[index++])
            }

            // The content of a code span is appended raw without recursion, so "`**x**`" shows its
            // asterisks in monospace.
            source[index] == '`' -> {
                val end = source.indexOf('`', index + 1)
                if (end > index + 1) {
                    pushStyle(SpanStyle(fontFamily = FontFamily.Monospace, background = colors.surfaceMuted))
                    append(source.substring(index + 1, end))
                    pop()
                    index = end + 1
                } else append(source[index++])
            }

            source[index] == '[' -> {
                // Parses [label](url). The label must be non-empty and ends at the first "](". The
                // url must be non-empty and ends at the first ')' after it. For "[a](b)", labelEnd
                // is 2 and urlEnd is 5, which gives label "a" and url "b".
                val labelEnd = source.indexOf("](", index + 1)
                val urlEnd = if (labelEnd >= 0) source.indexOf(')', labelEnd + 2) else -1
                if (labelEnd > index + 1 && urlEnd > labelEnd + 2) {
                    val label = source.substring(index + 1, labelEnd)
                    val url = source.substring(labelEnd + 2, urlEnd)
                    // Links with a scheme the check rejects still show their label as plain text,
                    // but the url is dropped.
                    if (isAllowedLink(url)) {
                        val link = pushLink(LinkAnnotation.Url(url, TextLinkStyles(SpanStyle(color = colors.textLink))))
                        // The try/finally pops the link annotation even if append throws, so the
                        // builder's style stack stays balanced.
                        try {
                            append(label)
                        } finally {
                            pop(link)
                        }
                    } else {
                        // The label is appended as-is here and in the link case above, so markers
                        // inside it are not styled.
                        append(label)
                    }
                    index = urlEnd + 1
                } else append(source[index++])
            }

            // Reached only when the text at index does not start with "**", so this '*' opens an
            // italic span that ends at the next '*'.
            source[index] == '*' -> {
                val end = source.indexOf('*', index + 1)
                if (end > index + 1) {
                    pushStyle(SpanStyle(fontStyle = FontStyle.Italic))
                    appendInline(source.substring(index + 1, end), colors)
                    pop()
                    index = end + 1
                } else append(source[index++])
            }

            else -> append(source[index++])
        }
    }
}

private fun isAllowedLink(url: String): Boolean {
    val lowercase = url.trim().lowercase(Locale.ROOT)
    return lowercase.startsWith("http://") ||
        lowercase.startsWith("https://") ||
        lowercase.startsWith("mailto:")
}

/**
 * The sample covers a heading, italic text, unchecked and checked task items, a quote, a
 * two-column table and an image with a title.
 */
@GatherPreviews
@Composable
private fun GRichTextPreview() {
    GatherTheme {
        GRichText(
            """
            # Launch plan

            *Clear rich text from the canonical Gather markdown subset.*

            - [ ] seed remote image
            - [x] wrap the flow

            > Keep the brief warm and specific.

            | Area | Owner |
            | --- | --- |
            | Backend | Server |
            | Android | Compose |

            ![Community artwork](https://images.example/art.png "Artwork")
            """.trimIndent(),
            Modifier.padding(GatherDimens.S4),
        )
    }
}
