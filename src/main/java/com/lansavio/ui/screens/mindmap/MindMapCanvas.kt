/*
 * Renders a mind map on a Compose canvas, either as rings of children around a centre node or, for
 * two-level scenes, as an outline of topic pills with their points listed beneath them. Text is
 * measured once per scene, size and density into a Drawing of items with unscaled base positions.
 * Each frame scales those positions by zoom times the unfold animation and adds pan. Drawing then
 * paints lines, the centre, shapes and the labels that fit, and rebuilds the shared MapHits that
 * the tap gesture reads. Separate invisible boxes sit over each node's anchor to give
 * accessibility services a focus target and a reading order.
 */
package com.lansavio.ui.screens.mindmap

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.isTraversalGroup
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.traversalIndex
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.lansavio.presentation.mindmap.BoxSize
import com.lansavio.presentation.mindmap.MapBox
import com.lansavio.presentation.mindmap.MapNode
import com.lansavio.presentation.mindmap.MapNodeKind
import com.lansavio.presentation.mindmap.MapScene
import com.lansavio.presentation.mindmap.MapTarget
import com.lansavio.presentation.mindmap.MindMapLayout
import com.lansavio.presentation.mindmap.MindMapRules
import com.lansavio.presentation.mindmap.OutlineMetrics
import com.lansavio.ui.design.Grille
import com.lansavio.ui.design.GrilleColors
import com.lansavio.ui.design.dotoNumberText
import com.lansavio.ui.design.rememberReducedMotion
import kotlin.math.roundToInt

/**
 * The pinch handler clamps scale to the range between MIN_ZOOM and MAX_ZOOM, so a 3x map pinched
 * by 1.5 stops at 4x rather than 4.5x.
 */
private const val MAX_ZOOM = 4f
private const val MIN_ZOOM = 0.5f
/**
 * Sets the size of each accessibility box and the minimum chord the ring layout receives, so
 * neighbouring ring nodes are spaced for touch.
 */
val TOUCH = 48.dp
/**
 * THEME and TOPIC dots interpolate between DOT_MIN and DOT_MAX by node weight, so weight 0.5 gives
 * 8.5dp.
 */
private val DOT_MIN = 5.dp
private val DOT_MAX = 12.dp
private val RECORDING_RADIUS = 6.dp
private val POINT_RADIUS = 3.5.dp
private val RING_STROKE = 1.5.dp
private val CENTRE_STROKE = 1.dp
/**
 * A pinned node gets a hairline ring this far outside its dot, and its occupied box grows by the
 * same amount.
 */
private val PIN_GAP = 3.dp
private val LABEL_GAP = 6.dp
/**
 * The centre label wraps to at most two lines within this width and is ellipsized beyond that.
 */
private val CENTRE_TEXT_WIDTH = 136.dp
private val CHILD_TEXT_WIDTH = 112.dp
private val PILL_PADDING_H = 14.dp
private val PILL_PADDING_V = 10.dp
/**
 * Used for both width and height of the centre when it shows a number, making it a circle.
 */
private val YOU_DIAMETER = 72.dp
/**
 * Added to half the centre's measured size on each axis to give the clearance the rings must keep
 * from the centre.
 */
private val CENTRE_CLEARANCE = 28.dp
private val LABEL_MARGIN = 60.dp
private val MIN_RING_GAP = 48.dp
private val MAX_FIRST_RING = 150.dp
private val MIN_ARC = 92.dp
/**
 * The outline starts this far below the canvas top whenever it is too tall to centre vertically.
 */
private val OUTLINE_TOP = 16.dp
private val OUTLINE_LEVEL_GAP = 40.dp
private val OUTLINE_INSET = 8.dp
private val OUTLINE_SPINE_X = 12.dp
private val OUTLINE_DOT_GAP = 10.dp
private val OUTLINE_FIRST_GAP = 14.dp
private val OUTLINE_ROW_GAP = 10.dp
private val TOPIC_PADDING_H = 10.dp
private val TOPIC_PADDING_V = 6.dp
/**
 * Length of the one-time unfold in which items spread out from the centre.
 */
private const val UNFOLD_MS = 320

/**
 * Draws the mind map with pinch zoom and pan, and lays an accessible touch
 * target over every node in reading order.
 */
