/*
 * Function object that passes each call on to the activity's starterName.
 */
package com.lansavio.ui.debug

internal class StarterNameReference(
    private val receiver: DebugToolsActivity,
) : (String) -> String by receiver::starterName
