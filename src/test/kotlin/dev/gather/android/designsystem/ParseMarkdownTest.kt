/*
 * Parses one Markdown text holding each kind of block and compares the whole block list at once.
 * The text includes several edge cases: a # without a space stays paragraph text, and trailing #s
 * are trimmed from a heading. A table row with too few cells keeps only those cells, and a code
 * fence keeps its content literal.
 */
package dev.gather.android.designsystem

import dev.gather.android.designsystem.markdown.MarkdownBlock
import dev.gather.android.designsystem.markdown.MarkdownBlock.Bullet.Item
import dev.gather.android.designsystem.markdown.TableAlign
import dev.gather.android.designsystem.markdown.parseMarkdown
import org.junit.Assert.assertEquals
import org.junit.Test

class ParseMarkdownTest {
    @Test
    fun blocksHeadingsListsTablesAndTheirEnds() {
        // trimIndent strips the shared indentation, so each line starts where Markdown would see
        // it.
        val text = """
            # 标题 #
            第一行
            第二行
            ### 三级
            - [ ] 待办
            - [x] 已办
            * 普通
            1. 一
            2) 二
            #标签不是标题

            | 左 | 中 | 右 | 默认 |
            | :--- | :---: | ---: | --- |
            | a | b | c |
            > 引用
            ---
            ![图](https://x.example/a.png "说明")
            ```
            # 代码里不是标题
            ```
        """.trimIndent()
        // Adjacent lines join into one paragraph with a newline. Task markers give checked true or
        // false, and a plain bullet gives null. Both 1. and 2) count as ordered items, an
        // alignment row without colons defaults to Start, and the blank line ends the paragraph
        // before the table.
        val expected = listOf(
            MarkdownBlock.Heading(1, "标题"),
            MarkdownBlock.Paragraph("第一行\n第二行"),
            MarkdownBlock.Heading(3, "三级"),
            MarkdownBlock.Bullet(listOf(Item("待办", false), Item("已办", true), Item("普通", null))),
            MarkdownBlock.Ordered(listOf("一", "二")),
            MarkdownBlock.Paragraph("#标签不是标题"),
            MarkdownBlock.Table(
                listOf("左", "中", "右", "默认"),
                listOf(TableAlign.Start, TableAlign.Center, TableAlign.End, TableAlign.Start),
                listOf(listOf("a", "b", "c")),
            ),
            MarkdownBlock.Quote("引用"),
            MarkdownBlock.Divider,
            MarkdownBlock.Image("https://x.example/a.png", "图", "说明"),
            MarkdownBlock.Code("# 代码里不是标题"),
        )
        assertEquals(expected, parseMarkdown(text))
    }
}
