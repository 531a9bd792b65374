/*
 * A suspend invoke that does nothing and returns Unit.
 */
package com.lansavio.presentation.sessiondetails

private class TranscribeAgainRanLambda {
    suspend operator fun invoke() = Unit
}
