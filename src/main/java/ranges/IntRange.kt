/*
 * Step-one progression with value equality, in which every empty range equals every other.
 */
package ranges

class IntRange(start: Int, endInclusive: Int) : IntProgression(start, endInclusive, 1) {
    companion object {
        val EMPTY: IntRange = IntRange(1, 0)
    }

    override fun equals(other: Any?): Boolean {
        // IntRange(5, 3) equals EMPTY (1..0) because both are empty.
        return other is IntRange && (isEmpty() && other.isEmpty() || (first == other.first && last == other.last))
    }

    override fun hashCode(): Int {
        // Empty ranges all hash to -1 to match equals; 1..3 hashes to 31 + 3 = 34.
        return if (isEmpty()) -1 else (31 * first) + last
    }

    fun isEmpty(): Boolean {
        return first > last
    }

    override fun toString(): String {
        return "$first..$last"
    }
}
