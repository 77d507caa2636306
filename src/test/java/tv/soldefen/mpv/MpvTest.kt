package tv.soldefen.mpv

import com.sun.jna.Native
import java.awt.Canvas
import java.awt.Frame
import java.awt.Robot
import java.lang.reflect.Proxy
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** Les tâches de ../shared/JOBS.md, contre la vraie libmpv (sources av://lavfi, ao=null). */
class MpvTest {
    private val lib = Native.load("mpv", MpvLib::class.java)
    private val noSound = mapOf("ao" to "null")

    /** Attend [cond] au plus 10 s. */
    private fun await(cond: () -> Boolean) {
        // nanoTime is monotonic, so changes to the wall clock cannot stretch or cut the ten-second
        // limit.
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10)
        while (!cond()) {
            assertTrue(System.nanoTime() < deadline, "délai dépassé")
            Thread.sleep(10)
        }
    }

    /**
     * poll gives null on timeout, and error turns that into an IllegalStateException.
     */
    private fun <T> LinkedBlockingQueue<T>.next(): T = poll(10, TimeUnit.SECONDS) ?: error("délai dépassé")

    @Test
    fun createAudioOnlyWithDefaultsAndCallerOptions() {
        val mpv = Mpv.create(lib, Mpv.NO_VIDEO, noSound + ("osd-level" to "3"))
        // NO_VIDEO yields vid=no and idle=yes. The caller's osd-level is applied on top of these.
        assertEquals("no", mpv.get("vid"))
        assertEquals("yes", mpv.get("idle"))
        assertEquals("3", mpv.get("osd-level"))
        mpv.destroy()

        // Un mpv_initialize refusé (format de sortie inconnu) lève et libère le handle.
        val freed = mutableListOf<String>()
        // The proxy forwards every call to the real library and records each teardown call.
        // orEmpty covers reflection passing null for methods that take no arguments.
        val spy = Proxy.newProxyInstance(MpvLib::class.java.classLoader, arrayOf(MpvLib::class.java)) { _, m, a ->
            if (m.name == "mpv_terminate_destroy") freed += m.name
            m.invoke(lib, *a.orEmpty())
        } as MpvLib
        // An output file with an unknown extension makes mpv_initialize fail. The handle must
        // still be torn down exactly once.
        val e = assertFailsWith<IllegalStateException> { Mpv.create(spy, Mpv.NO_VIDEO, mapOf("o" to "/tmp/sortie.inconnue")) }
        assertEquals("mpv_initialize : invalid parameter", e.message)
        assertEquals(listOf("mpv_terminate_destroy"), freed)
    }

    @Test
    fun videoDrawnInCallersWindow() {
        val frame = Frame()
        val canvas = Canvas()
        frame.add(canvas)
        frame.setSize(160, 120)
        frame.isVisible = true
        // The canvas's native window id is given as the video target, and the wid property must
        // echo it back.
        val id = Native.getComponentID(canvas)
        val mpv = Mpv.create(lib, id, noSound)
        try {
            assertEquals(id.toString(), mpv.get("wid"))
            mpv.load("av://lavfi:color=c=red:duration=10")
            val robot = Robot()
            await {
                val p = canvas.locationOnScreen
                // Samples the centre pixel until it reads as red, with red above 200 and green and
                // blue below 50.
                val c = robot.getPixelColor(p.x + canvas.width / 2, p.y + canvas.height / 2)
                c.red > 200 && c.green < 50 && c.blue < 50
            }
        } finally {
            mpv.destroy()
            frame.dispose()
        }
    }

    @Test
    fun commandsBlockingAndQueued() {
        val logs = LinkedBlockingQueue<String>()
        val mpv = Mpv.create(lib, Mpv.NO_VIDEO, noSound) { logs.put(it) }
        assertEquals(0, mpv.command("stop"))
        // An unknown command returns a negative code, and errorText maps that code to libmpv's
        // message.
        val code = mpv.command("pas-une-commande")
        assertTrue(code < 0)
        assertEquals("invalid parameter", mpv.errorText(code))

        assertEquals(0, mpv.commandAsync("print-text", "bonjour"))
        // Skips other log lines until the asynchronous print-text output arrives.
        while (logs.next() != "[cplayer] info: bonjour") Unit
        mpv.destroy()
    }

    @Test
    fun propertiesAsTextNumberAndFlag() {
        val mpv = Mpv.create(lib, Mpv.NO_VIDEO, noSound)
        assertEquals(0, mpv.set("volume", "42"))
        assertEquals(42.0, mpv.double("volume"))
        assertEquals(0, mpv.set("force-media-title", "abc"))
        assertEquals("abc", mpv.get("force-media-title"))
        // Text that is not a number reads as null. duration is also null while nothing is loaded.
        assertNull(mpv.double("force-media-title"))
        assertNull(mpv.get("duration"))
        assertTrue(mpv.flag("idle"))
        assertFalse(mpv.flag("force-media-title"))
        assertFalse(mpv.flag("keep-open"))
        mpv.destroy()
    }

    @Test
    fun loadWithStartAndTitle() {
        val mpv = Mpv.create(lib, Mpv.NO_VIDEO, noSound)
        mpv.load("av://lavfi:sine=duration=10", 3.0, "Mon titre")
        await { mpv.loaded }
        assertEquals("Mon titre", mpv.get("media-title"))
        // The start of 3.0 s leaves a 0.1 s margin for rounding in time-pos.
        assertTrue(mpv.double("time-pos")!! >= 2.9)

        mpv.load("av://lavfi:sine=duration=10", 0.4)
        // loaded is already false when load returns, before the new file is ready.
        assertFalse(mpv.loaded)
        assertEquals("none", mpv.get("start"))
        await { mpv.loaded }
        mpv.destroy()
    }

    @Test
    fun endOfPlaybackReportsEofStopAndError() {
        val mpv = Mpv.create(lib, Mpv.NO_VIDEO, noSound)
        val ends = LinkedBlockingQueue<Pair<EndReason, String>>()
        mpv.onEnd = { reason, text -> ends.put(reason to text) }
        mpv.load("av://lavfi:sine=duration=0.5")
        // A 0.5 s source runs out by itself, which gives EOF with empty text.
        assertEquals(EndReason.EOF to "", ends.next())

        mpv.load("av://lavfi:sine=duration=60")
        await { mpv.loaded }
        mpv.command("stop")
        assertEquals(EndReason.STOP to "", ends.next())

        mpv.load("/fichier/absent.mkv")
        // A missing file ends with ERROR and libmpv's "loading failed" text.
        assertEquals(EndReason.ERROR to "loading failed", ends.next())
        mpv.destroy()
    }

    @Test
    fun destroyedInstanceRefusesEverything() {
        val mpv = Mpv.create(lib, Mpv.NO_VIDEO, noSound)
        mpv.load("av://lavfi:sine=duration=60")
        await { mpv.loaded }
        mpv.destroy()
        // After destroy, commands and set return -1, get returns null and load throws. The event
        // thread named mpv-events must also be gone.
        assertEquals(-1, mpv.command("stop"))
        assertEquals(-1, mpv.commandAsync("stop"))
        assertEquals(-1, mpv.set("volume", "10"))
        assertNull(mpv.get("volume"))
        assertFailsWith<IllegalStateException> { mpv.load("av://lavfi:sine=duration=1") }
        assertTrue(Thread.getAllStackTraces().keys.none { it.name == "mpv-events" })
    }

    @Test
    fun framesInMemoryAreBgr0() {
        val mpv = Mpv.create(lib, Mpv.RENDER_TO_MEMORY, noSound)
        val frames = LinkedBlockingQueue<Triple<ByteArray, Int, Int>>()
        val renderer = MpvFrames(mpv, 64, 48) { pixels, w, h -> frames.put(Triple(pixels, w, h)) }
        mpv.load("av://lavfi:color=c=red:duration=10")
        var frame = frames.next()
        // Frames are BGR0, so byte 2 is red. Early frames may not be red yet, so they are skipped.
        while (frame.first[2].toInt() and 0xff < 200) frame = frames.next()
        val (pixels, w, h) = frame
        assertEquals(64 to 48, w to h)
        // 64 × 48 pixels at 4 bytes each is 12288 bytes.
        assertEquals(64 * 48 * 4, pixels.size)
        assertTrue(pixels[0].toInt() and 0xff < 50 && pixels[1].toInt() and 0xff < 50)
        renderer.close()
        // After the renderer is closed, the instance refuses commands.
        assertEquals(-1, mpv.command("stop"))
    }
}
