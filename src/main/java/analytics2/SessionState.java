/*
 * Two session lifecycle points: start and end.
 */
package analytics2;

public enum SessionState {
   SESSION_START,
   SESSION_END;
}
