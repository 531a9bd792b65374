package com.lansavio.ui

/** Names of the app's navigation routes that are registered outside the main graph's body. */
object Lansavio {
    object Route {
        const val CATEGORIES = "settings/categories"
        const val LICENSES = "licenses"
    }
}
