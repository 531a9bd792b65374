package com.lansavio

import android.app.Application
import com.lansavio.data.config.ModelSource
import com.lansavio.diagnostics.FieldLog
import com.lansavio.domain.firstrun.FirstRunCoordinator
import com.lansavio.feature.stt.datasource.SpeechSessionOptions
import com.lansavio.ui.export.AhoxusExport
import dagger.hilt.android.HiltAndroidApp
import javax.inject.Inject

/**
 * Application root for the APK. Installs the field log, then the speech
 * session options, and starts [AhoxusExport].
 */
@HiltAndroidApp(Application::class)
class LansavioApplication : Hilt_LansavioApplication() {
    @Inject lateinit var ahoxusExport: AhoxusExport
    @Inject lateinit var speechSessionOptions: SpeechSessionOptions
    @Inject lateinit var firstRunCoordinator: FirstRunCoordinator

    override fun onCreate() {
        // Installed before super.onCreate(), so ahead of Hilt injection.
        FieldLog.install(this)
        // A saved test server moves the model downloads before anything asks for a model.
        ModelSource.install(this)
        // Hilt injects the @Inject fields during super.onCreate(), so none of them may be used
        // above this line.
        super.onCreate()
        speechSessionOptions.install()
        // Picks up the first-run downloads where the last run left them.
        firstRunCoordinator.start()
        ahoxusExport.start()
    }
}
