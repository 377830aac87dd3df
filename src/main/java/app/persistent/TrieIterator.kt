package app.persistent

import java.util.NoSuchElementException

// Iterator in data prefix trie.
class TrieIterator<E> constructor(root: Array<Any?>, index: Int, size: Int, height: Int) : BaseListIterator<E>(index, size) {

  var height: Int
  var path: Array<Any?>
  var atTailEnd: Boolean

  init {
    this.height = height
    path = arrayOfNulls(height)
    // At the end, index has no leaf, so the path is filled for the last element instead.
    this.atTailEnd = index == size
    path[0] = root
    fillPath(index - if (this.atTailEnd) 1 else 0, 1)
  }

  /**
   * Returns the element at the current index from the leaf node.
   */
  fun currentElement(): E {
    // Leaves hold 32 elements, so the low 5 bits select the slot.
    val i = index and 31
    val leaf = path[height - 1] as Array<E>
    return leaf[i]
  }

  /**
   * Fills the path from `startHeight` down to the leaf for the given index.
   */
  fun fillPath(index: Int, startHeight: Int) {
    var shift = (height - startHeight) * 5
    for (level in startHeight until height) {
      val node = path[level - 1] as Array<Any?>
      // Each level takes 5 bits of the index, highest first; e.g. with height 3, index 1000 picks
      // child 0, then 31, then leaf slot 8.
      val subindex = index shr shift and 31
      path[level] = node[subindex]
      shift -= 5
    }
  }

  fun rebuildPath(digit: Int) {
    // Find how many levels to rebuild from below.
    val index = index
    var bits = 0
    // Counts trailing 5-bit groups equal to digit; a rollover across those levels means their
    // nodes must be refilled.
    while ((index shr bits and 31) == digit) bits += 5
    if (bits > 0)
    // Reset path items below for rebuild.
      fillPath(index, height - 1 - bits / 5 + 1)
  }

  override fun next(): E {
    if (!hasNext()) throw NoSuchElementException()
    val element: E = currentElement()
    ++index
    // Reaching size leaves the path on the last leaf so previous can read it without a rebuild.
    if (index == size) {
      atTailEnd = true
      return element
    }
    rebuildPath(0)
    return element
  }

  override fun previous(): E {
    if (!hasPrevious()) throw NoSuchElementException()
    --index
    if (atTailEnd) {
      atTailEnd = false
      return currentElement()
    }
    rebuildPath(31)
    return currentElement()
  }
}
