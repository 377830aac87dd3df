/*
 * Read-only list contract, plus a view that exposes a slice of another ReadOnlyList through an
 * index offset.
 */
package lists

import checks.CollectionChecks

interface ReadOnlyList<E> : List<E> {
    class SubList<E>(@JvmField val source: ReadOnlyList<out E>, @JvmField val offset: Int, fromIndex: Int) : AbstractList<E>(), ReadOnlyList<E> {

        override var size: Int

        init {
            CollectionChecks.checkRangeIndexes(offset, fromIndex, source.size)
            // fromIndex acts as the exclusive end in source, so offset 2 and fromIndex 5 give a
            // view of source indexes 2 through 4.
            this.size = fromIndex - offset
        }

        override fun get(index: Int): E {
            CollectionChecks.checkElementIndex(index, size)
            return source[index + offset]
        }

        override fun subList(startIndex: Int, endIndex: Int): List<E> {
            CollectionChecks.checkRangeIndexes(startIndex, endIndex, size)
            // Bounds are rebased onto source instead of wrapping this view: offset 2 with
            // subList(1, 3) yields SubList(source, 3, 5).
            return SubList(source, this.offset + startIndex, this.offset + endIndex)
        }
    }
}
