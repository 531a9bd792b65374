package com.lansavio.presentation.di

import com.lansavio.presentation.sessions.AndroidHomePhone
import com.lansavio.presentation.sessions.HomePhone
import com.lansavio.presentation.sessions.NudgeLedgerStore
import com.lansavio.presentation.sessions.PrefsNudgeLedgerStore

import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

/**
 * Bindings for the Home status strip ([com.lansavio.presentation.sessions]): the phone
 * seam and the nudge ledger store.
 */
@Module
@InstallIn(SingletonComponent::class)
abstract class HomeStripModule {

    /**
     * Anything asking for HomePhone gets AndroidHomePhone.
     */
    @Binds
    abstract fun homePhone(phone: AndroidHomePhone): HomePhone

    /**
     * NudgeLedgerStore resolves to PrefsNudgeLedgerStore.
     */
    @Binds
    abstract fun nudgeLedger(store: PrefsNudgeLedgerStore): NudgeLedgerStore
}
