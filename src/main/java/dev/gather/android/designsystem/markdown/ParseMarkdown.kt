/*
 * Splits text into lines and walks them with a single index. For each start line it tries fenced
 * code, heading, divider, image, table, bullet, ordered list and quote in that order, and falls
 * back to a paragraph. Each branch consumes its own lines and advances the index itself.
 * startsBlock repeats these checks so that a paragraph stops at the first line of the next block,
 * and cells splits a pipe-delimited row.
 */
package dev.gather.android.designsystem.markdown

/**
 * Group 1 is the run of # characters and group 2 is the text; the lazy match lets trailing closing
 * #s and spaces be stripped.
 */
private val HEADING = Regex("^(#{1,6})\\s+(.*?)\\s*#*\\s*$")
private val BULLET = Regex("^[-*+]\\s+(?:\\[([ xX])]\\s+)?(.*)$")
private val ORDERED = Regex("^\\d+[.)]\\s+(.*)$")
private val IMAGE = Regex("^!\\[([^]]*)]\\((\\S+?)(?:\\s+\"([^\"]*)\")?\\)$")
private val DIVIDER = Regex("^(?:-{3,}|\\*{3,}|_{3,})$")
/**
 * Matches a separator row such as |:---|---:|, with the outer pipes optional.
 */
private val TABLE_SEPARATOR = Regex("^\\|?\\s*:?-+:?\\s*(?:\\|\\s*:?-+:?\\s*)*\\|?$")

/**
 * 把 Gather 的 markdown 子集解析成块：标题、段落、无序 / 任务 / 有序列表、引用、
 * 围栏代码、表格（含对齐）、独占一行的图片、分隔线。行内标记留给渲染端。
 * 空行结束段落、列表与引用；段落内的换行保留。
 */
fun parseMarkdown(text: String): List<MarkdownBlock> {
    val lines = text.replace("\r\n", "\n").split('\n')
    val blocks = mutableListOf<MarkdownBlock>()
    var i = 0
    while (i < lines.size) {
        // Lines are trimmed before matching, so indented lines are handled like top-level ones.
        val line = lines[i].trim()
        when {
            line.isEmpty() -> i++

            line.startsWith("```") -> {
                // Body lines are added untrimmed so that code indentation survives; the body runs
                // until the next line that starts with ```.
                val body = mutableListOf<String>()
                i++
                while (i < lines.size && !lines[i].trim().startsWith("```")) body += lines[i++]
                i++ // 闭合的 ```（缺失时已到末尾）
                blocks += MarkdownBlock.Code(body.joinToString("\n"))
            }

            HEADING.matches(line) -> {
                val m = HEADING.find(line)!!
                blocks += MarkdownBlock.Heading(m.groupValues[1].length, m.groupValues[2])
                i++
            }

            DIVIDER.matches(line) -> {
                blocks += MarkdownBlock.Divider
                i++
            }

            IMAGE.matches(line) -> {
                val m = IMAGE.find(line)!!
                blocks += MarkdownBlock.Image(m.groupValues[2], m.groupValues[1], m.groups[3]?.value)
                i++
            }

            // A table needs a line starting with | followed by a separator row; a | line without
            // one falls through to the paragraph branch.
            line.startsWith("|") && i + 1 < lines.size && TABLE_SEPARATOR.matches(lines[i + 1].trim()) -> {
                val headers = cells(line)
                // Each separator cell sets one column's alignment: ':-:' gives Center, '-:' gives
                // End, and anything else, including ':--', gives Start.
                val aligns = cells(lines[i + 1].trim()).map {
                    when {
                        it.startsWith(":") && it.endsWith(":") -> TableAlign.Center
                        it.endsWith(":") -> TableAlign.End
                        else -> TableAlign.Start
                    }
                }
                i += 2
                val rows = mutableListOf<List<String>>()
                // Body rows run until the first line that does not start with |, and a row's cell
                // count is not matched against the header.
                while (i < lines.size && lines[i].trim().startsWith("|")) rows += cells(lines[i++].trim())
                blocks += MarkdownBlock.Table(headers, aligns, rows)
            }

            BULLET.matches(line) -> {
                val items = mutableListOf<MarkdownBlock.Bullet.Item>()
                while (i < lines.size) {
                    // The list ends at the first line that is not a bullet, which includes a blank
                    // line.
                    val m = BULLET.find(lines[i].trim()) ?: break
                    val mark = m.groups[1]?.value
                    // checked is null for a plain item, false for [ ], and true for [x] or [X];
                    // for example, "- [x] done" gives Item("done", true).
                    items += MarkdownBlock.Bullet.Item(m.groupValues[2], mark?.let { it != " " })
                    i++
                }
                blocks += MarkdownBlock.Bullet(items)
            }

            ORDERED.matches(line) -> {
                val items = mutableListOf<String>()
                while (i < lines.size) {
                    // The list number is dropped and only the item text is kept.
                    items += (ORDERED.find(lines[i].trim()) ?: break).groupValues[1]
                    i++
                }
                blocks += MarkdownBlock.Ordered(items)
            }

            line.startsWith(">") -> {
                val body = mutableListOf<String>()
                // Only one leading > is removed from each line, so ">> a" becomes "> a".
                while (i < lines.size && lines[i].trim().startsWith(">")) body += lines[i++].trim().removePrefix(">").trim()
                blocks += MarkdownBlock.Quote(body.joinToString("\n"))
            }

            else -> {
                val body = mutableListOf<String>()
                // The first line is always taken, even if startsBlock would match it, so the
                // fallback always advances. Later lines stop the paragraph at a blank line or at
                // any line that startsBlock recognises.
                while (i < lines.size && lines[i].isNotBlank() && (body.isEmpty() || !startsBlock(lines, i))) body += lines[i++].trim()
                blocks += MarkdownBlock.Paragraph(body.joinToString("\n"))
            }
        }
    }
    return blocks
}

// 段落遇到另一种块的起始行即结束
private fun startsBlock(lines: List<String>, i: Int): Boolean {
    val line = lines[i].trim()
    return line.startsWith("```") || line.startsWith(">") || line.startsWith("|") ||
        HEADING.matches(line) || DIVIDER.matches(line) || IMAGE.matches(line) ||
        BULLET.matches(line) || ORDERED.matches(line)
}

/**
 * One pipe is stripped from each end before splitting; for example, "| a | b |" gives [a, b], and
 * empty cells stay as empty strings.
 */
private fun cells(row: String): List<String> =
    row.removePrefix("|").removeSuffix("|").split('|').map { it.trim() }
