package analytics;

/**
 * Base class whose instances are equal only to themselves or to an object
 * whose runtime class is exactly this class.
 */
public abstract class ClassMatchBase {
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} else if (obj == null || ClassMatchBase.class != obj.getClass()) {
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