@Composable
fun MindMapCanvas(
    scene: MapScene,
    centre: CanvasNode,
    children: List<CanvasNode>,
    onOpen: (MapTarget) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = Grille.colors
    val density = LocalDensity.current
    val text = rememberTextMeasurer()
    val styles = DrawingStyles(
        Grille.type.label,
        Grille.type.caption,
        Grille.type.listNumber,
    )
    val reducedMotion = rememberReducedMotion()
    // The tap gesture is keyed on Unit and the semantics lambdas outlive a recomposition, so both
    // read onOpen through this to reach the latest callback without restarting.
    val currentOpen by rememberUpdatedState(onOpen)
    // Zoom and pan are remembered per map content.
    val contentKey = remember(scene) { contentKeyOf(scene) }
    // Keyed on contentKey, so a map with a different set of node keys starts at scale 1 and no
    // pan.
    var scale by rememberSaveable(contentKey) { mutableFloatStateOf(1f) }
    var panX by rememberSaveable(contentKey) { mutableFloatStateOf(0f) }
    var panY by rememberSaveable(contentKey) { mutableFloatStateOf(0f) }
    // Pan is added in raw pixels, independent of the current scale.
    val transformState = rememberTransformableState { zoomChange, panChange, _ ->
        scale = (scale * zoomChange).coerceIn(MIN_ZOOM, MAX_ZOOM)
        panX += panChange.x
        panY += panChange.y
    }
    // The map unfolds once; later visits start already unfolded.
    var unfolded by rememberSaveable { mutableStateOf(false) }
    // Starting at 1 when already unfolded or when motion is reduced makes the effect below skip
    // the animation.
    val unfold = remember {
        Animatable(if (unfolded || reducedMotion) 1f else 0f)
    }
    LaunchedEffect(Unit) {
        if (unfold.value < 1f) unfold.animateTo(1f, tween(UNFOLD_MS, easing = FastOutSlowInEasing))
        // Reached only after animateTo returns, or at once when no animation was needed.
        unfolded = true
    }
    // Created once and mutated on every draw pass; the tap gesture uses the same instance, so taps
    // resolve against the last drawn frame.
    val hits = remember { MapHits() }
    // Clipped so a layout that overflows never draws outside the canvas.
    val framed = modifier.clipToBounds()

    // A traversal group makes the traversalIndex values on the boxes below order focus within this
    // container.
    BoxWithConstraints(
        modifier = framed.semantics { isTraversalGroup = true },
    ) {
        val width = constraints.maxWidth.toFloat()
        val height = constraints.maxHeight.toFloat()
        // Zoom, pan and unfold are not keys, so gestures and animation never re-measure text; only
        // a new scene, nodes, size, styles or density do.
        val drawing = remember(scene, centre, children, width, height, styles, density) {
            if (scene.twoLevel) {
                outlineDrawing(text, centre, children, styles, density, width, height)
            } else {
                ringDrawing(text, scene, centre, children, styles, density, width, height)
            }
        }
        val touch = with(density) { TOUCH.roundToPx() }
        // Read inside the draw and offset lambdas, so pan changes reach drawing and box placement
        // through those phases.
        fun originOf(): Offset = Offset(
            width / 2 + panX,
            height / 2 + drawing.originShift + panY,
        )
        // Scaling by unfold makes every item start at the origin and move out: base (100, 0) at
        // scale 2 and unfold 0.5 lands 100px right of the origin.
        fun anchorOf(item: Item): Offset {
            val s = scale * unfold.value
            return originOf() + item.base * s
        }

        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .transformable(state = transformState)
                .pointerInput(Unit, mapTapGesture(hits) { currentOpen(it) }),
        ) {
            // Anchors are recomputed each frame from the current scale, pan and unfold value.
            drawMap(drawing, originOf(), drawing.items.map { anchorOf(it) }, unfold.value, colors, hits)
        }

        // The centre comes first with no item; the list index becomes each box's traversalIndex,
        // so the centre is read first and the items follow in the drawing's reading order.
        val all: List<Pair<CanvasNode, Item?>> =
            remember(drawing) {
                listOf(drawing.centre.node to null) +
                    drawing.readingOrder.map { drawing.items[it].node to drawing.items[it] }
            }
        all.forEachIndexed { order, (node, item) ->
            Box(
                modifier = Modifier
                    .offset {
                        // The centre has no item and always sits at the origin.
                        val at = if (item == null) originOf() else anchorOf(item)
                        // Subtracting half the touch size centres the 48dp box on the anchor.
                        IntOffset(
                            at.x.roundToInt() - touch / 2,
                            at.y.roundToInt() - touch / 2,
                        )
                    }
                    .size(TOUCH)
                    .semantics(mergeDescendants = false) {
                        contentDescription = node.description
                        traversalIndex = order.toFloat()
                        // Only nodes with a target become buttons; onClick returns true to report
                        // the action as handled.
                        node.node.target?.let { target ->
                            role = Role.Button
                            onClick {
                                currentOpen(target)
                                true
                            }
                        }
                    },
            )
        }
    }
}

