package tv.soldefen.mpv

import com.sun.jna.Pointer
import java.util.Locale

/**
 * Petite surcouche Kotlin au-dessus de libmpv (JNA) :
 *  - création d'une instance intégrée dans une fenêtre existante (option --wid) ;
 *  - envoi de commandes et lecture/écriture de propriétés ;
 *  - thread d'événements dédié qui notifie la fin de lecture (EOF / quit / erreur).
 */
class Mpv private constructor(
    internal val lib: MpvLib,
    internal val handle: Pointer,
    private val log: ((String) -> Unit)?
) {
    /**
     * running only stops the event loop; closed makes every synchronized call return -1 or null
     * once destruction has begun.
     */
    @Volatile private var running = true
    @Volatile private var closed = false

    /** Callback (raison, texte) déclenché quand la lecture se termine (thread d'événements). */
    @Volatile var onEnd: ((EndReason, String) -> Unit)? = null

    /** Passe à vrai quand le média est ouvert et prêt (MPV_EVENT_FILE_LOADED). */
    @Volatile var loaded: Boolean = false
        /**
         * Written by the event thread and reset by load() before each loadfile.
         */
        private set

    private val events = Thread(::eventLoop, "mpv-events").apply { isDaemon = true }

    // ---- Commandes & propriétés ----------------------------------------------

    /** Exécute une commande mpv (ex. "loadfile", "stop"). Bloque jusqu'à exécution. */
    @Synchronized
    fun command(vararg args: String): Int =
        if (closed) -1 else lib.mpv_command(handle, arrayOf(*args, null))

    /** Exécute une commande SANS attendre la réponse. */
    @Synchronized
    fun commandAsync(vararg args: String): Int =
        if (closed) -1 else lib.mpv_command_async(handle, 0, arrayOf(*args, null))

    @Synchronized
    fun set(name: String, value: String): Int =
        if (closed) -1 else lib.mpv_set_property_string(handle, name, value)

    @Synchronized
    fun get(name: String): String? {
        if (closed) return null
        // The string belongs to mpv and must go back through mpv_free, even if decoding throws.
        val p = lib.mpv_get_property_string(handle, name) ?: return null
        return try { p.getString(0, "UTF-8") } finally { lib.mpv_free(p) }
    }

    /**
     * Null when the property is missing, the instance is closed or the text is not a number.
     */
    fun double(name: String): Double? = get(name)?.toDoubleOrNull()

    /**
     * Anything but "yes", including null, reads as false.
     */
    fun flag(name: String): Boolean = get(name) == "yes"

    fun errorText(code: Int): String = lib.mpv_error_string(code) ?: "erreur $code"

    // ---- Haut niveau ----------------------------------------------------------

    /**
     * Charge une nouvelle adresse, en reprenant à [startSeconds].
     * Le réglage `start` s'applique au prochain fichier chargé.
     */
    fun load(url: String, startSeconds: Double = 0.0, title: String = "") {
        loaded = false
        set("start", if (startSeconds > 0.5) String.format(Locale.ROOT, "%.3f", startSeconds) else "none")
        if (title.isNotBlank()) set("force-media-title", title)
        val code = command("loadfile", url, "replace")
        if (code < 0) throw IllegalStateException("mpv loadfile : ${errorText(code)}")
    }

    // ---- Cycle de vie ---------------------------------------------------------

    @Synchronized
    fun destroy() {
        if (closed) return
        // Coupe la lecture avant de détruire le contexte.
        try { lib.mpv_command(handle, arrayOf("stop", null)) } catch (_: Throwable) {}
        closed = true
        running = false
        // Réveille le thread pour qu'il voie running=false, puis l'attend.
        lib.mpv_wakeup(handle)
        // The wait is bounded because an onEnd or log callback that calls a synchronized method
        // blocks on the lock held here, so the join may run out after 3 s.
        try { events.join(3000) } catch (_: Throwable) {}
        // The handle is invalid past this point, and closed keeps the other methods from using it.
        lib.mpv_terminate_destroy(handle)
    }

    // ---- Boucle d'événements --------------------------------------------------

    private fun eventLoop() {
        while (running) {
            // The 0.5 s timeout rechecks running at least twice a second. A timeout comes back as
            // event 0 and falls to else.
            val ev = lib.mpv_wait_event(handle, 0.5) ?: continue
            when (ev.getInt(0)) { // mpv_event.event_id
                EVENT_SHUTDOWN -> { running = false; return }
                EVENT_LOG_MESSAGE -> {
                    // mpv_event_log_message : *prefix(0) *level(8) *text(16)
                    val data = ev.getPointer(16) ?: continue
                    val prefix = data.getPointer(0)?.getString(0, "UTF-8") ?: ""
                    val level = data.getPointer(8)?.getString(0, "UTF-8") ?: ""
                    val text = (data.getPointer(16)?.getString(0, "UTF-8") ?: "").trimEnd()
                    // A throwing logger must not end the event thread.
                    try { log?.invoke("[$prefix] $level: $text") } catch (_: Throwable) {}
                }
                EVENT_FILE_LOADED -> { loaded = true }
                EVENT_END_FILE -> {
                    // mpv_event_end_file : reason(s32) error(s32) ...
                    val data = ev.getPointer(16)
                    val reasonCode = data?.getInt(0) ?: -1
                    val error = data?.getInt(4) ?: 0
                    // Any other code, including the -1 used when data is null, maps to UNKNOWN.
                    val reason = when (reasonCode) {
                        0 -> EndReason.EOF      // MPV_END_FILE_REASON_EOF
                        2 -> EndReason.STOP     // MPV_END_FILE_REASON_STOP
                        3 -> EndReason.QUIT     // MPV_END_FILE_REASON_QUIT
                        4 -> EndReason.ERROR    // MPV_END_FILE_REASON_ERROR
                        5 -> EndReason.REDIRECT // MPV_END_FILE_REASON_REDIRECT
                        else -> EndReason.UNKNOWN
                    }
                    // The error field only carries meaning for ERROR.
                    val errText = if (reason == EndReason.ERROR) errorText(error) else ""
                    // Runs on the event thread, and exceptions are dropped to keep the loop alive.
                    try { onEnd?.invoke(reason, errText) } catch (_: Throwable) {}
                }
                else -> Unit
            }
        }
    }

    companion object {
        private const val EVENT_NONE = 0
        private const val EVENT_SHUTDOWN = 1
        private const val EVENT_LOG_MESSAGE = 2
        private const val EVENT_FILE_LOADED = 8
        private const val EVENT_END_FILE = 7

        /** [windowHandle] = 0 → pas de vidéo, audio seul. */
        const val NO_VIDEO: Long = 0L

        /** [windowHandle] = -1 → rendu sans fenêtre propre (vo=libmpv + render API). */
        const val RENDER_TO_MEMORY: Long = -1L

        /**
         * Crée et initialise une instance mpv.
         * @param windowHandle  identifiant de fenêtre (HWND ...) ; <=0 → pas de fenêtre dédiée.
         * @param options       options globales passées via mpv_set_option_string (ex. vo=gpu).
         */
        fun create(
            lib: MpvLib,
            windowHandle: Long,
            options: Map<String, String> = emptyMap(),
            log: ((String) -> Unit)? = null
        ): Mpv {
            val h = lib.mpv_create() ?: throw IllegalStateException("mpv_create a échoué")

            // 0 and any negative value other than -1 give audio only.
            if (windowHandle > 0) {
                // Vidéo incrustée dans la fenêtre fournie.
                setOption(lib, h, "wid", windowHandle.toString())
            } else if (windowHandle == RENDER_TO_MEMORY) {
                // Rendu via la render API vers une image en mémoire.
                setOption(lib, h, "vo", "libmpv")
            } else {
                // Pas de fenêtre vidéo : on se contente de l'audio.
                setOption(lib, h, "vid", "no")
                setOption(lib, h, "force-window", "no")
            }

            // On maîtrise totalement l'interface : tout est figé, rien ne "fuit" de mpv.
            setOption(lib, h, "config", "no")               // ignore mpv.conf / input.conf de l'utilisateur
            setOption(lib, h, "terminal", "no")
            setOption(lib, h, "input-default-bindings", "no")
            setOption(lib, h, "input-vo-keyboard", "no")
            setOption(lib, h, "input-cursor", "no")
            setOption(lib, h, "osc", "no")                  // pas d'interface mpv, la nôtre s'affiche
            setOption(lib, h, "osd-level", "0")
            setOption(lib, h, "idle", "yes")                // reste prêt une fois le fichier terminé
            setOption(lib, h, "keep-open", "no")
            setOption(lib, h, "cursor-autohide", "no")

            // Options fournies par l'appelant (vo, hwdec, cache, langues...).
            for ((k, v) in options) setOption(lib, h, k, v)

            // Every option above must be set before this call. Caller options come last, so they
            // override the defaults.
            val r = lib.mpv_initialize(h)
            if (r < 0) {
                // The handle is destroyed before throwing so a failed init leaks nothing.
                lib.mpv_terminate_destroy(h)
                throw IllegalStateException("mpv_initialize : ${lib.mpv_error_string(r)}")
            }

            // Log messages are requested only when a logger exists, and "v" asks for the verbose
            // level.
            if (log != null) lib.mpv_request_log_messages(h, "v")

            val mpv = Mpv(lib, h, log)
            // The event thread starts only after init has succeeded.
            mpv.events.start()
            return mpv
        }

        private fun setOption(lib: MpvLib, h: Pointer, name: String, value: String) {
            val r = lib.mpv_set_option_string(h, name, value)
            // A rejected option is reported on stderr but does not stop creation.
            if (r < 0) System.err.println("mpv : option $name=$value refusée (${lib.mpv_error_string(r)})")
        }
    }
}
