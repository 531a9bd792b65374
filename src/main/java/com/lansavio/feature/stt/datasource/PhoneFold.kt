/*
 * Reports the device's fold posture as a string and tells a callback when it changes. fold()
 * prefers the latest hinge-sensor reading, mapped by ofAngle, and otherwise infers the posture
 * from which displays are on. watchFold registers a display listener and, if a hinge-angle sensor
 * exists, a sensor listener, both delivering on the main looper. Each event recomputes fold() and
 * calls onChange only when the result differs from the last value reported. The shared hinge
 * reading lasts while any watch handle is open and is cleared when the last one closes.
 */
package com.lansavio.feature.stt.datasource

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.hardware.display.DisplayManager
import android.os.Handler
import android.os.Looper
import android.view.Display
import java.util.concurrent.atomic.AtomicInteger

/**
 * The device posture: [OPEN], [CLOSED], [HALF] or [UNKNOWN]. While watched it follows the hinge
 * sensor when there is one; otherwise it is judged from which displays are on.
 */
class PhoneFold(context: Context) : PhonePosture {
    private val sensors = context.getSystemService(SensorManager::class.java)
    private val displays = context.getSystemService(DisplayManager::class.java)
    /**
     * Both listeners are registered with this main-looper handler, so their callbacks, and
     * therefore onChange, run on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())

    /** The hinge sensor's posture while anything watches; cleared by [watchFold] with the last watcher. */
    @Volatile
    private var hinge: String? = null
    /**
     * Number of open watch handles, shared by every watchFold call on this instance.
     */
    private val watching = AtomicInteger()

    override fun fold(): String = hinge ?: fromDisplays()

    override fun watchFold(onChange: (String) -> Unit): AutoCloseable {
        // Seeded with the current posture so that the first event fires onChange only on a real
        // change.
        var last = fold()
        fun changed() {
            val now = fold()
            if (now != last) {
                last = now
                onChange(now)
            }
        }
        val displayListener = object : DisplayManager.DisplayListener {
            override fun onDisplayAdded(displayId: Int) = changed()
            override fun onDisplayRemoved(displayId: Int) = changed()
            override fun onDisplayChanged(displayId: Int) = changed()
        }
        val hingeEvent = try {
            sensors?.getDefaultSensor(Sensor.TYPE_HINGE_ANGLE)
        } catch (e: RuntimeException) {
            null
        }
        val hingeListener = object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent) {
                // An event with no values sets hinge to null, which sends fold() back to the
                // display check.
                hinge = event.values.firstOrNull()?.let(::ofAngle)
                changed()
            }
            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
        }
        // Counts the watchers, so the hinge posture clears once the last one closes.
        watching.incrementAndGet()
        runCatching { displays?.registerDisplayListener(displayListener, main) }
        if (hingeEvent != null) {
            runCatching { sensors?.registerListener(hingeListener, hingeEvent, SensorManager.SENSOR_DELAY_NORMAL, main) }
        }
        return AutoCloseable {
            runCatching { displays?.unregisterDisplayListener(displayListener) }
            if (hingeEvent != null) runCatching { sensors?.unregisterListener(hingeListener) }
            // Only the close that brings the count to zero clears hinge; earlier closes leave the
            // reading for the remaining watchers.
            if (watching.decrementAndGet() == 0) hinge = null
        }
    }

    private fun fromDisplays(): String {
        val attached = (
            try {
                displays?.displays
            } catch (e: RuntimeException) {
                null
            }
            ) ?: return UNKNOWN
        val shown = attached.filter { it.state != Display.STATE_OFF && it.state != Display.STATE_UNKNOWN }
        return when {
            // Example: a default display in STATE_DOZE plus another display that is on gives
            // CLOSED, because the first branch needs STATE_ON.
            shown.any { it.displayId == Display.DEFAULT_DISPLAY && it.state == Display.STATE_ON } -> OPEN
            shown.any { it.displayId != Display.DEFAULT_DISPLAY } -> CLOSED
            else -> UNKNOWN
        }
    }

    companion object {
        const val OPEN = "open"
        const val CLOSED = "closed"
        const val HALF = "half"
        const val UNKNOWN = "unknown"

        const val OPEN_MIN_DEGREES = 150f
        const val CLOSED_MAX_DEGREES = 30f

        /**
         * Example: 170 degrees gives OPEN, 30 gives CLOSED, and 90 gives HALF.
         */
        fun ofAngle(degrees: Float): String = when {
            degrees >= OPEN_MIN_DEGREES -> OPEN
            degrees <= CLOSED_MAX_DEGREES -> CLOSED
            else -> HALF
        }
    }
}
