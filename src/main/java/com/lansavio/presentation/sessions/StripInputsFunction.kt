/*
 * Pairs its two Long arguments unchanged, in the order given.
 */
package com.lansavio.presentation.sessions

private object StripInputsFunction {
    suspend operator fun invoke(first: Long, second: Long): Pair<Long, Long> = Pair(first, second)
}
