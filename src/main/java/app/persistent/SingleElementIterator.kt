package app.persistent

/**
 * Iterator adapter for single element list iterator.
 */
class SingleElementIterator<E> constructor(private val element: E, index: Int) : BaseListIterator<E>(index, 1) {
  /**
   * Size is 1, so next moves the index from 0 to 1.
   */
  override fun next(): E {
    checkHasNext()
    index++
    return element
  }

  override fun previous(): E {
    checkHasPrevious()
    index--
    return element
  }
}
