/*
 * A function object returning current wall-clock time in epoch milliseconds.
 */
package com.lansavio.domain.usecase.todo

internal object ExtractTodosUseCaseClock : () -> Long {

    override fun invoke(): Long = System.currentTimeMillis()
}
