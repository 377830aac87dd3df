/*
 * Activity visibility states, each paired with an integer code.
 */
package analytics2;

public enum ActivityState {
   UNKNOWN(-1),
   FOREGROUND(0),
   BACKGROUND(1);

   public int code;

   private ActivityState(int code) {
      this.code = code;
   }
}
