package com.lansavio.presentation.licenses

import com.lansavio.domain.model.AppLicenses
import com.lansavio.domain.model.LicenseEntry

/** Ephemeral UI state for the licenses screen. */
data class LicensesUiState(
    val licenses: List<LicenseEntry> = AppLicenses.ALL,
    // Seeded from the entries marked as expanded by default, derived from the same list.
    val expandedIds: Set<String> =
        AppLicenses.ALL.filter { it.expandedByDefault }.map { it.id }.toSet(),
)
