/*
 * A fixed set of six recorder actions, in declaration order from TryAgain to Leave.
 */
package com.lansavio.ui.screens

enum class RecorderAction { TryAgain, OpenSettings, TurnOnAi, OpenAppSettings, AllowMicrophone, Leave }
