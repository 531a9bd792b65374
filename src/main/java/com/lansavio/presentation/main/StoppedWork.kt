package com.lansavio.presentation.main

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.update

/**
 * Work that was asked for on one screen and is held until a reader of that screen takes it.
 *
 * Each posted kind is kept per screen together with whoever posted it, and [take] removes
 * what it hands over, so the same request is delivered once.
 */
@Singleton
class StoppedWork @Inject constructor() {

    /** A kind of work posted for a screen. */
    private data class Entry(val kind: Kind, val screen: Any)

    /** The work that can be held for a screen. */
    enum class Kind { TRANSCRIBE_AGAIN, REWRITE_NOTES, FIND_TODOS, MAP }

    private val entries = MutableStateFlow<Map<Entry, Any>>(emptyMap())

    /** Holds [kind] for [screen], remembering [poster] as the one who asked. */
    fun post(kind: Kind, screen: Any, poster: Any) {
        // Posting the same kind for the same screen again replaces the remembered poster, so a
        // later take still hands it over once.
        entries.update { it + (Entry(kind, screen) to poster) }
    }

    /**
     * Emits each held kind of [kinds] for [screen] as it is taken, every time the held
     * work changes.
     */
    fun stopsOn(screen: Any, kinds: Set<Kind>, taker: Any): Flow<Kind> {
        // Inside the flow builder, this is the collector, so the store is captured first.
        val reader = this
        return flow {
            // The current map is replayed on collection, so work posted before collecting is still
            // delivered; the removal made by take causes one more pass that takes nothing.
            reader.entries.collect {
                for (kind in reader.take(screen, kinds, taker)) {
                    emit(kind)
                }
            }
        }
    }

    /**
     * Removes and returns the held kinds of [kinds] for [screen].
     *
     * Work posted by [taker] itself is left in place.
     */
    internal fun take(screen: Any, kinds: Set<Kind>, taker: Any): Set<Kind> {
        var taken: Set<Kind> = emptySet()
        // update may rerun this block if another thread changes the map first; taken is
        // overwritten each time, so it matches the map that was stored.
        entries.update { held ->
            val told = held.filter { it.key.screen == screen && it.key.kind in kinds && it.value !== taker }
            taken = told.keys.mapTo(mutableSetOf()) { it.kind }
            held - told.keys
        }
        return taken
    }
}
