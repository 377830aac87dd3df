/*
 * Marker interfaces for read-only lists and for list types that can convert into them.
 */
package lists

interface SizedList<E> : ReadOnlyList<E> {
    interface SizedListProvider<E> : List<E> {
        fun toSizedList(): SizedList<E>
    }
}