/** Lays the children out on rings around the centre. */
private fun ringDrawing(
    measurer: TextMeasurer,
    scene: MapScene,
    centre: CanvasNode,
    children: List<CanvasNode>,
    styles: DrawingStyles,
    density: Density,
    width: Float,
    height: Float,
): Drawing = with(density) {
    val centreText = measureCentre(measurer, centre, styles, density)
    // Half the centre's measured size plus the clearance, on each axis, marks the area the rings
    // must stay outside.
    val clearanceX = (centreText.width / 2 + CENTRE_CLEARANCE.toPx()).toDouble()
    val clearanceY = (centreText.height / 2 + CENTRE_CLEARANCE.toPx()).toDouble()
    val labelHeight = LABEL_MARGIN.toPx().toDouble()
    val ringGap = MIN_RING_GAP.toPx().toDouble()
    val firstRadius = MAX_FIRST_RING.toPx().toDouble()
    val minArc = MIN_ARC.toPx().toDouble()
    val minChord = TOUCH.toPx().toDouble()
    // The ring count is limited by how many rings fit in the canvas; ringsNeeded receives a
    // function giving radii for a candidate count, and the chosen count's radii are then computed
    // again for slot placement.
    val capacity = MindMapLayout.ringsThatFit(width.toDouble(), height.toDouble(), clearanceX, clearanceY, labelHeight, ringGap)
    val rings = MindMapLayout.ringsNeeded(children.size, minArc, minChord, capacity) {
        MindMapLayout.ringRadii(width.toDouble(), height.toDouble(), it, clearanceX, clearanceY, labelHeight, ringGap, firstRadius)
    }
    val radii = MindMapLayout.ringRadii(width.toDouble(), height.toDouble(), rings, clearanceX, clearanceY, labelHeight, ringGap, firstRadius)
    val slots = MindMapLayout.rings(children.size, scene.leadCount, rings, radii, minArc, minChord)
    val items = children.mapIndexed { i, node ->
        val slot = slots[i]
        // A parent of -1 makes the line run from the origin; recordings draw as rings, everything
        // else as dots; the slot angle later places the label outward from the dot.
        Item(
            node = node,
            base = Offset(slot.x(radii).toFloat(), slot.y(radii).toFloat()),
            parent = -1,
            shape = if (node.node.kind == MapNodeKind.RECORDING) Shape.RING else Shape.DOT,
            text = measureLabel(measurer, node.label, styles.child, TextAlign.Center, CHILD_TEXT_WIDTH.roundToPx()),
            angle = slot.angle,
        )
    }
    // Ring maps are not shifted vertically and have no pills, so no label box is added to the set
    // kept unconditionally.
    Drawing(centreText, items, originShift = 0f, pills = 0)
}

