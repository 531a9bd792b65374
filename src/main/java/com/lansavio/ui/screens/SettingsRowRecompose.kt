/*
 * Stores the arguments of one settingsRow call and replays them unchanged whenever it is invoked
 * with a Composer and an Int.
 */
package com.lansavio.ui.screens

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

class SettingsRowRecompose(
	val title: String,
	val onClick: () -> Unit,
	val modifier: Modifier,
	val subtitle: String,
	val value: String,
	val hint: String,
	val description: String,
	val changed: Int,
	val defaults: Int,
) : Function2<Any?, Any?, Any?> {
    /**
     * Throws ClassCastException if p1 is not a Composer or p2 is not an Int; returns whatever
     * settingsRow returns.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        return settingsRow(
            title,
            onClick,
            modifier,
            subtitle,
            value,
            hint,
            description,
            changed,
            defaults,
            p1 as Composer,
            p2 as Int,
        )
    }
}
