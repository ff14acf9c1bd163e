/*
 * Turns a stream of RhythmDetector.Metrics samples into a stepped speed level from 0 to 9 through
 * onSample, which must be called once per sample in time order. Each call maps the sample's
 * frequency to a continuous pseudo-level, keeps a short history of accepted samples, and passes
 * the candidate through label-specific gates. It also passes it through a start gate
 * (passesBoostGate) while the smoothed level is zero and a keep gate (allowsRelease) while it is
 * raised. The surviving target is eased into smoothedLevel by smoothTowards and then stepped into
 * currentLevel by quantizeLevel. When no target survives, short carry, decay and forced-zero rules
 * decide how fast the level drops; reset returns every field to its starting value.
 */
package app.aura.video

import java.util.ArrayDeque
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * PacingController turns per-segment labels/confidence into a stable speed level (0..9).
 */
class PacingController {
    /** Summary statistics for the recent sliding window of segment metrics. */
    data class SegStats(
        val cv: Double,
        val span: Double,
        val switches: Int,
        val medConf: Double,
        val meanF: Double,
        val domRatio: Double,
    )

    // Speed reached at each pseudo-level from 1 to 9.
    private val levelTable = doubleArrayOf(1.0, 1.2, 1.8, 2.33, 2.57, 3.17, 3.6, 4.03, 4.47)

    /**
     * Blend weights onSample applies before smoothTowards: the higher fall weight makes drops
     * follow the target faster than rises.
     */
    private val riseRate = 0.30
    private val fallRate = 0.80
    /**
     * Base confidence floor for a direct target; onSample lowers it for slow frequencies.
     */
    private val confidenceFloor = 0.28
    private val minSpan = 0.0015
    /**
     * Idle tick counts: from idleLimit on the drop toward zero is fast, and from idleHardLimit on
     * it may snap straight to zero.
     */
    private val idleLimit = 5
    private val idleHardLimit = 8
    private val minCoverage = 0.22
    private val minMeanF = 0.42
    /**
     * Consecutive sustained-only samples needed before the hold path yields a non-zero target.
     */
    private val holdLimit = 2
    private val boostFactor = 0.88
    private val minSamples = 2
    private val historyLength = 6
    /**
     * Ceilings for the start gate in passesBoostGate.
     */
    private val cvCeiling = 0.42
    private val spanCeiling = 1.0
    private val switchCeiling = 2

    /**
     * Limits for allowsRelease; meetsLabelGate widens each one.
     */
    private val cvLimit = 0.55
    private val spanLimit = 1.25
    private val switchLimit = 3

    private val thrustVerticalMin = 2
    private val verticalDropBase = 0.60
    private val verticalDomLimit = 0.90
    private val grindMinRun = 2
    private val grindMinCoverage = 0.70
    private val mixedMinRun = 2
    private val mixedMinCoverage = 0.72
    private val lateralMinRun = 1
    private val lateralMinCoverage = 0.55
    private val lateralBoost = 0.90
    private val lateralDomLimit = 0.92
    private val grindRunLength = 1
    private val grindMinConf = 0.58
    private val grindBoost = 0.86
    private val grindDom = 0.90

    /**
     * boostTicks is refilled to this on each qualifying thrust_horizontal sample; restoreTicks to
     * restoreTicksMax on each genuine target.
     */
    private val boostTicksMax = 5
    private val restoreTicksMax = 2
    private val carryFactor = 0.88

    /**
     * Number of zero-target ticks during which the level eases down instead of falling toward
     * zero.
     */
    private val decayTicksMax = 6
    private val decayFactor = 0.97
    private val minDecayLevel = 1.0
    private val stallLimit = 2
    /**
     * Largest change smoothTowards allows per call, before the fast-rise and fast-fall
     * multipliers.
     */
    private val riseMax = 1.35
    private val fallMax = 0.8
    private val holdRiseBase = 0.62
    private val holdFallBase = 0.42

