/*
 * Packs a fixed set of captured values into a function object that takes a Composer and an Int, so
 * the sheet content can be run later with only those two arguments. On invoke, every captured
 * field and both arguments are passed, in declaration order, to sessionDetailsSheetsContent. The
 * object holds no other state and does nothing else.
 */
package com.lansavio.ui.screens

import com.lansavio.presentation.sessiondetails.AiOffer

/**
 * The fields must keep the exact order of sessionDetailsSheetsContent's parameters. Fifteen
 * non-null Booleans, thirteen () -> Unit actions and four Ints share types, so swapping two of
 * them still compiles but sends the values to the wrong slots.
 */
private class SessionDetailsSheetsLambda12(
    private val flag0: Boolean,
    private val flag1: Boolean,
    private val flag2: Boolean,
    private val flag3: Boolean,
    private val flag4: Boolean,
    private val flag5: Boolean,
    private val flag6: Boolean,
    private val flag7: Boolean,
    private val flag8: Boolean,
    private val flag9: Boolean,
    private val flag10: Boolean,
    private val flag11: Boolean,
    private val nullableFlag: Boolean?,
    private val flag13: Boolean,
    private val flag14: Boolean,
    private val offer: AiOffer,
    private val flag16: Boolean,
    private val text: String,
    private val action0: () -> Unit,
    private val action1: () -> Unit,
    private val action2: () -> Unit,
    private val action3: () -> Unit,
    private val action4: () -> Unit,
    private val select: (String) -> Unit,
    private val action5: () -> Unit,
    private val action6: () -> Unit,
    private val action7: () -> Unit,
    private val action8: () -> Unit,
    private val action9: () -> Unit,
    private val action10: () -> Unit,
    private val action11: () -> Unit,
    private val action12: () -> Unit,
    private val number0: Int,
    private val number1: Int,
    private val number2: Int,
    private val number3: Int,
) : Function2<androidx.compose.runtime.Composer?, Int, Unit> {
    override operator fun invoke(p1: androidx.compose.runtime.Composer?, p2: Int) = sessionDetailsSheetsContent(flag0, flag1, flag2, flag3, flag4, flag5, flag6, flag7, flag8, flag9, flag10, flag11, nullableFlag, flag13, flag14, offer, flag16, text, action0, action1, action2, action3, action4, select, action5, action6, action7, action8, action9, action10, action11, action12, number0, number1, number2, number3, p1, p2)
}
