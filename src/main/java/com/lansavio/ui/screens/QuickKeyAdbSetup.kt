package com.lansavio.ui.screens

/** The ADB commands for the quick-key screen's setup block. */
object QuickKeyAdbSetup {
    /**
     * The value of Intent.FLAG_ACTIVITY_NEW_TASK, in hex as the intent URI expects.
     */
    private const val NEW_TASK_FLAG = "0x10000000"

    /**
     * Three lines: set the double-tap power gesture setting, bind the key to the
     * app's intent, then read the binding back.
     */
    fun commands(applicationId: String, activityClass: String, action: String): String {
        // The single quotes around this in the second command keep its ";" and "#" as one argument
        // for the device shell.
        val intent = "intent:#Intent;action=$action;launchFlags=$NEW_TASK_FLAG;component=$applicationId/$activityClass;end"
        return listOf(
            "adb shell settings put secure double_tap_power_button_gesture 2",
            "adb shell \"settings put system my_key_tap_app '$intent'\"",
            "adb shell settings get system my_key_tap_app",
        ).joinToString("\n", postfix = "\n")
    }
}
