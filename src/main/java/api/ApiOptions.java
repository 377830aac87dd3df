/*
 * Empty generic options type carrying only its type parameter O.
 */
package api;

public class ApiOptions<O> {
}
