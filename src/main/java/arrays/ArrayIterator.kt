/*
 * Walks an array from index 0 upward, one element per next call.
 */
package arrays

class ArrayIterator<T>(@JvmField val array: Array<T>) : Iterator<T> {
    @JvmField
    var index = 0

    override fun hasNext(): Boolean {
        return index < array.size
    }

    override fun next(): T {
        try {
            return array[index++]
        } catch (e: ArrayIndexOutOfBoundsException) {
            // Undo the post-increment so index stays at size after a failed call.
            index--
            throw NoSuchElementException(e.message)
        }
    }
}
