/*
 * Immutable list backed by one array. Reads index the array directly, and searches scan it from
 * either end. Instances are made only by EMPTY and addAllToVector, so the buffer never holds more
 * than 32 elements. When a merged size would pass 32, addAllToVector hands the collection to this
 * vector's builder.
 */
package app.persistent

import checks.CollectionChecks
import lists.ReadOnlyList
import lists.SizedList

/**
 * Small persistent vector that keeps all its elements in a single array buffer.
 */
class PersistentVector<E> private constructor(private val buffer: Array<Any?>) : AbstractPersistentList<E>(), ReadOnlyList<E> {

  override val size: Int
    get() = buffer.size

  override fun get(index: Int): E {
    CollectionChecks.checkElementIndex(index, size)
    return buffer[index] as E
  }

  override fun indexOf(element: E): Int {
    val buffer = buffer
    // Nulls match only null, and other elements match by equals; the first match wins, and -1
    // means none, also for an empty vector.
    if (element == null) {
      buffer.forEachIndexed { index: Int, item: Any? ->
        if (item == null) return index
      }
    } else {
      buffer.forEachIndexed { index: Int, item: Any? ->
        if (element == item) return index
      }
    }
    return -1
  }

  override fun lastIndexOf(element: E): Int {
    var index = -1
    val buffer = buffer
    if (element == null) {
      buffer.lastIndex.let {
        for (i in it downTo 0) {
          if (buffer[i] == null) return i
        }
      }
    } else {
      buffer.lastIndex.let {
        for (i in it downTo 0) {
          if (element == buffer[i]) return i
        }
      }
    }
    // Still -1 when the backward scan finds nothing.
    return index
  }

  override fun listIterator(index: Int): ListIterator<E> {
    // The iterator gets this vector's own array, not a copy.
    CollectionChecks.checkPositionIndex(index, size)
    @Suppress("UNCHECKED_CAST")
    return ArrayListIterator<E>(buffer as Array<E>, index, size)
  }

  @Suppress("UNCHECKED_CAST")
  fun addAllToVector(collection: Collection<E>): SizedList<E> {
    val oldSize = buffer.size

    // Elements still fit into a single buffer: copy instead of building a trie.
    if (collection.size + oldSize <= 32) {
      // For example, 30 elements plus 2 fit in 32 and give a new array vector, while 30 plus 3 go
      // through the builder.
      val newBuffer = buffer.copyOf(collection.size + buffer.size)
      var index = buffer.size
      for (element in collection) {
        newBuffer[index] = element
        index++
      }
      return PersistentVector<E>(newBuffer)
    }
    val builder = builder() as PersistentVectorBuilder<E>
    builder.addAll(collection)
    return builder.toSizedList()
  }

  // Return builder of this vector.
  fun builder(): SizedList.SizedListProvider<E> = PersistentVectorBuilder(this, null, buffer, 0)

  companion object {
    // One shared instance over a zero-length array.
    val EMPTY = PersistentVector<Any?>(arrayOf())
  }
}
