package com.lansavio.presentation.mindmap

import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Where every label rests, and which of them are shown.
 *
 * Pure geometry with no Android dependencies.
 */
object MindMapLayout {
    /** The most rings the map is ever laid out on. */
    const val MAX_RINGS = 3

    private const val FULL = 2 * PI
    private const val ROUNDING = 1e-9

    /** Fraction of the minimum gap that neighbouring rings may close to when counting rings that fit. */
    private const val CLOSE_GAP = 0.75

    /** Tolerance for deciding whether a point lies on the side that puts its label above it. */
    private const val LEVEL = 1e-9

    /** Perimeter of the ellipse, exact for a circle and approximated otherwise. */
    fun ringLength(radiusX: Double, radiusY: Double): Double =
        if (radiusX == radiusY) FULL * radiusX
        else PI * ((radiusX + radiusY) * 3 - sqrt((3 * radiusX + radiusY) * (3 * radiusY + radiusX)))

    /**
     * How many labels a ring can hold: the lesser of room around the curve and chord room on
     * its shorter radius. Always at least one.
     */
    fun ringCapacity(radiusX: Double, radiusY: Double, minArc: Double, minChord: Double): Int {
        val byArc = floor(ringLength(radiusX, radiusY) / minArc).toInt()
        return max(1, min(byArc, chordCapacity(min(radiusX, radiusY), minChord)))
    }

    private fun chordCapacity(radius: Double, minChord: Double): Int {
        // A non-positive chord puts no chord limit on the ring.
        if (minChord <= 0) return Int.MAX_VALUE
        val sine = minChord / (2 * radius)
        // A chord too long to fit on the circle at all: one label per ring is the most.
        if (sine > 1.0) return 1
        // chord = 2r·sin(θ/2), so the number of seats is floor(2π/θ) = floor(π/asin(c/2r)). With r
        // 100 and chord 100, sine 0.5 gives exactly 6; ROUNDING keeps float error from flooring
        // that to 5.
        return floor(PI / asin(sine) + ROUNDING).toInt()
    }

    private fun capacityOf(radii: RingRadii, ring: Int, minArc: Double, minChord: Double) =
        ringCapacity(radii.xOf(ring), radii.of(ring), minArc, minChord)

    /**
     * How many rings these labels need, never more than [maxRings] (itself kept within
     * 1..[MAX_RINGS]). Returns the fewest rings whose combined capacity holds [count].
     */
    fun ringsNeeded(
        count: Int,
        minArc: Double,
        minChord: Double,
        maxRings: Int,
        radiiFor: (rings: Int) -> RingRadii,
    ): Int {
        val allowed = maxRings.coerceIn(1, MAX_RINGS)
        for (rings in 1 until allowed) {
            val radii = radiiFor(rings)
            // Radii depend on the ring count, so capacity is measured with radii sized for this
            // many rings.
            if ((1..rings).sumOf { capacityOf(radii, it, minArc, minChord) } >= count) {
                return rings
            }
        }
        // The largest allowed count is returned without a capacity check, because the last ring in
        // rings() takes every leftover label.
        return allowed
    }

    /**
     * Spread the labels over the rings: each inner ring is filled up to its capacity and the
     * last ring takes everything left, evenly spaced.
     *
     * On the first ring the first [leadCount] labels are centred on angle zero; every later
     * ring starts half a step in.
     */
    fun rings(
        count: Int,
        leadCount: Int,
        ringCount: Int,
        radii: RingRadii,
        minArc: Double,
        minChord: Double,
    ): List<Spot> {
        if (count <= 0) return emptyList()
        val spots = ArrayList<Spot>(count)
        var placed = 0
        var ring = 1
        while (placed < count) {
            val left = count - placed
            val seats = if (ring >= ringCount)
                left // the last ring takes everyone still unplaced
            else
                min(left, capacityOf(radii, ring, minArc, minChord))
            val step = FULL / seats
            // The first ring centres its leading labels on angle zero; later rings sit half a step in.
            val offset = if (ring == 1) {
                // A leadCount of 0 acts as 1. With 8 seats and a step of π/4, leadCount 3 gives an
                // offset of -π/4, putting the leaders at -π/4, 0 and π/4.
                val scattered = leadCount.coerceIn(1, seats)
                -(scattered - 1) * step / 2
            } else {
                step / 2
            }
            repeat(seats) { seat -> spots += Spot(ring, normalize(offset + seat * step)) }
            placed += seats
            ring++
        }
        return spots
    }