    /**
     * Continuous level in [0, 9]; currentLevel is the integer returned to callers and moves at
     * most one step per call.
     */
    private var smoothedLevel: Double = 0.0
    private var currentLevel: Int = 0
    private var idleTicks: Int = 0
    /**
     * Counts consecutive samples that reach only the sustained path, not the direct one.
     */
    private var holdTicks: Int = 0
    private var sampleCount: Int = 0
    /**
     * Length of the trailing run of equal labels, or of labels that are all lateral, among
     * accepted samples.
     */
    private var runLength: Int = 0
    private var lastLabel: String = "idle"
    /**
     * Parallel windows of accepted samples, each capped at historyLength, so at most six entries.
     */
    private val freqHistory = ArrayDeque<Double>()
    private val coverageHistory = ArrayDeque<Double>()
    private val labelHistory = ArrayDeque<String>()
    /**
     * Ticks left during which meetsLabelGate treats a recent thrust_horizontal as enough energy.
     */
    private var boostTicks: Int = 0
    /**
     * Last genuine target and the ticks left in which a lateral sample may carry it on after the
     * target drops to zero.
     */
    private var savedLevel: Double = 0.0
    private var restoreTicks: Int = 0
    private var decayTicks: Int = 0
    /**
     * Label of the last sample that produced a positive final target; used to detect class changes
     * while idle.
     */
    private var previousLabel: String = "idle"
    private var stallTicks: Int = 0

    /**
     * Must clear every field, because each gate reads the counters and histories left by earlier
     * calls.
     */
    fun reset() {
        smoothedLevel = 0.0
        currentLevel = 0
        idleTicks = 0
        holdTicks = 0
        sampleCount = 0
        runLength = 0
        lastLabel = "idle"
        freqHistory.clear()
        coverageHistory.clear()
        labelHistory.clear()
        boostTicks = 0
        savedLevel = 0.0
        restoreTicks = 0
        decayTicks = 0
        previousLabel = "idle"
        stallTicks = 0
    }

    /**
     * Piecewise-linear lookup in levelTable: for example 2.0 lies between 1.8 (level 3) and 2.33
     * (level 4), giving 3 + 0.2/0.53 ≈ 3.38.
     */
    private fun mapSpeedToLevel(speed: Double): Double {
        // Interpolate from thrust speed to continuous pseudo-level in [0, 9].
        if (speed <= 0.0) {
            return 0.0
        }
        // Speeds below the first entry scale linearly from 0 to 1, so 0.5 maps to 0.5.
        if (speed <= levelTable[0]) {
            return speed / levelTable[0]
        }
        if (speed >= levelTable.last()) {
            return 9.0
        }

        var idx = 0
        while (idx < levelTable.size - 1) {
            val lo = levelTable[idx]
            val hi = levelTable[idx + 1]
            if (speed <= hi) {
                val t = (speed - lo) / (hi - lo)
                return (idx + 1).toDouble() + t
            }
            idx++
        }
        return 9.0
    }

    /**
     * Lerps toward the target, clamped so it never overshoots the target nor moves more than the
     * per-call cap. For example, current 2 and target 5 with fastRise give lerp 0.72 and candidate
     * 4.16, capped at 2 + 1.35 × 1.1 = 3.485. Current 5 and target 0 with fastFall give lerp 0.54
     * and candidate 2.3, capped at 5 − 0.8 × 1.5 = 3.8.
     */
    private fun smoothTowards(target: Double, fastRise: Boolean = false, fastFall: Boolean = false) {
        val target = target.coerceIn(0.0, 9.0)
        val current = smoothedLevel.coerceIn(0.0, 9.0)

        val next = if (target >= current) {
            val lerp = min(0.92, holdRiseBase + if (fastRise) 0.1 else 0.0)
            val candidate = current * (1 - lerp) + target * lerp
            min(target, max(current, min(candidate, current + riseMax * if (fastRise) 1.1 else 1.0)))
        } else {
            val lerp = min(0.92, holdFallBase + if (fastFall) 0.12 else 0.0)
            val candidate = current * (1 - lerp) + target * lerp
            max(target, min(current, max(candidate, current - fallMax * if (fastFall) 1.5 else 1.0)))
        }
        smoothedLevel = next
        // Snaps tiny remainders to zero so the start gate in onSample is consulted again.
        if (smoothedLevel < 0.05) {
            smoothedLevel = 0.0
        }
    }

