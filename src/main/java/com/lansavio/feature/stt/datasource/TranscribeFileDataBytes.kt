/*
 * Wraps Wav.dataBytes for a WAV file in a private, file-local helper.
 */
package com.lansavio.feature.stt.datasource

import com.lansavio.data.audio.Wav
import java.io.File

private fun transcribeFileDataBytes(wav: File) = Wav.dataBytes(wav)
