/*
 * Plays one address or file through libmpv until it ends, then prints why it ended. The arguments
 * give the start time and mpv options, and --frames switches to rendering frames into memory. The
 * main thread waits for the file to load, then blocks on a queue that the onEnd callback fills, so
 * the callback's reason and text are what end the program.
 */
package tv.soldefen.mpv.example

import com.sun.jna.Native
import tv.soldefen.mpv.EndReason
import tv.soldefen.mpv.Mpv
import tv.soldefen.mpv.MpvFrames
import tv.soldefen.mpv.MpvLib
import java.util.concurrent.LinkedBlockingQueue

/**
 * Exemple : joue une adresse ou un fichier jusqu'au bout, puis affiche pourquoi la lecture s'est terminée.
 * Arguments : url [début en secondes] [clé=valeur ...] [--frames]
 */
fun main(args: Array<String>) {
    val url = args.firstOrNull() ?: return println("usage : url [début] [clé=valeur ...] [--frames]")
    // The second argument counts as a start time only if it parses as a number. For example,
    // "volume=50" in that position gives 0.0.
    val start = args.getOrNull(1)?.toDoubleOrNull() ?: 0.0
    // Only arguments containing '=' become options, so the start time and --frames are skipped.
    // Each key is split at the first '=' only: "a=b=c" gives a to "b=c".
    val options = args.drop(1).filter { '=' in it }.associate { it.substringBefore('=') to it.substringAfter('=') }
    val render = "--frames" in args

    val lib = Native.load("mpv", MpvLib::class.java)
    val mpv = Mpv.create(lib, if (render) Mpv.RENDER_TO_MEMORY else Mpv.NO_VIDEO, options)
    val end = LinkedBlockingQueue<Pair<EndReason, String>>()
    mpv.onEnd = { reason, text -> end.put(reason to text) }
    var frames = 0
    var size = ""
    val renderer = if (!render) null else MpvFrames(mpv, 320, 240) { pixels, w, h ->
        frames++
        size = "${w}x$h, ${pixels.size} octets"
    }

    mpv.load(url, start)
    // Polls every 20 ms. A failed load puts an entry in the end queue, which also stops this loop,
    // so it cannot spin forever on a missing file.
    while (!mpv.loaded && end.isEmpty()) Thread.sleep(20)
    if (mpv.loaded) println("titre : ${mpv.get("media-title")}, durée : ${mpv.double("duration")} s")
    // take blocks until onEnd has delivered the reason and text.
    val (reason, text) = end.take()
    if (render) println("images : $frames ($size)")
    println("fin : $reason $text")
    // close returns Unit, so destroy runs only when there is no renderer. The test shows that mpv
    // refuses commands after the renderer is closed.
    renderer?.close() ?: mpv.destroy()
}