    /**
     * An empty window yields sentinel values that fail every ceiling and limit comparison made on
     * them.
     */
    private fun computeStats(): SegStats {
        if (freqHistory.isEmpty()) {
            return SegStats(99.0, 99.0, 99, 0.0, 0.0, 0.0)
        }
        // The three histories are always pushed, polled and cleared together, so covs has as many
        // entries as freqs.
        val freqs = freqHistory.toDoubleArray()
        val covs = coverageHistory.toDoubleArray()
        val labels = labelHistory.toList()

        val meanF = freqs.average()
        // Coefficient of variation: frequencies 1.0 and 2.0 give mean 1.5, standard deviation 0.5
        // and cv ≈ 0.33.
        val cv = if (meanF > 1e-6) {
            val variance = freqs.map { (it - meanF) * (it - meanF) }.average()
            sqrt(variance) / (meanF + 1e-6)
        } else {
            99.0
        }
        // Span is the max-min frequency spread; one sample gives 0.
        val span = if (freqs.size <= 1) 0.0 else freqs.max() - freqs.min()
        var switches = 0
        for (i in 1 until labels.size) {
            if (labels[i] != labels[i - 1]) {
                switches += 1
            }
        }
        // Takes the upper median for even sizes; with four entries it reads sorted index 2.
        val medConf = covs.sorted()[covs.size / 2]
        val counts = if (labels.isEmpty()) {
            0
        } else {
            // Count of the most frequent label, so labels a, a, b give a domRatio of 2/3.
            labels.distinct().maxOf { label -> labels.count { it == label } }
        }
        val domRatio = if (labels.isEmpty()) {
            0.0
        } else {
            counts.toDouble() / labels.size.toDouble()
        }

        return SegStats(cv, span, switches, medConf, meanF, domRatio)
    }

    private fun isLateral(label: String?): Boolean = label == "thrust_horizontal" || label == "mixed" || label == "grinding"

    /**
     * Shares of lateral, vertical and horizontal labels over the last window entries. The lateral
     * share includes thrust_horizontal, so it is never below the horizontal share.
     */
    private fun labelFractions(window: Int): Triple<Double, Double, Double> {
        val subset = if (window > 0 && labelHistory.size > window) {
            labelHistory.toList().takeLast(window)
        } else {
            labelHistory.toList()
        }
        if (subset.isEmpty()) {
            return Triple(0.0, 0.0, 0.0)
        }
        val total = subset.size.toDouble()
        val lat = subset.count { isLateral(it) } / total
        val vert = subset.count { it == "thrust_vertical" } / total
        val horiz = subset.count { it == "thrust_horizontal" } / total
        return Triple(lat, vert, horiz)
    }

    /**
     * Counts changes between coarse classes only, so thrust_horizontal followed by mixed is not a
     * switch, while computeStats counts every raw label change.
     */
    private fun countLabelSwitches(window: Int): Int {
        val subset = if (window > 0 && labelHistory.size > window) {
            labelHistory.toList().takeLast(window)
        } else {
            labelHistory.toList()
        }
        val classed = subset.map { classifyLabel(it) }
        var sw = 0
        for (i in 1 until classed.size) {
            if (classed[i] != classed[i - 1]) {
                sw += 1
            }
        }
        return sw
    }

    private fun classifyLabel(label: String): String {
        return when {
            label == "thrust_vertical" -> "vertical"
            isLateral(label) -> "lateral"
            else -> "idle"
        }
    }

    // Recomputes the run of equal (or all-lateral) labels at the end of the history.
    private fun updateRun() {
        // sampleCount is set back to the window size here, after the last entry has been removed
        // in onSample.
        sampleCount = freqHistory.size
        val labels = labelHistory.toList()
        if (labels.isEmpty()) {
            runLength = 0
            lastLabel = "idle"
            return
        }
        val last = labels.last()
        var run = 1
        for (idx in labels.size - 2 downTo 0) {
            val label = labels[idx]
            // Any two lateral labels count as one run, matching the run update in onSample.
            if (label != last && !(isLateral(label) && isLateral(last))) {
                break
            }
            run += 1
        }
        runLength = run
        lastLabel = last
    }

    /**
     * Extra chance for grinding and mixed samples that fail their own run or confidence test. It
     * first checks the current sample and then window statistics with limits looser than
     * allowsRelease: median confidence ≥ minCoverage − 0.08, switches ≤ 4, cv ≤ 0.73 and span ≤
     * 1.80.
     */
    private fun meetsLabelGate(
        seg: RhythmDetector.Metrics,
        minRun: Int,
        minCoverage: Double,
        maxDom: Double,
        strict: Boolean,
    ): Boolean {
        if (runLength < minRun || seg.confidence < minCoverage || seg.monotonicity > maxDom) {
            return false
        }
        val stats = computeStats()
        val (lateral, vertical, horizontal) = labelFractions(4)
        if (
            stats.medConf < (minCoverage - 0.08) ||
            stats.switches > switchLimit + 1 ||
            stats.cv > (cvLimit + 0.18) ||
            stats.span > (spanLimit + 0.55)
        ) {
            return false
        }
        // Energy counts as present with a horizontal share of at least 0.12 in the last four
        // labels, an active boost window, or a high enough axis motion ratio.
        val energyOk = horizontal >= 0.12 || boostTicks > 0 || seg.axisMotionRatio >= if (strict) 0.95 else 0.55
        if (strict) {
            return energyOk && lateral >= 0.62 && vertical <= 0.70
        }
        // Non-strict mode rejects samples with low axis motion plus high monotonicity, or with a
        // weak lateral share plus moderate axis motion.
        val noisy = (seg.axisMotionRatio < 0.35 && seg.monotonicity > 0.70) || (lateral < 0.45 && seg.axisMotionRatio < 0.70)
        return !noisy && vertical <= 0.82
    }

