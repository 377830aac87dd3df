/*
 * A generic single-method function from a P1 argument to an R result.
 */
package func

interface Mapper<P1, R> {
    fun apply(arg: P1): R
}
