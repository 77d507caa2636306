/*
 * Creates a software render context on an existing Mpv handle and runs a daemon thread that polls
 * for new frames, renders each one into a single native buffer and hands a copy to onFrame. The
 * parameter blocks are allocated once and reused for every render call. close() stops the loop,
 * waits for the thread, frees the render context and only then destroys the Mpv instance.
 */
package tv.soldefen.mpv

import com.sun.jna.Memory
import com.sun.jna.Pointer
import com.sun.jna.ptr.PointerByReference

/**
 * Rendu logiciel de libmpv vers des images en mémoire (render API, mode « sw »).
 *
 * Chaque image rendue (format BGR0) est transmise à [onFrame].
 */
class MpvFrames(
    val mpv: Mpv,
    val width: Int,
    val height: Int,
    private val onFrame: (pixels: ByteArray, w: Int, h: Int) -> Unit
) {
    private val lib = mpv.lib
    /**
     * Four bytes per pixel for bgr0 with tightly packed rows; for example, 1280x720 gives a stride
     * of 5120 bytes and a buffer of 3,686,400 bytes.
     */
    private val stride: Long = width * 4L
    private val pixels = Memory(stride * height)

    // Zones mémoire des valeurs du tableau de paramètres.
    private val size = Memory(8).apply { setInt(0, width); setInt(4, height) }
    private val format = Memory(8).apply { setString(0, "bgr0", "UTF-8") }
    private val strideValue = Memory(8).apply { setLong(0, stride) }
    private val apiType = Memory(8).apply { setString(0, "sw", "UTF-8") }

    @Volatile private var running = true
    private val context: Pointer
    private val thread: Thread

    init {
        val apiParams = params(listOf(PARAM_API_TYPE to apiType))
        val ref = PointerByReference()
        val r = lib.mpv_render_context_create(ref, mpv.handle, apiParams)
        if (r < 0 || ref.value == null) {
            throw IllegalStateException("mpv_render_context_create : ${lib.mpv_error_string(r)}")
        }
        context = ref.value
        thread = Thread(::loop, "mpv-frames").apply { isDaemon = true; start() }
    }

    // mpv_render_param { int type; void *data; } / tableau terminé par type=0.
    private fun params(entries: List<Pair<Int, Pointer>>): Memory {
        // Each entry takes 16 bytes (an int type padded to 8, then a pointer), and the extra
        // zeroed entry ends the array, so two entries need 48 bytes.
        val mem = Memory(16L * (entries.size + 1))
        mem.clear()
        entries.forEachIndexed { i, (type, data) ->
            mem.setInt(16L * i, type)
            mem.setPointer(16L * i + 8, data)
        }
        return mem
    }

    private fun loop() {
        val p = params(listOf(
            PARAM_SW_SIZE to size,
            PARAM_SW_FORMAT to format,
            PARAM_SW_STRIDE to strideValue,
            PARAM_SW_POINTER to pixels
        ))
        while (running) {
            val flags = try { lib.mpv_render_context_update(context) } catch (_: Throwable) { 0L }
            // A frame is rendered only when mpv reports a new one; otherwise the loop just sleeps.
            if (flags and UPDATE_FRAME != 0L) {
                val r = lib.mpv_render_context_render(context, p)
                if (r >= 0) {
                    try {
                        // The native buffer is copied into a new array, so the callback keeps its
                        // own bytes while the next render overwrites pixels.
                        val bytes = pixels.getByteArray(0, (stride * height).toInt())
                        onFrame(bytes, width, height)
                    } catch (_: Throwable) {}
                }
            }
            // Polls about every 8 ms, whether or not a frame was drawn.
            Thread.sleep(8)
        }
    }

    fun close() {
        if (!running) return
        running = false
        try { thread.join(1000) } catch (_: Throwable) {}
        // The render context is freed before mpv.destroy() because it was created on that handle.
        try { lib.mpv_render_context_free(context) } catch (_: Throwable) {}
        mpv.destroy()
    }

    companion object {
        private const val PARAM_API_TYPE = 1
        private const val PARAM_SW_SIZE = 17
        private const val PARAM_SW_FORMAT = 18
        private const val PARAM_SW_STRIDE = 19
        private const val PARAM_SW_POINTER = 20
        private const val UPDATE_FRAME = 1L
    }
}