    /**
     * Start gate, consulted only while smoothedLevel is zero. It accepts stable windows, or
     * high-confidence ones through the fallback, and lets lateral samples through with wider
     * limits.
     */
    private fun passesBoostGate(seg: RhythmDetector.Metrics): Boolean {
        // Needs at least minSamples (2) consecutive samples with a positive target.
        if (sampleCount < minSamples) {
            return false
        }
        val stats = computeStats()
        val primary = stats.cv <= cvCeiling && stats.span <= spanCeiling && stats.switches <= switchCeiling
        val fallback = stats.medConf >= 0.88 && stats.span <= spanCeiling + 0.4 && stats.switches <= switchCeiling + 1
        // Fast windows without a dominant label are rejected unless the current sample is lateral.
        if (stats.meanF >= 1.4 && stats.domRatio < 0.65 && !isLateral(seg.actionType)) {
            return false
        }
        if (seg.actionType == "thrust_vertical" && countLabelSwitches(5) >= 2 && seg.confidence < 0.92) {
            return false
        }
        // When both the primary and fallback tests fail, only a lateral sample can still pass,
        // under looser cv, span and switch limits.
        if (!primary && !fallback) {
            if (isLateral(seg.actionType)) {
                val (lat, _, _) = labelFractions(4)
                if (seg.confidence >= lateralMinCoverage && seg.monotonicity <= lateralDomLimit && lat >= 0.55 &&
                    stats.cv <= cvCeiling + 0.28 && stats.span <= spanCeiling + 0.75 && stats.switches <= switchCeiling + 2
                ) {
                    return true
                }
            }
            return false
        }
        return true
    }

    /** Gate for keeping a non-zero target while the level is already raised. */
    private fun allowsRelease(seg: RhythmDetector.Metrics): Boolean {
        // With fewer than two samples there is too little history to judge, so the level is kept.
        if (sampleCount < minSamples) {
            return true
        }
        val stats = computeStats()
        if (seg.actionType == "thrust_vertical" && countLabelSwitches(5) >= 2 && seg.confidence < 0.9) {
            return false
        }
        if (stats.meanF >= 1.4 && stats.domRatio < 0.6) {
            if (!isLateral(seg.actionType)) {
                return false
            }
            val (lat, _, _) = labelFractions(4)
            if (lat < 0.55 || seg.monotonicity > lateralDomLimit) {
                return false
            }
        }
        // Rejects only when all four statistics are out of range at once, which makes this gate
        // looser than the start gate.
        if (
            stats.cv > cvLimit &&
            stats.span > spanLimit &&
            stats.switches > switchLimit &&
            stats.medConf < 0.92
        ) {
            return false
        }
        return true
    }

    /**
     * Truncates the proposal and moves currentLevel at most one step toward it: from 3, a proposal
     * of 6.7 gives 4. When the proposal is positive and allowZero is false, the result is at least
     * 1.
     */
    private fun quantizeLevel(
        proposed: Double,
        allowZero: Boolean = false,
        forceNonZero: Boolean = false,
    ): Int {
        val target = proposed.coerceIn(0.0, 9.0).toInt().coerceIn(0, 9)
        val new = currentLevel.coerceIn(0, 9)
        val stepped = when {
            target > new -> min(target, new + 1)
            target < new -> max(target, new - 1)
            else -> new
        }
        val forced = if (forceNonZero && proposed > 0.0 && stepped <= 0) {
            1
        } else {
            stepped
        }
        currentLevel = (if (allowZero || !(proposed > 0.0)) forced else max(1, forced)).coerceIn(0, 9)
        return currentLevel
    }

