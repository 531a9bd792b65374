package com.lansavio.data.monitor

// Sleeps the caller's thread for [ns] nanoseconds; does nothing for a non-positive value.
fun sleepNanos(ns: Long) {
    // Splits the value for Thread.sleep, e.g. 1_500_000 ns sleeps 1 ms plus 500_000 ns.
    if (ns > 0) Thread.sleep(ns / 1_000_000, (ns % 1_000_000).toInt())
}
