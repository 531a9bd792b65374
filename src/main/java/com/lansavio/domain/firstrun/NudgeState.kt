/*
 * States a prompt can hold in the ledger; offer starts only NEVER_SHOWN prompts.
 */
package com.lansavio.domain.firstrun

enum class NudgeState {
    NEVER_SHOWN,
    SHOWN,
    ACCEPTED,
    DECLINED,
    GONE
}
