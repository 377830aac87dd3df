/*
 * Declares an open ClassCastException subtype whose message s passes straight to the superclass.
 */
package app.errors

open class CastFailureException(s : String) : ClassCastException(s)
