/*
 * Single-method consumer that receives one payload of type T.
 */
package analytics2;

public interface Callback<T> {
   void accept(T payload);
}
