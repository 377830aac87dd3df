/*
 * Declares an open NullPointerException subtype whose constructor takes no message argument.
 */
package app.errors

open class NullValueException : NullPointerException()
