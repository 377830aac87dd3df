/*
 * Process visibility states with integer values; BACKGROUND uses 2.
 */
package analytics2;

public enum ProcessState {
   UNKNOWN(-1),
   FOREGROUND(0),
   BACKGROUND(2);

   public int value;

   private ProcessState(int value) {
      this.value = value;
   }
}
