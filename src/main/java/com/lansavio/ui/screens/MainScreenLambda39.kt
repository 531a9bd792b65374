/*
 * Packages a call to buildMainScreen39 as a composable function object. The constructor captures
 * the UI state, a state flow, an index, the notice state, two flags, several click and string
 * callbacks and three counts. Each invoke forwards every captured value in constructor order and
 * then appends the composer and the changed bits.
 */
package com.lansavio.ui.screens

import androidx.compose.runtime.Composer
import com.lansavio.presentation.main.MainUiState
import com.lansavio.ui.design.NoticeState
import kotlinx.coroutines.flow.StateFlow

class MainScreenLambda39(
    private val uiState: MainUiState,
    private val flow: StateFlow<*>,
    private val index: Int,
    private val onSelect: Function1<Int?,Unit>,
    private val onRetry: Function0<Unit>,
    private val onDismiss: Function0<Unit>,
    private val onOpen: Function0<Unit>,
    private val onToggle: Function1<String?,Unit>,
    private val notices: NoticeState,
    private val flag: Boolean,
    private val onConfirm: Function0<Unit>,
    private val onCancel: Function0<Unit>,
    private val otherFlag: Boolean,
    private val onPick: Function1<String?,Unit>,
    private val onChange: Function1<String?,Unit>,
    private val onClear: Function1<String?,Unit>,
    private val firstCount: Int,
    private val secondCount: Int,
    private val thirdCount: Int
) : Function2<Composer, Int, Unit> {
    /**
     * Because every argument is captured at construction, changing any callback or flag here means
     * building a new instance rather than mutating this one.
     */
    override fun invoke(composer: Composer, changed: Int): Unit = buildMainScreen39(uiState, flow, index, onSelect, onRetry, onDismiss, onOpen, onToggle, notices, flag, onConfirm, onCancel, otherFlag, onPick, onChange, onClear, firstCount, secondCount, thirdCount, composer, changed)
}
