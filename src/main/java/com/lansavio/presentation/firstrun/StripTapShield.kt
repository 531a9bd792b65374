package com.lansavio.presentation.firstrun

/**
 * Ignores taps for a short while after the strip's face changes, so a tap
 * meant for the old content doesn't land on what replaced it. The first face
 * seen arms nothing.
 */
class StripTapShield(private val shieldMs: Long = 700L) {
    private var face: Any? = null
    private var seen = false
    private var shieldUntilMs = 0L

    fun saw(face: Any?, nowMs: Long) {
        // Faces compare by equals, so an equal data class sent again doesn't re-arm the shield.
        if (seen && face != this.face) shieldUntilMs = nowMs + shieldMs
        seen = true
        this.face = face
    }

    fun accepts(nowMs: Long): Boolean = nowMs >= shieldUntilMs
}
