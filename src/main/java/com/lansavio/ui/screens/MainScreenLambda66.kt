/*
 * Packages a call to buildMainScreen66 as a composable function object. The constructor captures
 * the UI state, items, grille state, camera band, a state flow, grille input, callbacks, a type
 * chip, a language key action and an index. Each invoke forwards them in that order, with the
 * composer and changed bits appended last.
 */
package com.lansavio.ui.screens

import androidx.compose.runtime.Composer
import com.lansavio.presentation.main.MainUiState
import com.lansavio.ui.design.CameraBand
import com.lansavio.ui.design.GrilleState
import kotlinx.coroutines.flow.StateFlow

class MainScreenLambda66(
    private val uiState: MainUiState,
    private val items: List<*>,
    private val grilleState: GrilleState,
    private val cameraBand: CameraBand,
    private val flow: StateFlow<*>,
    private val grilleInput: GrilleInput,
    private val onChange: Function1<String,Unit>,
    private val onClick: Function0<Unit>,
    private val chip: TypeChip,
    private val action: LanguageKeyAction,
    private val index: Int
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int): Unit = buildMainScreen66(uiState, items, grilleState, cameraBand, flow, grilleInput, onChange, onClick, chip, action, index, composer, changed)
}
