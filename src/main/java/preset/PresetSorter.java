/*
 * Sorts presets in place by ascending sortKey in String natural order; null or single-element
 * lists return unchanged, and each sortKey must be non-null.
 */
package preset;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PresetSorter {

    public static void sort(List<Preset> presets) {
        if (presets == null || presets.size() <= 1)
            return;

        Collections.sort(presets, new Comparator() {
            @Override
            public int compare(Object first, Object second) {
                return ((Preset)first).sortKey.compareTo(((Preset)second).sortKey);
            }
        });
    }


}