/** Lays the children out as an outline: topics in pills, their points beneath them. */
private fun outlineDrawing(
    measurer: TextMeasurer,
    centre: CanvasNode,
    children: List<CanvasNode>,
    styles: DrawingStyles,
    density: Density,
    width: Float,
    height: Float,
): Drawing = with(density) {
    val centreText = measureCentre(measurer, centre, styles, density)
    val metrics = OutlineMetrics(
        levelGap = OUTLINE_LEVEL_GAP.toPx(),
        inset = OUTLINE_INSET.toPx(),
        spineX = OUTLINE_SPINE_X.toPx(),
        dotGap = OUTLINE_DOT_GAP.toPx(),
        firstGap = OUTLINE_FIRST_GAP.toPx(),
        rowGap = OUTLINE_ROW_GAP.toPx(),
    )
    val topicWidth = MindMapLayout.outlineColumnWidth(width, children.size, metrics)
    // Pill text width is the column width less both horizontal paddings: a 120px column with 20px
    // padding per side leaves 80px.
    val pillText = (topicWidth - TOPIC_PADDING_H.toPx() * 2).roundToInt()
    val pointWidth = MindMapLayout.outlinePointWidth(width, children.size, metrics).roundToInt()
    val topicTexts = children.map {
        measureLabel(measurer, it.label, styles.child, TextAlign.Center, pillText)
    }
    val pointTexts = children.map { topic ->
        topic.children.map {
            measureLabel(measurer, it.label, styles.child, TextAlign.Start, pointWidth)
        }
    }
    val pillSizes = topicTexts.map {
        BoxSize(it.size.width + TOPIC_PADDING_H.toPx() * 2, it.size.height + TOPIC_PADDING_V.toPx() * 2)
    }
    val centreBox = BoxSize(centreText.width, centreText.height)
    val laid = MindMapLayout.outline(
        width = width,
        centre = centreBox,
        topics = pillSizes,
        // The cut point is what gets drawn, so what the layout reserves matches
        // what is printed.
        points = pointTexts.map { row -> row.map { BoxSize(it.size.width.toFloat(), it.size.height.toFloat()) } },
        metrics = metrics,
    )
    // All pills are added before any point, so item indices 0 until pills are topics and a point's
    // parent index i is also its pill's item index.
    val items = ArrayList<Item>()
    laid.topics.forEachIndexed { i, pill ->
        items += Item(
            node = children[i],
            base = Offset((pill.left + pill.right) / 2, (pill.top + pill.bottom) / 2),
            parent = -1,
            shape = Shape.PILL,
            text = topicTexts[i],
            angle = null,
            pill = Size(pill.right - pill.left, pill.bottom - pill.top),
        )
    }
    laid.points.forEachIndexed { i, row ->
        row.forEachIndexed { j, point ->
            items += Item(
                node = children[i].children[j],
                base = Offset(point.x, point.y),
                parent = i,
                shape = Shape.POINT,
                text = pointTexts[i][j],
                angle = null,
            )
        }
    }
    // Centred when the whole diagram fits, otherwise started just below the
    // top margin.
    val top = OUTLINE_TOP.toPx()
    // The layout measures its bottom from the centre's middle, so adding half the centre height
    // gives the full height from the top of the centre box.
    val laidBottom = centreText.height / 2 + laid.bottom
    // Tracing 800px height, 40px centre, a 380px layout bottom and a 32px top margin: 64 + 400
    // fits, so the shift is 200 + 20 - 400 = -180, putting the origin at 220 and the diagram
    // between 200 and 600.
    val originShift = if (2 * top + laidBottom <= height) {
        (height - laidBottom) / 2 + centreText.height / 2 - height / 2
    } else {
        // Places the centre box's top edge at the top margin.
        centreText.height / 2 + top - height / 2
    }
    val pills = laid.topics.size
    val reading = ArrayList<Int>(items.size)
    // Points start at index pills because pills fill the first indices; two topics with 2 and 1
    // points give the reading order 0, 2, 3, 1, 4.
    var point = pills
    laid.points.forEachIndexed { topic, points ->
        reading += topic
        repeat(points.size) { reading += point++ }
    }
    Drawing(centreText, items, originShift, pills, reading)
}

private fun measureCentre(
    measurer: TextMeasurer,
    centre: CanvasNode,
    styles: DrawingStyles,
    density: Density,
): CentreText = with(density) {
    // Clipped by cutLabel, then wrapped to two lines of centre width with an ellipsis.
    val label = measurer.measure(
        text = AnnotatedString(MindMapRules.cutLabel(centre.label)),
        style = styles.centre.copy(textAlign = TextAlign.Center),
        overflow = TextOverflow.Ellipsis,
        maxLines = 2,
        constraints = Constraints(maxWidth = CENTRE_TEXT_WIDTH.roundToPx()),
    )
    val number = centre.number?.let { dotoNumberText(it) }
        ?.let { measurer.measure(text = it, style = styles.number) }
    // With a number, the centre is a fixed circle; without one, it is a pill sized to the label
    // plus padding.
    if (number != null) {
        val diameter = YOU_DIAMETER.toPx()
        CentreText(centre, label, number, diameter, diameter)
    } else {
        CentreText(
            centre, label, null,
            label.size.width + PILL_PADDING_H.toPx() * 2,
            label.size.height + PILL_PADDING_V.toPx() * 2,
        )
    }
}

/**
 * Widths are forced to at least one pixel, since a width computed from a narrow layout can reach
 * zero or below, and a negative maxWidth is rejected by Constraints.
 */
