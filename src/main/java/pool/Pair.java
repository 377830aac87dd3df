package pool;

import java.util.Objects;

/** Container to ease passing around a tuple of two objects.
 */
public class Pair<F, S> {
    /**
     * Key of this <code>Pair</code>.
     */
    public final F first;

    /**
     * Value of this <code>Pair</code>.
     */
    public final S second;

    /**
     * Creates a new pair
     *
     * @param first  The first element
     * @param second The second element
     */
    public Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }

    /**
     * Checks the two objects for equality by delegating to their respective
     * {@link Object#equals(Object)} methods.
     *
     * @param o the {@link Pair} to which this one is to be checked for equality
     * @return true if the underlying objects of the Pair are both considered
     * equal.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Pair)) {
            return false;
        }
        Pair<?, ?> p = (Pair<?, ?>) o;
        // Objects.equals makes null elements compare equal to null. Any Pair instance with equal
        // elements matches, whatever its type arguments.
        return Objects.equals(p.first, first) && Objects.equals(p.second, second);
    }

    /**
     * Compute a hash code using the hash codes of the underlying objects
     *
     * @return a hashcode of the Pair
     */
    @Override
    public int hashCode() {
        // XOR keeps this consistent with equals, but (a, b) and (b, a) hash alike, and a pair with
        // equal elements hashes to 0.
        return (first == null ? 0 : first.hashCode()) ^ (second == null ? 0 : second.hashCode());
    }

    /**
     * Constructs a formatted string for consumption in printing the Pair contents
     *
     * @return formatted string for this Pair
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Pair{");
        // Null elements print as "null" and the two are separated by one space, as in Pair{a b}.
        sb.append(first).append(" ").append(second);
        sb.append("}");
        return sb.toString();
    }
}
