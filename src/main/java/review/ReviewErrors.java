package review;

import java.util.HashMap;
import java.util.Map;

/**
 * Allows to render error codes in different formats.
 */
public final class ReviewErrors {

  /** Map that holds the human-readable messages for Review errors. */
  public static final Map<Integer, String> messages = new HashMap<>();

  /** Map that holds the codes for Review errors. */
  public static final Map<Integer, String> codes = new HashMap<>();

  static {
    // Each code is put into both maps, so every code has a message and a name; an unknown code
    // gives null from either map.
    int errorCode = -1;
    messages.put(errorCode, "The Play Store app is either not installed or not the official"
        + " version.");
    codes.put(errorCode, "PLAY_STORE_NOT_FOUND");
    errorCode = -2;
    messages.put(errorCode, "Call first requestReviewFlow to get the ReviewInfo.");
    codes.put(errorCode, "INVALID_REQUEST");
  }
}