private fun measureLabel(
    measurer: TextMeasurer,
    label: String,
    style: TextStyle,
    align: TextAlign,
    maxWidth: Int,
): TextLayoutResult = measurer.measure(
    text = AnnotatedString(MindMapRules.cutLabel(label)),
    style = style.copy(textAlign = align),
    overflow = TextOverflow.Ellipsis,
    maxLines = 2,
    constraints = Constraints(maxWidth = maxWidth.coerceAtLeast(1)),
)

private fun DrawScope.drawMap(
    drawing: Drawing,
    origin: Offset,
    anchors: List<Offset>,
    fade: Float,
    colors: GrilleColors,
    hits: MapHits,
) {
    // Lines are drawn first, so every shape, label and the centre paints over them.
    drawing.items.forEachIndexed { i, item ->
        val at = anchors[i]
        // A point's line runs vertically at the point's x, from its parent pill's bottom edge down
        // to the point.
        val from = if (item.parent < 0) origin
        else {
            val parent = drawing.items[item.parent]
            Offset(at.x, anchors[item.parent].y + (parent.pill?.height ?: 0f) / 2)
        }
        drawLine(colors.unlit, from, at, strokeWidth = Stroke.HairlineWidth, alpha = fade)
    }
    // The centre is not faded by the unfold, so it is fully visible from the first frame.
    drawCentre(drawing.centre, origin, colors)

    // Occupied boxes: the centre first, then every node shape, then every label.
    val centreBox = drawing.centre.box(origin)
    val boxes = ArrayList<MapBox>(drawing.items.size * 2 + 1)
    boxes += centreBox
    drawing.items.forEachIndexed { i, item -> boxes += nodeBox(item, anchors[i]) }
    // Label i sits at index firstLabel + i; with n items that is n + 1 + i.
    val firstLabel = boxes.size
    drawing.items.forEachIndexed { i, item -> boxes += boxOf(item, anchors[i]) }
    // Which labels can be drawn without overlapping what is already placed.
    val visible = MindMapLayout.visibleLabels(boxes, keep = firstLabel + drawing.pills)

    // Rebuilt on every draw, so hit areas follow the current zoom, pan and unfold.
    hits.clear()
    // The centre is always tappable.
    hits.add(drawing.centre.node.node.target, origin, centreBox)
    // All label backgrounds are drawn in a pass before any shape or text, so one label's
    // background cannot cover another item drawn later.
    drawing.items.forEachIndexed { i, item ->
        // A pill carries its own background, so only other labels get one.
        if (!visible[firstLabel + i]) return@forEachIndexed
        if (item.shape != Shape.PILL) {
            val box = boxes[firstLabel + i]
            drawRect(
                color = colors.void,
                topLeft = Offset(box.left, box.top),
                size = Size(box.right - box.left, box.bottom - box.top),
                alpha = fade,
            )
        }
    }
    drawing.items.forEachIndexed { i, item ->
        val at = anchors[i]
        // Recency 0 gives ash, recency 1 gives ink, with values in between mixed.
        val tint = lerp(colors.ash, colors.ink, item.node.node.recency)
        drawItem(item, at, tint, colors, fade)
        val labelled = visible[firstLabel + i]
        val box = boxes[firstLabel + i]
        if (labelled) {
            // Pill text is centred on the anchor; other labels start at the top-left of their
            // computed box.
            val left = if (item.shape == Shape.PILL)
                at.x - item.text.size.width / 2f else box.left
            val top = if (item.shape == Shape.PILL)
                at.y - item.text.size.height / 2f else box.top
            drawText(
                item.text,
                color = if (item.shape == Shape.PILL) colors.ink else tint,
                topLeft = Offset(left, top),
                alpha = fade,
            )
        }
        // Only a shown label adds its box to the hit area.
        hits.add(item.node.node.target, at, if (labelled) box else null)
    }
}

/**
 * A pill occupies its whole rectangle; any other node occupies a square enclosing its dot and,
 * when pinned, its pin ring.
 */
private fun DrawScope.nodeBox(item: Item, at: Offset): MapBox {
    item.pill?.let {
        return MapBox(at.x - it.width / 2, at.y - it.height / 2, at.x + it.width / 2, at.y + it.height / 2)
    }
    val r = dotRadius(item.node.node) + if (item.node.node.pinned) PIN_GAP.toPx() else 0f
    return MapBox(at.x - r, at.y - r, at.x + r, at.y + r)
}

