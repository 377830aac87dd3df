/*
 * Arithmetic progression of Ints from first toward last by a nonzero step, iterated by
 * IntProgressionIterator.
 */
package ranges

import analytics2.AmplitudeConverter

open class IntProgression(start: Int, endInclusive: Int, step: Int) : Iterable<Int> {
    @JvmField
    val first: Int

    @JvmField
    val last: Int

    @JvmField
    val step: Int

    init {
        if (step == 0) {
            throw IllegalArgumentException("Step must be non-zero.")
        }
        // Rejected because negating it for the descending alignment below would overflow.
        if (step == Int.MIN_VALUE) {
            throw IllegalArgumentException("Step must be greater than Int.MIN_VALUE to avoid overflow on negation.")
        }
        this.first = start
        // Align the last element so that it is reachable from start in whole steps
        this.last = if (step > 0) {
            if (start < endInclusive) {
                // In the ascending case, last is pulled down from endInclusive by the mod
                // difference so that it lies on the grid of start plus whole steps; when start is
                // not below endInclusive, endInclusive is kept as is.
                endInclusive - AmplitudeConverter.mod(AmplitudeConverter.mod(endInclusive, step) - AmplitudeConverter.mod(start, step), step)
            } else endInclusive
        } else {
            if (step >= 0) {
                throw IllegalArgumentException("Step is zero.")
            }
            if (start > endInclusive) {
                val stepAbs = -step
                // The descending case mirrors this with the step's absolute value, pushing last up
                // from endInclusive.
                endInclusive + AmplitudeConverter.mod(AmplitudeConverter.mod(start, stepAbs) - AmplitudeConverter.mod(endInclusive, stepAbs), stepAbs)
            } else endInclusive
        }
        this.step = step
    }

    override operator fun iterator(): IntIterator {
        // Each call returns a fresh iterator, so the progression can be iterated more than once.
        return IntProgressionIterator(first, last, step)
    }
}
