/*
 * Renders one debug gallery screen chosen by its name: the component gallery, a first-run screen,
 * the gallery index, or the recorder screen filled with a canned state. For the recorder, the
 * canned state is copied once into local Compose state. The type and language callbacks rewrite
 * that copy and then post a notice through the shared notice state and coroutine scope. Start and
 * stop do not record; they only post hint notices.
 */
package com.lansavio.ui.debug

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope

import com.lansavio.domain.model.RecordingCategory
import com.lansavio.domain.model.RecordingLanguage
import com.lansavio.ui.R
import com.lansavio.ui.design.rememberNoticeState
import com.lansavio.ui.screens.RecorderContent
import com.lansavio.ui.screens.openingTab

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * A negative tab lets the recorder pick its own opening tab from the shown state.
 */
internal class DebugToolsScreenContent(
    private val screen: String,
    private val activity: DebugToolsActivity,
    private val level: MutableStateFlow<Float>,
    private val tab: Int,
) {
    @Composable
    operator fun invoke() {
        val state = GalleryStates.find(screen)
        // Branch order matters: the two name checks run first, so those screens win whatever the
        // state lookup returned, and only other names fall back to the index when no state is
        // found.
        when {
            screen == "components" -> ComponentGallery()
            screen in FirstRunGallery.names -> {
                // Keyed on the activity, so the same callback object survives recompositions.
                val callback = remember(activity) { StarterNameFunction(activity) }
                FirstRunGalleryScreen(screen, callback)
            }
            state == null -> GalleryIndex()
            else -> {
                // Kept without keys, so the picks made below persist across recompositions instead
                // of resetting to the canned state.
                val shown = remember {
                    mutableStateOf(
                        state.copy(
                            categories = GalleryStates.starters(StarterNameReference(activity)),
                        )
                    )
                }

                val choosingType =
                    remember { mutableStateOf(GalleryStates.opensTypeSheet(screen)) }
                val notices = rememberNoticeState()
                val scope = rememberCoroutineScope()
                // Tab selection and recording toggle do nothing here, so a fixed tab such as 2
                // stays shown, while tab -1 follows openingTab of the current shown state.
                RecorderContent(
                    state = shown.value,
                    level = level,
                    tab = if (tab >= 0) tab else openingTab(shown.value),
                    onSelectTab = remember {
                        ({ _: Int -> })
                    },
                    onToggleRecording = { },
                    onStartRecording = remember(scope, notices, activity) {
                        { scope.launch { activity.showHoldToChangeNotice(notices) } }
                    },
                    onStopRecording = remember(scope, notices, activity) {
                        { scope.launch { activity.showHoldToStopNotice(notices) } }
                    },
                    notices = notices,
                    lockedNames = GalleryStates.locked(screen),
                    choosingType = choosingType.value,
                    onChooseType = remember {
                        { choosing: Boolean -> choosingType.value = choosing }
                    },
                    onRecordAs = remember(scope, notices, activity) {
                        { category: RecordingCategory ->
                            choosingType.value = false
                            // The sheet closes and the session mode and category are set before
                            // the notice launches, so the screen shows the pick while the notice
                            // is up.
                            shown.value = shown.value.copy(
                                sessionMode = category.mode,
                                sessionCategoryId = category.id,
                            )
                            scope.launch {
                                showRecordingCategoryNotice(notices, activity, category)
                            }
                        }
                    },
                    onRecordIn = remember(scope, notices, activity) {
                        { language: RecordingLanguage ->
                            choosingType.value = false
                            shown.value = shown.value.copy(language = language)
                            scope.launch {
                                // MALAYALAM picks R.string.g_rec_recording_in_ml; every other
                                // language gets R.string.g_rec_recording_in_en_de.
                                showRecordingLanguageNotice(
                                    notices,
                                    activity,
                                    if (language == RecordingLanguage.MALAYALAM) {
                                        R.string.g_rec_recording_in_ml
                                    } else {
                                        R.string.g_rec_recording_in_en_de
                                    },
                                )
                            }
                        }
                    },
                )
            }
        }
    }

}
