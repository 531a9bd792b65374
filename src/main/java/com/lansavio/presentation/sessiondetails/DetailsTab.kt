/*
 * Fixed integer indexes for two tabs: transcript at 0, notes at 1.
 */
package com.lansavio.presentation.sessiondetails

object DetailsTab {
    const val TRANSCRIPT = 0
    const val NOTES = 1
}
