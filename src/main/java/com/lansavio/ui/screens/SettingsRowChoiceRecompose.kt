/*
 * Holds every argument of one settingsRowChoice call so the call can be run again later with a new
 * Composer and Int.
 */
package com.lansavio.ui.screens

import androidx.compose.runtime.Composer

class SettingsRowChoiceRecompose(
	val title: String,
	val options: List<String>,
	val selectedIndex: Int,
	val onSelect: (Int) -> Unit,
	val onDismiss: () -> Unit,
	val optionDescriptions: List<String>,
	val description: String,
	val changed: Int,
	val defaults: Int,
) : Function2<Any?, Any?, Any?> {
    /**
     * p1 must be a Composer and p2 an Int; any other type throws ClassCastException. The stored
     * fields are passed in their declared order.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        return settingsRowChoice(
            title,
            options,
            selectedIndex,
            onSelect,
            onDismiss,
            optionDescriptions,
            description,
            changed,
            defaults,
            p1 as Composer,
            p2 as Int,
        )
    }
}