/**
 * A pill's label box is the pill itself; a ring item's label is placed by its angle just outside
 * the dot; otherwise it is an outline point whose label starts to the right of the dot and is
 * centred on it vertically.
 */
private fun DrawScope.boxOf(item: Item, at: Offset): MapBox {
    val w = item.text.size.width.toFloat()
    val h = item.text.size.height.toFloat()
    item.pill?.let {
        return MapBox(at.x - it.width / 2, at.y - it.height / 2, at.x + it.width / 2, at.y + it.height / 2)
    }
    item.angle?.let { angle ->
        return MindMapLayout.labelBox(angle, at.x, at.y, dotRadius(item.node.node) + LABEL_GAP.toPx(), w, h)
    }
    val left = at.x + OUTLINE_DOT_GAP.toPx()
    val top = at.y - h / 2
    return MapBox(left, top, left + w, top + h)
}

private fun DrawScope.dotRadius(node: MapNode): Float = when (node.kind) {
    MapNodeKind.THEME, MapNodeKind.TOPIC ->
        (DOT_MIN + (DOT_MAX - DOT_MIN) * node.weight).toPx()
    MapNodeKind.RECORDING -> RECORDING_RADIUS.toPx()
    MapNodeKind.POINT -> POINT_RADIUS.toPx()
    // The YOU node draws no dot of its own.
    MapNodeKind.YOU -> 0f
}

private fun DrawScope.drawItem(item: Item, at: Offset, tint: Color, colors: GrilleColors, alpha: Float) {
    val node = item.node.node
    when (item.shape) {
        // The void fill hides the parent line behind the pill before the hairline outline is
        // drawn.
        Shape.PILL -> {
            val pill = item.pill ?: return
            val corner = CornerRadius(pill.height / 2)
            val topLeft = Offset(at.x - pill.width / 2, at.y - pill.height / 2)
            drawRoundRect(colors.void, topLeft, pill, corner, alpha = alpha)
            drawRoundRect(tint, topLeft, pill, corner, style = Stroke(Stroke.HairlineWidth), alpha = alpha)
        }
        Shape.RING -> {
            val r = dotRadius(node)
            // Filling with void first hides the line inside the ring.
            drawCircle(colors.void, r, at, alpha = alpha)
            drawCircle(tint, r, at, style = Stroke(RING_STROKE.toPx()), alpha = alpha)
        }
        Shape.DOT, Shape.POINT -> drawCircle(tint, dotRadius(node), at, alpha = alpha)
    }
    // The pin ring uses the same radius as the pin allowance in nodeBox, so the drawn ring and the
    // occupied box agree.
    if (node.pinned) {
        drawCircle(tint, dotRadius(node) + PIN_GAP.toPx(), at, style = Stroke(Stroke.HairlineWidth), alpha = alpha)
    }
}

private fun DrawScope.drawCentre(text: CentreText, origin: Offset, colors: GrilleColors) {
    if (text.number != null) {
        drawCircle(colors.void, text.width / 2, origin)
        drawCircle(colors.ink, text.width / 2, origin, style = Stroke(CENTRE_STROKE.toPx()))
        // Number and label are stacked and centred together vertically: the stack's top is half
        // their combined height above the origin.
        val gap = text.number.size.height + text.label.size.height
        var y = origin.y - gap / 2f
        drawText(text.number, color = colors.ink, topLeft = Offset(origin.x - text.number.size.width / 2f, y))
        y += text.number.size.height
        drawText(text.label, color = colors.ash, topLeft = Offset(origin.x - text.label.size.width / 2f, y))
    } else {
        // Without a number, the centre is a pill outlined in the recency tint, with ink text
        // centred on the origin.
        val tint = lerp(colors.ash, colors.ink, text.node.node.recency)
        val topLeft = Offset(origin.x - text.width / 2, origin.y - text.height / 2)
        val box = Size(text.width, text.height)
        val corner = CornerRadius(text.height / 2)
        drawRoundRect(colors.void, topLeft, box, corner)
        drawRoundRect(tint, topLeft, box, corner, style = Stroke(CENTRE_STROKE.toPx()))
        drawText(
            text.label,
            color = colors.ink,
            topLeft = Offset(origin.x - text.label.size.width / 2f, origin.y - text.label.size.height / 2f),
        )
    }
}

/** Keys the saved zoom and pan to the map's content, so they reset when it changes. */
private fun contentKeyOf(scene: MapScene): String =
    scene.centre.key + ":" + scene.children.joinToString(",") { it.key }
