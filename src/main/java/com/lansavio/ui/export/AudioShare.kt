package com.lansavio.ui.export

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import com.lansavio.domain.model.AudioEncoding
import com.lansavio.domain.model.RecordingAudio
import com.lansavio.domain.model.SessionWithDetails
import java.io.File

/** A recording's audio file as something another app can be sent. */
object AudioShare {

    /**
     * The content URI of [audio]'s file, served by the `<package>.exports` FileProvider from the
     * app's audio folder. Throws [IllegalArgumentException] when the file lies outside it.
     */
    fun uri(context: Context, details: SessionWithDetails, audio: RecordingAudio): Uri {
        require(audio.sessionId == details.session.id) { "The audio belongs to another recording" }
        return FileProvider.getUriForFile(context, MarkdownExport.authority(context), File(audio.path))
    }

    /** WAV while the recording is raw, AAC in an MPEG-4 container once compressed. */
    fun mimeType(audio: RecordingAudio): String = when (audio.encoding) {
        AudioEncoding.WAV -> "audio/wav"
        AudioEncoding.AAC -> "audio/mp4"
    }
}
