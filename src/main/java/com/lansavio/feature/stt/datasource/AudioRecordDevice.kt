/*
 * Opens the phone's microphone through AudioRecord. Building, initializing or starting the record
 * can each fail; each failure adds a reason to refusals and returns null, releasing the record if
 * one was built. On success the record is wrapped as a Microphone that reads samples, reports its
 * effects and microphones, and follows routing changes.
 */
package com.lansavio.feature.stt.datasource

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import com.lansavio.domain.model.MicSource

/** The phone's microphone through [AudioRecord]: 16 kHz mono 16-bit PCM. */
internal class AudioRecordDevice(private val context: Context) : CaptureDevice {
    /** A debug feed that the next capture replays instead of the microphone. */
    @Volatile var feed: ShortArray? = null

    /**
     * Returns the feed and clears it, so a feed goes to at most one capture.
     */
    override fun takeFeed(): ShortArray? = feed.also { feed = null }

    @SuppressLint("MissingPermission")
    override fun open(source: MicSource, refusals: MutableList<String>, preferred: MicSwitches.Device): Microphone? {
        val bytes = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val record = try {
            // The buffer is at least 2 * 16000 / 10 * 2 = 6400 bytes. That is 3200 mono 16-bit
            // samples, or 200 ms at 16 kHz. A larger platform minimum takes precedence.
            AudioRecord(audioSource(source), RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, maxOf(bytes, 2 * RATE / 10 * 2))
        } catch (e: RuntimeException) {
            refusals.add("$source: ${e.javaClass.simpleName}")
            return null
        }
        if (record.state != AudioRecord.STATE_INITIALIZED) {
            refusals.add("$source: not initialized")
            record.release()
            return null
        }
        // Only a built-in microphone with a matching address is preferred. With no match, the
        // routing is left alone.
        preferred.address?.let { address ->
            val mics = context.getSystemService(AudioManager::class.java)!!.getDevices(AudioManager.GET_DEVICES_INPUTS)
            mics.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_MIC && it.address == address }?.let(record::setPreferredDevice)
        }
        record.startRecording()
        // The record can still fail to record after startRecording, so its state is checked and it
        // is released before giving up.
        if (record.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
            refusals.add("$source: does not record")
            record.release()
            return null
        }
        return AudioRecordMicrophone(record)
    }

    private fun audioSource(source: MicSource) = when (source) {
        MicSource.MIC -> MediaRecorder.AudioSource.MIC
        MicSource.VOICE_RECOGNITION -> MediaRecorder.AudioSource.VOICE_RECOGNITION
        MicSource.VOICE_COMMUNICATION -> MediaRecorder.AudioSource.VOICE_COMMUNICATION
    }

    private class AudioRecordMicrophone(private val record: AudioRecord) : Microphone {
        override fun read(buffer: ShortArray): Int = record.read(buffer, 0, buffer.size)

        override fun close() {
            record.stop()
            record.release()
        }

        /**
         * Either field stays null while it is not known. No active configuration leaves effects
         * null, and an empty microphone list becomes null rather than 0.
         */
        override fun report(): InputReport = InputReport(
            record.activeRecordingConfiguration?.effects?.map { it.type.toString() },
            record.activeMicrophones.size.takeIf { it > 0 },
        )

        override fun watchRoute(onChange: (String?) -> Unit) {
            record.addOnRoutingChangedListener({ onChange(it.routedDevice?.let(::deviceName)) }, null)
        }

        override fun routedDevice(): String? = record.routedDevice?.let(::deviceName)
    }

    private companion object {
        const val RATE = 16000
    }
}
