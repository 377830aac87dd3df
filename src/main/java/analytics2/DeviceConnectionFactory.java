package analytics2;

import android.content.Context;

import java.util.AbstractList;
import java.util.List;
import java.util.RandomAccess;

import app.firmware.Mv7Updater;
import app.firmware.Mv88Updater;
import app.firmware.UpdateCallbacks;
import checks.CollectionChecks;
import lists.ReadOnlyList;

/**
 * Builds the firmware updater for a microphone model, and holds small helpers of its other
 * callers: read-only lists and a null check.
 */
public final class DeviceConnectionFactory {
    private DeviceConnectionFactory() {
    }

    /**
     * The updater for the MV88+ or the MV7, or null for a model without firmware updates.
     */
    public static UpdateCallbacks create(Context context, int vendorId, int productId) {
        if (CollectionChecks.isMv88Device(vendorId, productId)) {
            return new Mv88Updater(context);
        }
        if (CollectionChecks.isMv7Device(vendorId, productId)) {
            return new Mv7Updater(context);
        }
        return null;
    }

    /**
     * A read-only snapshot of list; a list that already is read-only is returned as it is.
     */
    @SuppressWarnings("unchecked")
    public static <E> ReadOnlyList<E> toReadOnlyList(List<? extends E> list) {
        if (list instanceof ReadOnlyList) {
            return (ReadOnlyList<E>) list;
        }
        return new ArrayReadOnlyList<>(list.toArray());
    }

    public static <T> T checkNotNull(T reference, Object errorMessage) {
        if (reference == null) {
            throw new NullPointerException(String.valueOf(errorMessage));
        }
        return reference;
    }

    public static final class ArrayReadOnlyList<E> extends AbstractList<E> implements ReadOnlyList<E>, RandomAccess {
        public final Object[] elements;

        public ArrayReadOnlyList(Object[] elements) {
            this.elements = elements;
        }

        @SuppressWarnings("unchecked")
        @Override
        public E get(int index) {
            CollectionChecks.checkElementIndex(index, elements.length);
            return (E) elements[index];
        }

        @Override
        public int size() {
            return elements.length;
        }
    }
}
