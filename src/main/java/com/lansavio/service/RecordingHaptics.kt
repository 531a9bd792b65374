package com.lansavio.service

import android.content.Context
import android.os.CombinedVibration
import android.os.VibrationAttributes
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log
import com.lansavio.service.RecordingCues.Cue
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Vibration cues for recording state changes:
 *
 *  - [Cue.START] — one long buzz.
 *  - [Cue.STOP] — two short taps.
 *  - [Cue.FAILED] — three taps.
 *  - [Cue.SETUP_DONE] — a short tap, then a long one.
 *  - [Cue.NOTES_READY] — a long buzz, then a short tap.
 */
@Singleton
class RecordingHaptics @Inject constructor(
    @ApplicationContext private val context: Context,
) {

    /**
     * Fire and forget. Does nothing when the device has no vibrator; failures
     * are logged, never thrown.
     */
    fun play(cue: RecordingCues.Cue) {
        // This is null when the system offers no vibrator manager, and the cue is then skipped.
        val manager = context.getSystemService(VibratorManager::class.java) ?: return

        // On a phone without a motor the default vibrator has nothing to say;
        // asking first keeps the cue a no-op rather than an error.
        val vibrator = manager.defaultVibrator
        if (!vibrator.hasVibrator()) return

        // Only runtime exceptions are caught; anything else still reaches the caller.
        try {
            // createParallel plays the one effect on every vibrator the manager holds, though only
            // the default one was checked for a motor and amplitude control.
            manager.vibrate(CombinedVibration.createParallel(effectFor(cue, vibrator)), attributesFor(cue))
        } catch (e: RuntimeException) {
            // No buzz is never worth a crash.
            Log.w(TAG, "No buzz for $cue", e)
        }
    }

    /**
     * With amplitude control, 255 is the strongest level the platform accepts.
     */
    private fun effectFor(cue: RecordingCues.Cue, vibrator: Vibrator): VibrationEffect {
        // Hardware that cannot vary strength gets -1, the motor's own default.
        val amplitude = if (vibrator.hasAmplitudeControl()) FULL_AMPLITUDE else NO_REPEAT

        // There is no else branch, so a new Cue will not compile until it is given an effect here
        // and attributes below.
        return when (cue) {
            Cue.START -> VibrationEffect.createOneShot(START_MS, amplitude)
            // Each waveform opens with a 0 ms silence, so the first pulse starts at once; STOP
            // lasts 100 + 120 + 100 = 320 ms.
            Cue.STOP -> pulses(STOP_TIMINGS, amplitude)
            Cue.FAILED -> pulses(FAILED_TIMINGS, amplitude)
            Cue.SETUP_DONE -> pulses(SETUP_DONE_TIMINGS, amplitude)
            // Long, then short — the mirror of SETUP_DONE, so the two can be
            // told apart by feel.
            Cue.NOTES_READY -> pulses(NOTES_READY_TIMINGS, amplitude)
        }
    }

    /**
     * Recording cues use hardware-feedback attributes; the setup and
     * notes-ready cues use notification attributes.
     */
    private fun attributesFor(cue: Cue): VibrationAttributes = when (cue) {
        Cue.START, Cue.STOP, Cue.FAILED -> ATTRIBUTES
        Cue.SETUP_DONE, Cue.NOTES_READY -> FIRST_RUN_ATTRIBUTES
    }

    /** Alternating silence and [amplitude], starting with silence; [NO_REPEAT] runs it through once. */
    private fun pulses(
        timings: LongArray,
        amplitude: Int,
    ): VibrationEffect = VibrationEffect.createWaveform(
        timings,
        IntArray(timings.size) { index -> if (index % 2 == 0) 0 else amplitude },
        NO_REPEAT,
    )

    private companion object {
        const val TAG = "RecordingHaptics"

        const val START_MS = 300L

        const val NO_REPEAT = -1
        const val FULL_AMPLITUDE = 255

        // off, on, off, on: tap, tap.
        val STOP_TIMINGS = longArrayOf(0, 100, 120, 100)

        // off, on, off, on, off, on: tap, tap, tap.
        val FAILED_TIMINGS = longArrayOf(0, 70, 90, 70, 90, 70)

        // off, on, off, on (long): a short tap and a long one.
        val SETUP_DONE_TIMINGS = longArrayOf(0, 80, 120, 260)

        // off, on (long), off, on: the long buzz first.
        val NOTES_READY_TIMINGS = longArrayOf(0, 260, 120, 80)

        /** Attributes for the recording cues. */
        val ATTRIBUTES = VibrationAttributes.Builder()
            .setUsage(VibrationAttributes.USAGE_HARDWARE_FEEDBACK)
            .build()

        /** Attributes for the setup and notes-ready cues. */
        val FIRST_RUN_ATTRIBUTES = VibrationAttributes.Builder()
            .setUsage(VibrationAttributes.USAGE_NOTIFICATION)
            .build()
    }
}
