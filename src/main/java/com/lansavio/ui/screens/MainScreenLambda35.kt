/*
 * Packages a call to buildMainScreen35 as a composable function object. The constructor captures
 * the UI state, item list, grille state and input, a state flow, callbacks, a type chip, a
 * language key action and two counts. Each invoke passes all of them unchanged, in constructor
 * order, followed by the composer and the changed bits.
 */
package com.lansavio.ui.screens

import androidx.compose.runtime.Composer
import com.lansavio.presentation.main.MainUiState
import com.lansavio.ui.design.GrilleState
import kotlinx.coroutines.flow.StateFlow

class MainScreenLambda35(
    private val uiState: MainUiState,
    private val items: List<*>,
    private val grilleState: GrilleState,
    private val flow: StateFlow<*>,
    private val index: Int,
    private val onSelect: Function1<Int?,Unit>,
    private val grilleInput: GrilleInput,
    private val onClick: Function0<Unit>,
    private val onChange: Function1<String,Unit>,
    private val onDismiss: Function0<Unit>,
    private val chip: TypeChip,
    private val action: LanguageKeyAction,
    private val firstCount: Int,
    private val secondCount: Int
) : Function2<Composer, Int, Unit> {
    /**
     * Holds no state beyond the constructor values, so a recomposition sees new values only when a
     * new instance is built.
     */
    override fun invoke(composer: Composer, changed: Int): Unit = buildMainScreen35(uiState, items, grilleState, flow, index, onSelect, grilleInput, onClick, onChange, onDismiss, chip, action, firstCount, secondCount, composer, changed)
}