    /**
     * Processes one sample. The steps run in order: raw target, history update, label gates, start
     * or keep gate, lateral carry, and then either the zero-target path or the smoothing path.
     * Returns the new integer level.
     */
    fun onSample(segment: RhythmDetector.Metrics): Int {
        // Slower motion gets a lower confidence floor but a higher amplitude minimum, for example
        // 0.24 and 0.0016 at 0.8 Hz.
        val adjCoverageFloor = when {
            segment.freqHz < 0.90 -> max(0.18, confidenceFloor - 0.04)
            segment.freqHz < 1.20 -> max(0.20, confidenceFloor - 0.02)
            else -> confidenceFloor
        }
        val adjMinSpan = when {
            segment.freqHz < 0.90 -> minSpan + 0.0001
            segment.freqHz < 1.20 -> minSpan + 0.0003
            else -> minSpan
        }
        // Looser test that keeps a target alive through samples that miss the direct floors.
        val sustainedOk = segment.freqHz >= minMeanF && segment.confidence >= minCoverage && segment.amplitude >= minSpan * 0.8 && segment.actionType != "idle"
        val target = if (segment.freqHz > 0.0 && segment.confidence >= adjCoverageFloor && segment.amplitude >= adjMinSpan) {
            holdTicks = 0
            mapSpeedToLevel(segment.freqHz)
        } else if (sustainedOk) {
            holdTicks += 1
            // The hold target uses a reduced level: at 2.0 Hz it is max(0.8, 3.38 × 0.88) ≈ 2.97.
            if (holdTicks >= holdLimit) max(0.8, mapSpeedToLevel(segment.freqHz) * boostFactor) else 0.0
        } else {
            holdTicks = 0
            0.0
        }

        // A horizontal thrust opens a five-tick window that meetsLabelGate counts as energy.
        if (segment.actionType == "thrust_horizontal" && segment.freqHz > 0.0 && segment.confidence >= 0.22) {
            boostTicks = boostTicksMax
        } else if (boostTicks > 0) {
            boostTicks -= 1
        }

        var addedToHistory = false
        // Only samples with a positive raw target enter the history; a zero target clears it in
        // the branch below.
        if (target > 0.0) {
            sampleCount += 1
            addedToHistory = true
            if (segment.actionType == lastLabel) {
                runLength += 1
            } else if (isLateral(segment.actionType) && isLateral(lastLabel)) {
                runLength += 1
                lastLabel = segment.actionType
            } else {
                runLength = 1
                lastLabel = segment.actionType
            }
            // The oldest entry is evicted from all three windows together so their indices stay
            // aligned.
            if (freqHistory.size >= historyLength) {
                freqHistory.pollFirst()
                coverageHistory.pollFirst()
                labelHistory.pollFirst()
            }
            freqHistory.addLast(segment.freqHz)
            coverageHistory.addLast(segment.confidence)
            labelHistory.addLast(segment.actionType)
        } else {
            sampleCount = 0
            runLength = 0
            lastLabel = "idle"
            freqHistory.clear()
            coverageHistory.clear()
            labelHistory.clear()
        }

        var finalTarget = target
        // Vertical thrusts need a run of at least two, confidence of at least 0.6 and monotonicity
        // of at most 0.9. They are also dropped when the coarse class changed twice in the last
        // five labels without high confidence.
        if (finalTarget > 0.0 && segment.actionType == "thrust_vertical") {
            val verticalMin = if (segment.freqHz < 1.2) {
                max(0.6, verticalDropBase - 0.08)
            } else {
                verticalDropBase
            }
            if (runLength < thrustVerticalMin ||
                !(segment.confidence >= verticalMin) ||
                !(segment.monotonicity <= verticalDomLimit)
            ) {
                finalTarget = 0.0
            } else if (countLabelSwitches(5) >= 2 && segment.confidence < 0.9) {
                finalTarget = 0.0
            }
        }
        // A short or weak grinding run is kept, scaled by 0.86, only if it passes the strict label
        // gate.
        if (finalTarget > 0.0 && segment.actionType == "grinding") {
            if (runLength < grindMinRun || !(segment.confidence >= grindMinCoverage)) {
                if (meetsLabelGate(segment, grindRunLength, grindMinConf, grindDom, strict = true)) {
                    finalTarget *= grindBoost
                } else {
                    finalTarget = 0.0
                }
            }
        }
        // A short or weak mixed run is kept, scaled by 0.9, only if it passes the non-strict label
        // gate.
        if (finalTarget > 0.0 && segment.actionType == "mixed") {
            if (runLength < mixedMinRun || !(segment.confidence >= mixedMinCoverage)) {
                if (meetsLabelGate(segment, lateralMinRun, lateralMinCoverage, lateralDomLimit, strict = false)) {
                    finalTarget *= lateralBoost
                } else {
                    finalTarget = 0.0
                }
            }
        }
        if (finalTarget > 0.0 && smoothedLevel <= 0.0 && !passesBoostGate(segment)) {
            finalTarget = 0.0
        }
        if (finalTarget > 0.0 && smoothedLevel > 0.0 && !allowsRelease(segment)) {
            finalTarget = 0.0
        }
        // A rejected sample is removed from the history only while the level is raised. While it
        // is zero, the sample stays, so the start gate can gather samples across calls.
        if (addedToHistory && finalTarget <= 0.0 && smoothedLevel > 0.0) {
            if (freqHistory.isNotEmpty()) {
                freqHistory.pollLast()
            }
            if (coverageHistory.isNotEmpty()) {
                coverageHistory.pollLast()
            }
            if (labelHistory.isNotEmpty()) {
                labelHistory.pollLast()
            }
            updateRun()
        }

        // The pre-carry value is kept so that a carried target never refreshes savedLevel or
        // restoreTicks; carrying therefore stops after restoreTicksMax ticks.
        val noBoostTarget = finalTarget
        if (finalTarget <= 0.0 && restoreTicks > 0 && savedLevel > 0.0) {
            // The carry needs a lateral sample of at least 0.85 Hz with confidence of at least
            // 0.70.
            if (isLateral(segment.actionType) && segment.freqHz >= 0.85 && segment.confidence >= max(0.70, lateralMinCoverage - 0.04) && segment.monotonicity <= lateralDomLimit) {
                finalTarget = max(0.8, savedLevel * carryFactor)
            }
            restoreTicks = max(0, restoreTicks - 1)
        }

        // Zero-target path: the level either eases down, falls toward zero, or snaps to zero.
        if (finalTarget <= 0.0) {
            idleTicks += 1
            val curClass = classifyLabel(segment.actionType)
            val prevClass = classifyLabel(previousLabel)
            // Counts consecutive confident samples whose class differs from the last label that
            // produced a positive target.
            if (segment.actionType != "idle" && curClass != "idle" && curClass != prevClass && segment.confidence >= 0.6) {
                stallTicks += 1
            } else {
                stallTicks = 0
            }
            // Very monotonic confident motion, frequent class switching, or repeated stalls all
            // force a fast drop and cancel the decay.
            val domGap = segment.monotonicity >= 0.96 && segment.confidence >= 0.5 && segment.freqHz >= 0.9
            val switchHeavy = countLabelSwitches(4) >= 3 && segment.confidence >= 0.48
            val longIdle = idleTicks >= idleLimit
            val forceZero = domGap || switchHeavy || stallTicks >= stallLimit
            // Within the decay window the target is 97% of the current level, but not below 1.0,
            // and the returned level stays at least 1.
            if (decayTicks > 0 && smoothedLevel > 0.0 && !forceZero) {
                decayTicks -= 1
                smoothTowards(max(minDecayLevel, smoothedLevel * decayFactor))
                return quantizeLevel(smoothedLevel, forceNonZero = smoothedLevel > 0.0)
            }
            if (forceZero) {
                decayTicks = 0
            }
            smoothTowards(0.0, fastFall = forceZero || longIdle)
            // After eight idle ticks the level snaps to zero when forced, when confidence is very
            // low, or when little is left.
            if (idleTicks >= idleHardLimit && (forceZero || segment.confidence < 0.18 || smoothedLevel <= 0.35)) {
                smoothedLevel = 0.0
            }
            // allowZero lets the integer level step down to 0, one step per call.
            return quantizeLevel(smoothedLevel, allowZero = true)
        }

        idleTicks = 0
        stallTicks = 0
        // Only genuine targets arm the lateral carry.
        if (noBoostTarget > 0.0) {
            savedLevel = noBoostTarget
            restoreTicks = restoreTicksMax
        }
        // Each positive tick refills the decay window and records the label for stall detection.
        decayTicks = decayTicksMax
        previousLabel = segment.actionType

        // Blends before smoothing: smoothed 2 and target 5 give 2.9, and smoothTowards with lerp
        // 0.72 then yields 2.648.
        val rate = if (finalTarget < smoothedLevel) fallRate else riseRate
        smoothTowards(rate * finalTarget + (1 - rate) * smoothedLevel, fastRise = true)
        // forceNonZero keeps the output at least 1 while a target is active.
        return quantizeLevel(smoothedLevel, forceNonZero = true)
    }
}
