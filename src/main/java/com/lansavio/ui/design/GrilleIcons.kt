/*
 * Supplies the app's icons as ImageVector values from one object. Most entries are getters that
 * forward each read to a Material outlined or auto-mirrored icon, so nothing is stored here for
 * them. Pause, mind map and problem are drawn by hand in a 24 by 24 viewport. Each is built once,
 * on its first read, through a lazy delegate, and later reads return that same instance.
 */
package com.lansavio.ui.design

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.outlined.List
import androidx.compose.material.icons.materialPath
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Share
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

/**
 * Iconografia da interface. Os ícones de navegação e ação apontam para as imagens-vetor
 * outlined do Material; Pause, MindMap e Problem são desenhados aqui e criados sob demanda.
 */
object GrilleIcons {

    /**
     * Auto-mirrored variants flip in right-to-left layouts, so back and forward point the correct
     * way in either direction.
     */
    val back: ImageVector get() = Icons.AutoMirrored.Outlined.ArrowBack
    val search: ImageVector get() = Icons.Outlined.Search
    val settings: ImageVector get() = Icons.Outlined.Settings
    val close: ImageVector get() = Icons.Outlined.Close
    val more: ImageVector get() = Icons.Outlined.MoreVert
    val edit: ImageVector get() = Icons.Outlined.Edit
    val delete: ImageVector get() = Icons.Outlined.Delete
    val share: ImageVector get() = Icons.Outlined.Share
    val expand: ImageVector get() = Icons.Outlined.KeyboardArrowDown
    val check: ImageVector get() = Icons.Outlined.Check
    val play: ImageVector get() = Icons.Outlined.PlayArrow
    val forward: ImageVector get() = Icons.AutoMirrored.Outlined.KeyboardArrowRight

    /** Duas barras verticais preenchidas. */
    val pause: ImageVector by lazy {
        // The arguments give a 24 dp default size over a 24 by 24 unit viewport, so at the default
        // size each path coordinate below equals one dp.
        ImageVector.Builder("Grille.Pause", 24.dp, 24.dp, 24f, 24f).apply {
            materialPath {
                // Each bar is a 4 by 14 rectangle running from y 5 to 19. The first spans x 6 to
                // 10 and the second x 14 to 18, which leaves a 4 unit gap.
                moveTo(6f, 5f); horizontalLineToRelative(4f); verticalLineToRelative(14f)
                horizontalLineToRelative(-4f); close()
                moveTo(14f, 5f); horizontalLineToRelative(4f); verticalLineToRelative(14f)
                horizontalLineToRelative(-4f); close()
            }
        }.build()
    }

    val list: ImageVector get() = Icons.AutoMirrored.Outlined.List

    val mindMap: ImageVector by lazy {
        ImageVector.Builder("Grille.MindMap", 24.dp, 24.dp, 24f, 24f).apply {
            // This path has a stroke and no fill, so the central node is drawn as a ring.
            path(stroke = SolidColor(Color.Black), strokeLineWidth = 1.6f) {
                // A. Contorno do nó central.
                moveTo(9f, 13.9f)
                // Both arcs have a radius of half the 6 unit chord, so each is a half circle.
                // Together they form a full circle centred at 12, 13.9 with radius 3.
                arcToRelative(3f, 3f, 0f, true, true, 6f, 0f)
                arcToRelative(3f, 3f, 0f, true, true, -6f, 0f)
                close()
            }
            path(stroke = SolidColor(Color.Black), strokeLineWidth = 1.6f, strokeLineCap = StrokeCap.Round) {
                // B. Ramos do nó central até os três nós-filhos.
                moveTo(12f, 10.1f); lineTo(12f, 7.3f)
                moveTo(15.3f, 15.8f); lineTo(17.7f, 17.2f)
                moveTo(8.7f, 15.8f); lineTo(6.3f, 17.2f)
            }
            path(fill = SolidColor(Color.Black)) {
                // C. Nós-filhos preenchidos nas pontas dos ramos.
                moveTo(10f, 5.1f); arcToRelative(2f, 2f, 0f, true, true, 4f, 0f)
                arcToRelative(2f, 2f, 0f, true, true, -4f, 0f); close()
                moveTo(17.8f, 18.5f); arcToRelative(2f, 2f, 0f, true, true, 4f, 0f)
                arcToRelative(2f, 2f, 0f, true, true, -4f, 0f); close()
                moveTo(2.2f, 18.5f); arcToRelative(2f, 2f, 0f, true, true, 4f, 0f)
                arcToRelative(2f, 2f, 0f, true, true, -4f, 0f); close()
            }
        }.build()
    }

    /** Triângulo de alerta contornado com ponto de exclamação. */
    val problem: ImageVector by lazy {
        ImageVector.Builder("Grille.Problem", 24.dp, 24.dp, 24f, 24f).apply {
            materialPath {
                // A. Contorno do triângulo: interno e externo.
                moveTo(12f, 5.99f)
                lineTo(19.53f, 19f)
                horizontalLineTo(4.47f)
                close()
                moveTo(12f, 2f)
                lineTo(1f, 21f)
                horizontalLineToRelative(22f)
                close()
                // B. Ponto e traço do sinal de exclamação.
                moveToRelative(1f, 14f)
                horizontalLineToRelative(-2f)
                verticalLineToRelative(2f)
                horizontalLineToRelative(2f)
                close()
                // The move starts again from 13, 16 and goes to 13, 10. The stroke then fills x 11
                // to 13, y 10 to 14, inside the hole.
                moveToRelative(0f, -6f)
                horizontalLineToRelative(-2f)
                verticalLineToRelative(4f)
                horizontalLineToRelative(2f)
                close()
            }
        }.build()
    }
}
