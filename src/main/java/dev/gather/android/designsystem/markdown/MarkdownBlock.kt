/*
 * Defines the block types that parseMarkdown emits; text fields keep their inline markup unparsed,
 * and Table keeps one alignment per separator cell beside its header and body cells.
 */
package dev.gather.android.designsystem.markdown

/** Gather 富文本的封闭块模型，由 [parseMarkdown] 产生、GRichText 渲染。 */
sealed interface MarkdownBlock {
    /**
     * level is the number of leading # characters, from 1 to 6.
     */
    data class Heading(val level: Int, val text: String) : MarkdownBlock
    data class Paragraph(val text: String) : MarkdownBlock

    /** 无序列表；任务项（`- [ ]` / `- [x]`）的 checked 非 null。 */
    data class Bullet(val items: List<Item>) : MarkdownBlock {
        data class Item(val text: String, val checked: Boolean? = null)
    }

    data class Ordered(val items: List<String>) : MarkdownBlock
    data class Quote(val text: String) : MarkdownBlock
    data class Code(val text: String) : MarkdownBlock
    data class Table(val headers: List<String>, val aligns: List<TableAlign>, val rows: List<List<String>>) : MarkdownBlock
    data class Image(val url: String, val alt: String, val title: String? = null) : MarkdownBlock
    data object Divider : MarkdownBlock
}

/** 表格列对齐：`:---` 起始、`:---:` 居中、`---:` 末尾。 */
enum class TableAlign { Start, Center, End }
