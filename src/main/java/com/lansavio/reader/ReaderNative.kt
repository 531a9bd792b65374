package com.lansavio.reader

/**
 * Loads libreader-onnx and exposes its JNI entries, each taking an opaque
 * handle. Failing to load the library surfaces as LoadFailed.
 */
internal object ReaderNative {
    /**
     * Runs once, when the object is first used. Keeping the failure instead of throwing it stops
     * initialization from failing, so every newHandle call can report LoadFailed.
     */
    private val loadError: Throwable? =
        try {
            System.loadLibrary("reader-onnx")
            null
        } catch (t: Throwable) {
            t
        }

    /** Create a handle, or LOAD_FAILED if the library never loaded. */
    fun newHandle(): Long {
        loadError?.let { throw ReaderException.LoadFailed("libreader-onnx did not load: ${it.message}") }
        return try {
            create()
        } catch (e: LinkageError) {
            // A missing JNI symbol fails loudly — never a stub handle.
            throw ReaderException.LoadFailed("libreader-onnx did not load: ${e.message}")
        }.also {
            // A zero handle means native allocation failed; a zero handle is never returned.
            if (it == 0L) throw ReaderException.OutOfMemory("no memory for a native reader")
        }
    }

    /** The last failure's message, or empty if there is none. */
    fun errorOf(handle: Long): String = lastError(handle)?.decodeToString().orEmpty()

    /**
     * Names and signatures must match the native symbols. A mismatch surfaces as a LinkageError
     * when the function is called.
     */
    @JvmStatic external fun create(): Long
    @JvmStatic external fun release(handle: Long)
    @JvmStatic external fun lastError(handle: Long): ByteArray?
    @JvmStatic external fun loadTokenizer(handle: Long, model: ByteArray): Int
    @JvmStatic external fun load(
        handle: Long,
        encoder: ByteArray,
        decoder: ByteArray,
        decoderWithPast: ByteArray,
        options: IntArray
    ): Int
    @JvmStatic external fun pieces(handle: Long, text: ByteArray, status: IntArray): Array<ByteArray>
    @JvmStatic external fun translate(
        handle: Long,
        sourceIds: IntArray,
        beam: Int,
        maxNewTokens: Int,
        minTokens: Int,
        outIds: IntArray,
        outCounts: IntArray,
        outScore: DoubleArray
    ): Int
    @JvmStatic external fun dims(handle: Long): IntArray
    @JvmStatic external fun cancel(handle: Long)
}
