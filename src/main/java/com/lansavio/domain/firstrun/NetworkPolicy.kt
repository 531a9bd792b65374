package com.lansavio.domain.firstrun

import com.lansavio.domain.model.DownloadFailure

/**
 * The pure arithmetic behind every metered and no-network decision.
 *
 * ```
 * GO ─────────────────────────────────────────► bytes flow
 *   ▲
 *   │ metered AND mobile data not allowed ─► WAIT_FOR_WIFI
 *   │ no link at all ──────────────────────► WAIT_FOR_NETWORK
 * ```
 */
object NetworkPolicy {

    /**
     * Whether a download is allowed to move bytes right now and, if not, why.
     */
    fun verdict(network: NetworkFacts, mobileDataAllowed: Boolean): NetworkVerdict = when {
        // Checked first so a dropped link reads as no network even when the last facts were
        // metered.
        !network.connected -> NetworkVerdict.WAIT_FOR_NETWORK
        network.metered && !mobileDataAllowed -> NetworkVerdict.WAIT_FOR_WIFI
        else -> NetworkVerdict.GO
    }

    /**
     * Whether [part] may use mobile data: either it was allowed for that part
     * alone, or the part comes before the first recording and the download was
     * tapped while on mobile data.
     */
    fun mayUseMobileData(
        part: FirstRunPart,
        downloadTappedOnMobile: Boolean,
        useMobileDataTapped: Set<FirstRunPart>,
    ): Boolean =
        part in useMobileDataTapped || (part.beforeFirstRecording && downloadTappedOnMobile)

    /**
     * Turns a repeated connect failure on a validated network into [DownloadFailure.BLOCKED].
     */
    fun failure(
        failure: DownloadFailure,
        network: NetworkFacts,
        connectFailures: Int,
    ): DownloadFailure =
        if (
            failure == DownloadFailure.NO_CONNECTION &&
            network.validated &&
            connectFailures >= BLOCKED_AFTER
        ) {
            // Example: the second consecutive NO_CONNECTION on a validated link becomes BLOCKED;
            // the first stays NO_CONNECTION.
            DownloadFailure.BLOCKED
        } else {
            failure
        }

    /**
     * How long to wait before retrying. Ramps up and then stays at the last step.
     */
    fun retryDelayMs(attempt: Int): Long =
        RETRY_DELAYS_MS[(attempt - 1).coerceIn(0, RETRY_DELAYS_MS.lastIndex)]

    /**
     * How long to wait after a server-side failure before retrying.
     */
    const val SERVER_RETRY_MS: Long = 3 * 60_000L

    /** Consecutive connect failures on a validated link before a failure counts as blocked. */
    const val BLOCKED_AFTER = 2

    /**
     * Attempt 1 waits 5 s, 3 waits 30 s, 4 and above wait 60 s; zero or negative attempts clamp to
     * 5 s.
     */
    private val RETRY_DELAYS_MS = longArrayOf(5_000L, 10_000L, 30_000L, 60_000L)
}
