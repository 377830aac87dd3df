package analytics;

/**
 * Base class whose instances are equal only to themselves or to an object
 * whose runtime class is exactly the runtime class of this instance.
 */
public abstract class ClassMatchBase {
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} else if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		int hash = 0;
		return hash;
	}
}
