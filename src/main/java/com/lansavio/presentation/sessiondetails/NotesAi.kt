/*
 * Three plain states with no data: Ready, TurnedOff and NoModel.
 */
package com.lansavio.presentation.sessiondetails

enum class NotesAi { Ready, TurnedOff, NoModel }
