/*
 * Declares five constants; any UpdatePhase value holds exactly one of them.
 */
package com.lansavio.ui.screens

enum class UpdatePhase {
    Idle, Downloading, NeedPermission, Failed, PermissionMissing,
}
