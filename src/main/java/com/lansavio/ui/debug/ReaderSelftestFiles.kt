package com.lansavio.ui.debug

import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive

/**
 * file helpers of the reader selftest: where files go, the tab-separated reading, the JSON encoding of values, and
 * the crash-safe write.
 */
object ReaderSelftestFiles {
    /** the folder the reader tests write their files to. */
    const val FOLDER = "reader"

    /** the file [name] means inside [dir], or null when the name is anything but one plain file (blank, "." or "..",
     *  or a path with a separator): these are file names, not paths. */
    fun inFolder(dir: File, name: String?): File? {
        val given = name?.trim().orEmpty()
        if (given.isEmpty() || given == "." || given == "..") return null
        if ('/' in given || '\\' in given) return null
        return File(dir, given)
    }

    /**
     * the rows of a tab-separated reader test, and the header that names their columns. Blank lines and lines starting
     * with "#" are skipped. Each cell is a JSON value ([decode]), so a tab or a newline in its text is escaped and never
     * splits a field. Throws when there is no header, or a row bears a different number of fields.
     */
    fun rows(text: String): Pair<List<String>, List<Row>> {
        val lines = text.split('\n').map { it.removeSuffix("\r") }.filter { it.isNotEmpty() && !it.startsWith("#") }
        require(lines.isNotEmpty()) { "no header" }
        val header = lines.first().split('\t')
        val rows = lines.drop(1).mapIndexed { i, line ->
            val fields = line.split('\t')
            require(fields.size == header.size) { "row ${i + 1} has ${fields.size} fields, the header ${header.size}" }
            Row(i + 1, header.zip(fields.map(::decode)).toMap())
        }
        return header to rows
    }

    /** one decoded row: its column by name, null when the row has no such column. */
    class Row(
        /** the row's place among the data rows, one-based: a diagnostic points at it. */
        val number: Int,
        private val fields: Map<String, String>,
    ) {
        operator fun get(column: String): String? = fields[column]
    }

    /** one cell: JSON read as the string it encodes; a cell that is not JSON at all is an error. */
    fun decode(field: String): String = try {
        val element = Json.parseToJsonElement(field)
        if (element is JsonPrimitive && element.isString) element.content else element.toString()
    } catch (error: IllegalArgumentException) {
        throw IllegalArgumentException("a field that is not JSON", error)
    }

    /** one string escaped as the JSON literal it is, control characters and all. */
    fun json(text: String): String = JsonPrimitive(text).toString()

    /** the strings as a JSON array literal. */
    fun jsonStrings(values: List<String>): String = JsonArray(values.map { JsonPrimitive(it) }).toString()

    /** the numbers as a JSON array literal. */
    fun jsonInts(values: IntArray): String = values.joinToString(",", "[", "]")

    /** [text] as its lines, dropping the blank last line a closing newline leaves. */
    fun lines(text: String): List<String> {
        val lines = text.split('\n').map { it.removeSuffix("\r") }
        return if (lines.isNotEmpty() && lines.last().isEmpty()) lines.dropLast(1) else lines
    }

    /**
     * writes [out] by [write], crash-safely: through a ".partial" sibling, which is opened, closed and renamed into
     * place on io. a write that fails or cancels leaves the committed [out] untouched, closes the sibling and takes it
     * away: a reader must never find a half-written file under the name it looks for.
     */
    suspend fun <T> writing(out: File, write: suspend (Appendable) -> T): T {
        val partial = File(out.path + ".partial")
        val writer = withContext(Dispatchers.IO) {
            partial.outputStream().writer().buffered()
        }
        try {
            val result = write(writer)
            withContext(Dispatchers.IO) {
                writer.close()
                if (!partial.renameTo(out)) throw IOException("${out.name} not written")
            }
            return result
        } finally {
            withContext(NonCancellable + Dispatchers.IO) {
                runCatching { writer.close() }
                partial.delete()
            }
        }
    }
}
