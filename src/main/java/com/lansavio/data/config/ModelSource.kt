package com.lansavio.data.config

import android.content.Context
import android.util.Log
import com.lansavio.domain.model.ReaderModelId
import com.lansavio.domain.model.SpeechModelId
import java.io.File
import java.io.IOException

/**
 * Where the models are fetched from. A test server saved in the app's files replaces the
 * pinned download locations; without one, the pinned defaults are used.
 */
object ModelSource {
    private const val TAG = "LansavioFirstRun"
    private const val FILE = "debug/model_source.txt"

    /** Set by [install], [set] and [clear]. */
    @Volatile
    private var current: TestServer? = null

    /** The active TestServer, or null. */
    val server: TestServer?
        get() = current

    /** One manifest line: the file's SHA-256 and its size in bytes. */
    data class ManifestEntry(val sha256: String, val bytes: Long)

    /** A test server: its base address and the files its manifest lists, by path. */
    data class TestServer(val base: String, val files: Map<String, ManifestEntry>) {

        /**
         * Speech files take the server URL, and the manifest hash where listed; their sizes stay
         * pinned, unlike reader files.
         */
        fun speech(spec: SpeechModelSpec): SpeechModelSpec = spec.copy(
            files = spec.files.map { it.override(spec.id) },
            vocabulary = spec.vocabulary?.override(spec.id),
        )

        /**
         * Only the URL moves to the server; the pinned size and any hash in the config stay.
         */
        fun llm(config: ModelConfig): ModelConfig =
            config.copy(llmUrl = base + llmPath(config.llmFilename))

        /**
         * Every reader file is fetched from the server, listed or not.
         */
        fun reader(id: ReaderModelId, spec: ReaderModelSpec): ReaderModelSpec =
            spec.copy(
                files = spec.files.map { pinned ->
                    val path = readerPath(id, pinned.spec.name)
                    // Null means the manifest omits this path: the pinned spec and hash are kept.
                    // A listed file takes the manifest size as its exact size.
                    val fetched = files[path]
                    pinned.copy(
                        spec = fetched?.let { pinned.spec.copy(bytes = it.bytes, minBytes = 1) }
                            ?: pinned.spec,
                        url = base + path,
                        sha256 = fetched?.sha256 ?: pinned.sha256,
                    )
                },
            )

        private fun SpeechModelFile.override(model: SpeechModelId): SpeechModelFile {
            val path = speechPath(model, spec.name)
            return copy(url = base + path, sha256 = files[path]?.sha256 ?: sha256)
        }

        companion object {
            private val SHA256 = Regex("[0-9a-fA-F]{64}")

            /**
             * Parses the server address and its manifest, one `sha256 bytes path` line per file.
             * Blank lines and `#` comments are ignored; any other malformed line, a non-http
             * address or an empty manifest throws [IllegalArgumentException].
             */
            fun parse(
                base: String,
                manifest: String,
            ): TestServer {
                val address = base.trim()
                require(address.startsWith("http://") || address.startsWith("https://")) {
                    "Not an http address: $address"
                }

                // Lines are trimmed first, so indented `#` lines are skipped too.
                val lines = manifest.lines()
                    .map { it.trim() }
                    .filter { it.isNotEmpty() && !it.startsWith("#") }
                val files = mutableMapOf<String, ManifestEntry>()
                for (line in lines) {
                    // Fields split on any run of whitespace, so a path cannot contain spaces.
                    val fields = line.split(Regex("\\s+"))
                    require(fields.size == 3) { "A manifest line has ${fields.size} fields, not 3" }
                    val (sha256, bytes, artifact) = fields
                    require(sha256.matches(SHA256)) { "Not a SHA-256: $sha256" }
                    // Zero, negative and too-large sizes all fail here; toLongOrNull gives null on
                    // overflow.
                    val size = bytes.toLongOrNull()?.takeIf { it > 0 }
                        ?: throw IllegalArgumentException("Not a size: $bytes")
                    // A path listed twice keeps its last line. Hashes are stored lowercase
                    // whatever case the manifest uses.
                    files[artifact] = ManifestEntry(sha256.lowercase(), size)
                }
                require(files.isNotEmpty()) { "The manifest lists no file" }

                // Paths have no leading slash, so base + "llm/x.gguf" gets exactly one separator.
                val root = if (address.endsWith("/")) address else "$address/"
                return TestServer(base = root, files = files)
            }
        }
    }

    /** The speech model spec with the test server's URLs and hashes, or [spec] without a server. */
    internal fun speech(spec: SpeechModelSpec): SpeechModelSpec = current?.speech(spec) ?: spec

    /** The LLM config pointed at the test server, or [config] without a server. */
    internal fun llm(config: ModelConfig): ModelConfig = current?.llm(config) ?: config

    /**
     * The reader model spec with the test server's URLs, and with its hashes and sizes where the
     * manifest lists the file, or [spec] without a server.
     */
    internal fun reader(
        id: ReaderModelId,
        spec: ReaderModelSpec,
    ): ReaderModelSpec = current?.reader(id, spec) ?: spec

    /** Loads the saved test server, if any; an unreadable or invalid file leaves no server. */
    fun install(context: Context) {
        val file = File(context.filesDir, FILE)
        if (!file.isFile) {
            return
        }
        // The file holds the address on its first line and the manifest after it, as [set] writes
        // it.
        current = try {
            val lines = file.readLines()
            // An empty file gives an empty address, which fails the http check and leaves no
            // server.
            TestServer.parse(lines.firstOrNull() ?: "", lines.drop(1).joinToString("\n"))
        } catch (error: IOException) {
            // An unreadable file counts as no file: the pinned defaults apply.
            Log.w(TAG, "Model source not read: ${error.javaClass.simpleName}")
            null
        } catch (error: IllegalArgumentException) {
            Log.w(TAG, "Model source not used: ${error.message}")
            null
        }
        current?.let { source -> Log.i(TAG, "Model source: ${source.base}, ${source.files.size} files") }
    }

    /**
     * Saves a test server and makes it active. Throws [IllegalArgumentException], writing
     * nothing, if the address or the manifest does not parse.
     */
    fun set(
        context: Context,
        base: String,
        manifest: String,
    ) {
        // Parsing comes first, so bad input throws before anything is written and the current
        // server stays.
        val server = TestServer.parse(base, manifest)
        val file = File(context.filesDir, FILE)
        file.parentFile?.mkdirs()
        // The saved base already ends in "/", and parsing it again leaves it unchanged.
        file.writeText("${server.base}\n${manifest.trim()}\n")
        // Set only after the write succeeds; a failed write throws and keeps the previous server.
        current = server
    }

    /** Removes the saved test server, and with it all its overrides. */
    fun clear(context: Context) {
        File(context.filesDir, FILE).delete()
        current = null
    }

    /** The server path of a speech model file. */
    fun speechPath(
        model: SpeechModelId,
        name: String,
    ): String = "stt/${model.id}/$name"

    /** The server path of the LLM, without the server address. */
    fun llmPath(filename: String): String = "llm/$filename"

    /** The server path of a reader model file. */
    fun readerPath(
        model: ReaderModelId,
        name: String,
    ): String = "reader/${model.id}/$name"
}