    /** The width one column has to fill, once its share of the page is spoken for. */
    fun outlineColumnWidth(width: Float, topicCount: Int, metrics: OutlineMetrics): Float =
        width / topicCount.coerceAtLeast(1) - 2 * metrics.inset

    /** The width left for a topic's points beside its spine, never negative. */
    fun outlinePointWidth(width: Float, topicCount: Int, metrics: OutlineMetrics): Float =
        (outlineColumnWidth(width, topicCount, metrics) - metrics.spineX - metrics.dotGap)
            .coerceAtLeast(0f)

    /**
     * Where every topic pill and every point sits, given how tall each point ended up once
     * it had been fitted to its column.
     *
     * Each topic gets its own column below the centre, with its points stacked down a spine;
     * the result also carries the lowest edge reached by any column.
     */
    fun outline(
        width: Float,
        centre: BoxSize,
        topics: List<BoxSize>,
        points: List<List<BoxSize>>,
        metrics: OutlineMetrics,
    ): Outline {
        // With no topics, the lowest edge is the centre pill's bottom.
        if (topics.isEmpty()) return Outline(emptyList(), emptyList(), centre.height / 2)

        val columnWidth = width / topics.size
        // The origin is the centre pill's middle, and y grows downward.
        val centreTop = -centre.height / 2
        val topicTop = centreTop + centre.height + metrics.levelGap
        var lowest = topicTop

        val topicBoxes = ArrayList<MapBox>(topics.size)
        val pointBoxes = ArrayList<List<OutlinePoint>>(topics.size)
        for (column in topics.indices) {
            val left = (-width / 2) + column * columnWidth + metrics.inset
            val topic = MapBox(left, topicTop, left + topics[column].width, topicTop + topics[column].height)
            topicBoxes += topic
            val spineX = left + metrics.spineX
            var next = topic.bottom + metrics.firstGap
            // A topic without a matching list of points gets none.
            val shown = points.getOrNull(column).orEmpty()
            pointBoxes += shown.map { size ->
                val box = MapBox(spineX + metrics.dotGap, next, spineX + metrics.dotGap + size.width, next + size.height)
                next = box.bottom + metrics.rowGap
                OutlinePoint(spineX, (box.top + box.bottom) / 2, box)
            }
            // pointBoxes.last() is this column's list. With no points, the column ends at the
            // topic's bottom.
            lowest = max(lowest, pointBoxes.last().lastOrNull()?.label?.bottom ?: topic.bottom)
        }
        return Outline(topicBoxes, pointBoxes, lowest)
    }

    /**
     * How many rings CAN be drawn without one crowding the next. Kept apart from [ringsNeeded]
     * on purpose: this is a measurement of the screen, that is a measurement of the crowd.
     * Portrait screens and a non-positive gap always allow [MAX_RINGS].
     */
    fun ringsThatFit(
        widthPx: Double,
        heightPx: Double,
        clearanceXPx: Double,
        clearanceYPx: Double,
        labelMarginPx: Double,
        minGapPx: Double,
    ): Int {
        if (widthPx <= heightPx || minGapPx <= 0) return MAX_RINGS
        // Rings may come a little closer than the full gap when counting how many fit.
        val ringGap = CLOSE_GAP * minGapPx

        fun fit(available: Double, clearance: Double): Int {
            if (available <= clearance) return 1
            // The cap applies before the 1 is added, so fit can return MAX_RINGS + 1; the final
            // coerceIn brings it back. With available 300, clearance 100 and ringGap 30:
            // floor(6.67) = 6, capped to 3, giving 4, clamped to 3.
            return 1 + floor((available - clearance) / ringGap + ROUNDING).toInt().coerceAtMost(MAX_RINGS)
        }
        return min(
            fit(heightPx / 2 - labelMarginPx, clearanceYPx),
            fit(widthPx / 2 - labelMarginPx, clearanceXPx),
        ).coerceIn(1, MAX_RINGS)
    }

