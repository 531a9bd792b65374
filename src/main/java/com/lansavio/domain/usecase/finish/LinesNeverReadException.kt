/*
 * Fixed-message IllegalStateException for when lines only the reader reads were never read.
 */
package com.lansavio.domain.usecase.finish

class LinesNeverReadException : IllegalStateException("Lines only the reader reads were never read")
