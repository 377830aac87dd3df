package arrays

import java.io.Serializable
import java.util.Objects
import kotlin.jvm.internal.Reflection

/**
 * Gives lambda subclasses a toString built from the name of their first generic interface.
 */
abstract class LambdaBase<R>(arity: Int) : Serializable {
    override fun toString(): String {
        Objects.requireNonNull(Reflection.getOrCreateKotlinClass(javaClass))
        var result = javaClass.genericInterfaces[0].toString()
        if (result.startsWith("kotlin.jvm.functions.")) {
            // Drop the 21-character kotlin.jvm.functions. prefix, so a type such as Function1<...>
            // prints without its package.
            result = result.substring(21)
        }
        return result
    }
}
