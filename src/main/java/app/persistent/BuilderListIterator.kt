/*
 * Walks a PersistentVectorBuilder whose elements sit in a trie followed by a tail array, and
 * writes changes through to the builder. Reads go to a TrieIterator while the position is inside
 * the trie and to builder.tail after it. Every call first compares the saved modCount with the
 * builder's. After add or remove, resetBuilder resyncs size and modCount and rebuilds the trie
 * iterator.
 */
package app.persistent

import java.util.ConcurrentModificationException

/**
 * List iterator over a vector builder that also supports adding, removing and setting elements.
 */
class BuilderListIterator<E> constructor(
  private val builder: PersistentVectorBuilder<E>,
  index: Int
) : BaseListIterator<E>(index, builder.size) {

  private var trieIterator: TrieIterator<E>? = null
  private var modCount = builder.modCount
  /**
   * Position of the element last returned by next or previous, or -1 when remove and set are not
   * allowed.
   */
  private var lastIndex = -1

  init {
    rebuildTrieIterator()
  }

  override fun add(element: E) {
    checkForComodification()
    builder.add(index, element)
    index++
    resetBuilder()
  }

  fun checkForComodification() {
    if (modCount != builder.modCount) throw ConcurrentModificationException()
  }

  fun resetBuilder() {
    size = builder.size
    modCount = builder.modCount
    lastIndex = -1
    rebuildTrieIterator()
  }

  fun rebuildTrieIterator() {
    val root = builder.root
    if (root == null) {
      trieIterator = null
      return
    }
    // Iterate over tree if there is a tree.
    val trieSize = builder.size - 1 and 31.inv()
    val newIndex = if (index > trieSize) trieSize else index
    // Each trie level takes 5 index bits, so shift 5 means two levels.
    val height: Int = builder.shift / 5 + 1

    if (trieIterator == null) {
      trieIterator = TrieIterator(root, newIndex, trieSize, height)
      return
    }
    val iterator = trieIterator!!

    // Adjust existing iterator.

    iterator.index = newIndex
    iterator.size = trieSize
    iterator.height = height
    if (iterator.path.size < height) {
      iterator.path = arrayOfNulls(height)
    }
    val container = iterator.path as Array<Any?>
    container[0] = root
    // At the trie's end the path is filled for the last trie element, index minus 1, so previous
    // can step back into it.
    val atTailEnd = newIndex == trieSize
    iterator.atTailEnd = atTailEnd
    iterator.fillPath(newIndex - (if (atTailEnd) 1 else 0), 1)
  }

  override fun next(): E {
    checkForComodification()
    checkHasNext()
    val index = index
    lastIndex = index
    val iterator = trieIterator

    if (iterator != null) {
      return if (iterator.hasNext()) {
          this.index = this.index + 1
          iterator.next()
      } else {
        // The lambda advances index and gives back its old value, so for size 70 at index 66 this
        // reads tail[2].
        builder.tail[{ this.index = this.index + 1; this.index - 1 }() - iterator.size] as E
      }
    }
    val container = builder.tail
    this.index = this.index + 1
    return container[index] as E
  }

  override fun previous(): E {
    checkForComodification()
    checkHasPrevious()
    var of = index
    lastIndex = of - 1
    of = {
      this.index = this.index - 1
      this.index
    }()
    val iterator = trieIterator

    if (iterator != null) {
      return if (of >= iterator.size) {
        builder.tail[of - iterator.size] as E
      } else {
        iterator.previous()
      }
    }
    return builder.tail[of] as E
  }

  override fun remove() {
    checkForComodification()
    if (lastIndex == -1) throw IllegalStateException()
    builder.removeAt(lastIndex)
    // After next, the removed element lies before the cursor, so the cursor moves back; after
    // previous, the cursor already sits there.
    if (lastIndex < index)
      index = lastIndex
    resetBuilder()
  }

  override fun set(element: E) {

    checkForComodification()
    if (lastIndex == -1) throw IllegalStateException()
    builder.set(lastIndex, element)
    // Size is unchanged, so only modCount is resynced, and lastIndex stays valid for another set.
    modCount = builder.modCount
    rebuildTrieIterator()
  }
}