    /** The first ring's radius and the gap between rings, along one axis. */
    private data class Axis(val first: Double, val gap: Double)

    /**
     * One axis: a single ring takes the available room, capped at [maxFirstPx] and never
     * below the clearance. Several rings put the first at an even share of the room (at least
     * the clearance) and spread the rest evenly; outside the room the gap never drops below
     * [minGapPx].
     */
    private fun axis(available: Double, rings: Int, clearancePx: Double, minGapPx: Double, maxFirstPx: Double, withinRoom: Boolean): Axis {
        if (rings <= 1) {
            // coerceAtLeast runs last, so clearance wins when it exceeds maxFirstPx.
            return Axis(available.coerceAtMost(maxFirstPx).coerceAtLeast(clearancePx), minGapPx)
        }
        /**
         * With available 300, 3 rings and clearance 50: first is 100 and the gap is 100. If
         * clearance takes all the room, even goes negative and is floored below.
         */
        val first = max(clearancePx, available / rings)
        val even = (available - first) / (rings - 1)
        return Axis(first, if (withinRoom) max(0.0, even) else max(minGapPx, even))
    }

    fun ringRadii(
        widthPx: Double,
        heightPx: Double,
        rings: Int,
        clearanceXPx: Double,
        clearanceYPx: Double,
        labelMarginPx: Double,
        minGapPx: Double,
        maxFirstPx: Double,
    ): RingRadii {
        if (widthPx <= heightPx) {
            // On a portrait or square screen the rings are circles, held clear of the larger
            // clearance on both axes.
            val circle = axis(widthPx / 2 - labelMarginPx, rings, max(clearanceXPx, clearanceYPx), minGapPx, maxFirstPx, withinRoom = false)
            return RingRadii(circle.first, circle.gap)
        }
        // Wider than tall: each axis is sized on its own, giving elliptical rings.
        val vertical = axis(heightPx / 2 - labelMarginPx, rings, clearanceYPx, minGapPx, maxFirstPx, withinRoom = true)
        // The cap grows with the aspect ratio: 1600×900 with maxFirstPx 300 allows 533.3 across.
        val horizontal = axis(widthPx / 2 - labelMarginPx, rings, clearanceXPx, minGapPx, maxFirstPx * widthPx / heightPx, withinRoom = true)
        return RingRadii(vertical.first, vertical.gap, horizontal.first, horizontal.gap)
    }

    /**
     * A label's box, centred horizontally on the point and placed [gap] above it when the
     * angle's cosine is positive, otherwise [gap] below it.
     */
    fun labelBox(angle: Double, x: Float, y: Float, gap: Float, width: Float, height: Float): MapBox {
        // The tolerance sends labels at quarter turns below the point, where cos comes out near
        // 6e-17 rather than 0.
        val above = cos(angle) > LEVEL
        val left = x - width / 2
        val top = if (above) y - gap - height else y + gap
        return MapBox(left, top, left + width, top + height)
    }

    /**
     * Decide which labels are shown, in the order given: the first [keep] are always shown,
     * and every later label only while it overlaps none of those already shown.
     */
    fun visibleLabels(boxes: List<MapBox>, keep: Int = 0): BooleanArray {
        val shown = BooleanArray(boxes.size)
        val claimed = ArrayList<MapBox>(boxes.size)
        boxes.forEachIndexed { i, box ->
            if (i < keep) {
                shown[i] = true
                claimed += box
            } else if (claimed.none { it.overlaps(box) }) {
                shown[i] = true
                claimed += box
            }
        }
        return shown
    }

    private fun normalize(angle: Double): Double {
        // Kotlin's % keeps the dividend's sign, so the negative first-ring offsets come out
        // negative here and need FULL added.
        val turned = angle % FULL
        return if (turned < 0) turned + FULL else turned
    }
}
