/*
 * Iterates a vector split into a trie prefix and a tail array. next reads from the TrieIterator
 * until it runs out, then from tail at index minus the trie size.
 */
package app.persistent

class VectorIterator<T>  constructor(
  root: Array<Any?>,
  private val tail: Array<T>,
  index: Int,
  size: Int,
  height: Int
) : BaseListIterator<T>(index, size) {

  private val trieIterator: TrieIterator<T>

  init {
    // Size 40 gives a 32-element trie and 8 elements in the tail.
    val trieSize = size - 1 and 31.inv()
    val trieIndex = if (index > trieSize) trieSize else index
    trieIterator = TrieIterator(root, trieIndex, trieSize, height)
  }

  override fun next(): T {
    checkHasNext()
    return if (trieIterator.hasNext()) {
      index++
      trieIterator.next()
    } else {
      tail[{ index = index + 1; index - 1 }() - trieIterator.size]
    }
  }

  override fun previous(): T {
    checkHasPrevious()
    val of = index
    return if (of > trieIterator.size) {
      tail[{ index = index - 1; index }() - trieIterator.size]
    } else {
      index--
      trieIterator.previous()
    }
  }
}
