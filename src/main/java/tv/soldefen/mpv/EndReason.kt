package tv.soldefen.mpv

/** Pourquoi la lecture s'est terminée (type de retour de MPV_EVENT_END_FILE). */
enum class EndReason { EOF, STOP, QUIT, ERROR, REDIRECT, UNKNOWN }
