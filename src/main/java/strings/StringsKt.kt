/*
 * Finds string in sequence at or after start, either through String.indexOf or, when ignoring
 * case, by testing each position with regionMatches.
 */
package strings

import ranges.IntRange

fun indexOf2(sequence: CharSequence, string: String, start: Int = 0, ignoreCase: Boolean = false): Int {
    if (!ignoreCase) {
        // Both paths cast sequence to String, so any other CharSequence throws ClassCastException.
        return (sequence as String).indexOf(string, start)
    }
    var startIndex = start
    val length = sequence.length
    if (startIndex < 0) {
        startIndex = 0
    }
    val length2 = sequence.length
    val intRange = IntRange(startIndex, if (length > length2) {
        length2
    } else {
        length
    })
    val last = intRange.last
    val step = intRange.step
    val equal = if (step > 0 && startIndex <= last || step < 0 && last <= startIndex) {
        while (true) {
            if (string.regionMatches(0, sequence as String, startIndex, string.length, ignoreCase)) {
                // Example: searching Hello for LL from 0 with ignoreCase tries positions 0, 1 and
                // 2 and returns 2.
                return startIndex
            }
            if (startIndex == last) {
                // The range runs up to the sequence length inclusive, and -1 is returned after
                // that position.
                return -1
            }
            startIndex += step
        }
    } else {
        -1
    }
    return equal as Int
}
