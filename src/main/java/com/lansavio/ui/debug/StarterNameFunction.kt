/*
 * Wraps the activity's starterName call as a one-argument function object.
 */
package com.lansavio.ui.debug

class StarterNameFunction(private val receiver: DebugToolsActivity) : (String) -> String {
    override fun invoke(p1: String): String {
        return receiver.starterName(p1)
    }
}
