package com.lansavio.presentation.main

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lansavio.domain.finish.FinishingQueue
import com.lansavio.domain.model.AppSettings
import com.lansavio.domain.model.InsightStrategy
import com.lansavio.domain.model.RecordingCategory
import com.lansavio.domain.model.RecordingLanguage
import com.lansavio.domain.modelfile.ModelFileState
import com.lansavio.domain.repository.LlmRepository
import com.lansavio.domain.repository.TranscriptionRepository
import com.lansavio.domain.usecase.llm.InitializeLlmUseCase
import com.lansavio.presentation.ai.AiWorkGate
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainViewModel(
    internal val initializeLlmUseCase: InitializeLlmUseCase,
    private val llmRepository: LlmRepository,
    internal val transcriptionRepository: TranscriptionRepository,
    private val finishingQueue: FinishingQueue,
    private val aiWorkGate: AiWorkGate,
    internal val recordingLanguage: MutableStateFlow<RecordingLanguage>,
    internal val liveModel: LiveModel
) : ViewModel() {
    companion object {
        private const val TAG = "MainViewModel"

        internal fun switchLine(sessionId: String, category: RecordingCategory, atMs: Long): String =
            "Recording $sessionId switched to ${category.id} (${category.mode}) at $atMs ms"

        internal fun languageLine(sessionId: String, language: RecordingLanguage, atMs: Long): String =
            "Recording $sessionId switched to $language (${language.liveModel.id}) at $atMs ms"
    }

    @Volatile internal var liveModelPath: String? = null
    private lateinit var sessionId: String
    private lateinit var currentInsightStrategy: InsightStrategy

    suspend fun prepareLlm(
        settings: AppSettings,
        mayLoadNow: Boolean
    ) {
        if (!settings.llmEnabled) {
            Log.i(TAG, "LLM disabled by user, skipping initialization")
            setLlmStatus(LlmStatus.Off)
            return
        }
        val path = withContext(Dispatchers.IO) {
            findLlmModelPath(settings)
        }
        if (path == null) {
            Log.i(TAG, "No LLM model on disk")
            setLlmStatus(LlmStatus.Missing)
            return
        }

        // Check the model file off the main thread.
        val state = withContext(Dispatchers.IO) {
            checkModelFile(path)
        }
        // Any state other than Intact counts as unusable, including an incomplete file.
        if (state != ModelFileState.Intact) {
            Log.e(TAG, "LLM model file is damaged or incomplete, not loading it")
            setLlmStatus(LlmStatus.Unavailable)
            return
        }
        setLlmStatus(LlmStatus.Loading)

        // A missing session falls back to the current mode, strategy and language; sessionId must
        // already be assigned or reading it throws.
        val session = transcriptionRepository.getSession(sessionId).first()
        val mode = session?.mode ?: getCurrentRecordingMode()
        val strategy = session?.insightStrategy ?: currentInsightStrategy
        val language = session?.language ?: recordingLanguage.value
        val background = LiveModel.loadsInBackground(
            mayLoadNow,
            strategy,
            mode,
            finishingQueue.busy.value,
            language.writesLiveNotes
        )

        // Set before trying to take the turn, so the path is recorded even when the AI is busy and
        // this method returns early.
        liveModelPath = path
        val turn = liveModel.tryTake()
        if (turn == null) {
            Log.i(TAG, "AI busy (${aiWorkGate.holder.value}), the live model is registered once it is free")
            setLlmStatus(LlmStatus.Ready)
            return
        }

        // Every exit except the background branch releases the turn here: on success, on failure,
        // or when an exception is rethrown.
        try {
            if (settings.memoryConstrainedDetected) {
                Log.d(TAG, "LLM init: applying conservative threads (memoryConstrainedDetected=true from DataStore)")
                llmRepository.useConservativeThreads()
            }
            // loadNow = false leaves the weight loading to reloadModel, which only runs when
            // background is true.
            val init = initializeLlmUseCase(path, loadNow = false)
            init.exceptionOrNull()?.let {
                Log.e(TAG, "LLM initialization failed", it)
                setLlmStatus(LlmStatus.Unavailable)
            } ?: if (background) {
                // The background load hands the turn back itself.
                loadLiveModel(turn)
                // Skips the release at the end, because loadLiveModel's finally releases this
                // turn.
                return
            } else {
                Log.i(TAG, "LLM initialized successfully (loadNow=false)")
                setLlmStatus(LlmStatus.Ready)
            }
        } catch (e: Throwable) {
            // Hand the turn back even if this coroutine is cancelled.
            withContext(NonCancellable) { liveModel.release(turn) }
            throw e
        }
        withContext(NonCancellable) { liveModel.release(turn) }
    }

    /**
     * Loads the model weights in the background and hands the live model turn back once done.
     */
    private fun loadLiveModel(turn: LiveModel.Turn) {
        // UNDISPATCHED runs this body on the caller's thread up to its first suspension, so the
        // launched job owns the turn before prepareLlm returns.
        viewModelScope.launch(start = CoroutineStart.UNDISPATCHED) {
            try {
                val startedAt = android.os.SystemClock.elapsedRealtime()
                llmRepository.reloadModel().fold(
                    onSuccess = {
                        Log.i(TAG, "LLM loaded in the background in ${android.os.SystemClock.elapsedRealtime() - startedAt} ms")
                        setLlmStatus(LlmStatus.Ready)
                        llmRepository.checkAndCacheMemoryConstraint()
                    },
                    onFailure = {
                        Log.e(TAG, "LLM load failed, no AI notes for this recording", it)
                        setLlmStatus(LlmStatus.Unavailable)
                    }
                )
            } finally {
                // NonCancellable lets the release finish even when viewModelScope is cancelled
                // while the load is running.
                withContext(NonCancellable) { liveModel.release(turn) }
            }
        }
    }

}
