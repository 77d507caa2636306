package tv.soldefen.mpv

import com.sun.jna.Library
import com.sun.jna.Pointer
import com.sun.jna.ptr.PointerByReference

/**
 * Fonctions de libmpv (client.h, render.h) appelées par [Mpv] et [MpvFrames].
 * Chargement : `Native.load("mpv", MpvLib::class.java)`.
 */
@Suppress("FunctionName")
interface MpvLib : Library {
    fun mpv_create(): Pointer?
    fun mpv_initialize(ctx: Pointer): Int
    fun mpv_terminate_destroy(ctx: Pointer)
    fun mpv_set_option_string(ctx: Pointer, name: String, data: String): Int
    fun mpv_request_log_messages(ctx: Pointer, minLevel: String): Int
    fun mpv_error_string(error: Int): String?

    /** [args] : tableau terminé par null. */
    fun mpv_command(ctx: Pointer, args: Array<String?>): Int
    fun mpv_command_async(ctx: Pointer, replyUserdata: Long, args: Array<String?>): Int
    fun mpv_set_property_string(ctx: Pointer, name: String, data: String): Int

    /** La chaîne rendue appartient à mpv : la rendre par [mpv_free]. */
    fun mpv_get_property_string(ctx: Pointer, name: String): Pointer?
    fun mpv_free(data: Pointer)
    fun mpv_wakeup(ctx: Pointer)

    /** Rend un pointeur vers un mpv_event (event_id 0 à l'expiration du délai). */
    fun mpv_wait_event(ctx: Pointer, timeout: Double): Pointer?

    fun mpv_render_context_create(res: PointerByReference, mpv: Pointer, params: Pointer): Int
    fun mpv_render_context_update(ctx: Pointer): Long
    fun mpv_render_context_render(ctx: Pointer, params: Pointer): Int
    fun mpv_render_context_free(ctx: Pointer)
}
