/*
 * Keeps the arguments of a settingsRowSwitch call, including enabled and alpha, so invoking it
 * reruns that call unchanged.
 */
package com.lansavio.ui.screens

import androidx.compose.runtime.Composer

class SettingsRowSwitchRecompose(
	val title: String,
	val subtitle: String,
	val checked: Boolean,
	val onCheckedChange: (Boolean) -> Unit,
	val enabled: Boolean,
	val description: String,
	val alpha: Float,
	val changed: Int,
	val defaults: Int,
) : Function2<Any?, Any?, Any?> {
    /**
     * The casts throw ClassCastException unless p1 is a Composer and p2 an Int; the result of
     * settingsRowSwitch is returned as is.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        return settingsRowSwitch(
            title,
            subtitle,
            checked,
            onCheckedChange,
            enabled,
            description,
            alpha,
            changed,
            defaults,
            p1 as Composer,
            p2 as Int,
        )
    }
}
