/*
 * Steps from first to last by step and relies on last being reachable exactly, as IntProgression
 * aligns it.
 */
package ranges

class IntProgressionIterator(first: Int, last: Int, step: Int) : IntIterator() {
    @JvmField
    val step: Int

    @JvmField
    val last: Int

    @JvmField
    var hasNext: Boolean

    @JvmField
    var next: Int

    init {
        if (step > 0) {
            this.hasNext = first <= last
        } else {
            this.hasNext = first >= last
        }
        this.last = last
        this.step = step
        // For an empty progression next is parked at last, so the first nextInt takes the value ==
        // last branch and throws.
        this.next = if (this.hasNext) first else last
    }

    override fun hasNext(): Boolean {
        return hasNext
    }

    override fun nextInt(): Int {
        val value = next
        // Example: first 1, last 7, step 3 yields 1, 4, 7, and the flag clears on 7.
        if (value == last) {
            if (!hasNext) {
                throw NoSuchElementException()
            }
            hasNext = false
        } else {
            next = value + step
        }
        return value
    }
}
