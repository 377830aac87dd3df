/*
 * Holds identifier strings keyed by identifier type, plus a limited flag.
 */
package analytics2;

import java.util.HashMap;
import java.util.Map;

public final class IdentifierSet {
   public Map<IdentifierType, String> ids;
   public boolean limited;

   public IdentifierSet() {
      this.ids = new HashMap<>();
   }

   @Override
   public final String toString() {
      // Concatenates the map's string form with the flag, e.g. "{DeviceId=x}true".
      return "" + this.ids + this.limited;
   }

   public IdentifierSet(Map<IdentifierType, String> ids, boolean limited) {
      this.ids = ids;
      this.limited = limited;
   }
}
