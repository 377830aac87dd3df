/*
 * Steps both ways through an array; index lies between elements, so next reads items[index] and
 * previous reads items[index-1].
 */
package app.persistent

import java.util.NoSuchElementException

class ArrayListIterator<T>(private val items: Array<T>, index: Int, size: Int) : BaseListIterator<T>(index, size) {

  override fun next(): T {
    if (!hasNext()) throw NoSuchElementException()
    return items[index++]
  }

  override fun previous(): T {
    if (!hasPrevious()) throw NoSuchElementException()
    return items[--index]
  }
}
