package com.lansavio.di

import com.lansavio.presentation.main.NotesReadyCue
import com.lansavio.service.FirstRunCues
import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

/**
 * Binds the main screen's [NotesReadyCue] interface to its [FirstRunCues] implementation.
 */
@Module
@InstallIn(SingletonComponent::class)
abstract class CuesModule {

    /**
     * This binding has no scope, so lifetime follows whatever scope FirstRunCues itself declares.
     */
    @Binds
    abstract fun bindNotesReadyCue(
        cues: FirstRunCues,
    ): NotesReadyCue
}
