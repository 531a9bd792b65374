/*
 * Converts a drill trail of MapKey values to and from a single token string, and builds
 * breadcrumbs from a trail. childTrail appends the current key and re-encodes, so each drill step
 * extends the string by one token. Decode accepts null, blank or malformed text and simply returns
 * fewer keys.
 */
package com.lansavio.presentation.mindmap

/**
 * The drill trail round-trips as one token string: `r` = root, `n<id>` = node,
 * `s<id>` = recording - tokens joined by `~` ([encode]/[decode]). Malformed tokens are dropped on decode.
 */
object MapTrail {
  private const val SEPARATOR = '~'
  private const val ROOT = 'r'
  private const val NODE = 'n'
  private const val RECORDING = 's'

  fun encode(keys: List<MapKey>): String = keys.joinToString(SEPARATOR.toString()) {
    when (it) {
      MapKey.Root        -> ROOT.toString()
      is MapKey.Node      -> NODE + it.id
      is MapKey.Recording -> RECORDING + it.sessionId
    }
  }

  fun decode(text: String?): List<MapKey> {
    if (text.isNullOrBlank()) return emptyList()
    val out = ArrayList<MapKey>()
    for (token in text.split(SEPARATOR)) {
      // Everything after the one-character prefix, so "n42" gives "42"; tokens such as "n" alone,
      // or an empty token from "~~", leave it empty and are dropped.
      val rest = token.drop(1)
      val key = when {
        token == ROOT.toString()              -> MapKey.Root
        token.firstOrNull() == NODE && rest.isNotEmpty()      -> MapKey.Node(rest)
        token.firstOrNull() == RECORDING && rest.isNotEmpty() -> MapKey.Recording(rest)
        else                                  -> null
      }
      key?.let(out::add)
    }
    return out
  }

  fun crumbs(trail: List<MapKey>, current: MapKey): List<Crumb> {
    if (current == MapKey.Root) return emptyList()                       // at top level: no crumbs
    val crumbs = ArrayList<Crumb>(trail.size + 1)
    if (trail.firstOrNull() != MapKey.Root) crumbs += Crumb(MapKey.Root, null)
    // The crumb at index i gets trail.size - i, so trail [Root, Node a] yields Root 2 and Node a
    // 1; the last crumb always gets 1.
    trail.forEachIndexed { index, key -> crumbs += Crumb(key, trail.size - index) }
    return crumbs
  }

  fun childTrail(trail: List<MapKey>, current: MapKey): String = encode(trail + current)
}
