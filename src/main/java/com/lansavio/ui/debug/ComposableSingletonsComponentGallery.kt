/*
 * Wraps six gallery section composables in stored lambdas, lambda_1 to lambda_6, each of which
 * just calls one section function.
 */
package com.lansavio.ui.debug

import androidx.compose.runtime.Composable

// Section contents of the component gallery, held as shared lambda instances.
object `ComposableSingletons$ComponentGalleryKt` {

    /**
     * Object properties are initialized once, on first access of the object, so every caller
     * reuses the same lambda instance instead of creating a new one.
     */
    internal val lambda_1: @Composable () -> Unit = {
        ComposableSingletonComponentGalleryAssets()
    }

    internal val lambda_2: @Composable () -> Unit = {
        ComposableSingletonComponentGalleryCards()
    }

    internal val lambda_3: @Composable () -> Unit = {
        ComposableSingletonComponentGalleryFeedback()
    }

    internal val lambda_4: @Composable () -> Unit = {
        ComposableSingletonComponentGalleryInteractions()
    }

    internal val lambda_5: @Composable () -> Unit = {
        ComposableSingletonComponentGalleryTextFields()
    }

    internal val lambda_6: @Composable () -> Unit = {
        ComposableSingletonComponentGalleryControls()
    }

}
