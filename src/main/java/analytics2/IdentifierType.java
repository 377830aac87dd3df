/*
 * Identifier kinds, each with a numeric code and a trackable flag. Only AndroidInstallationId is
 * marked not trackable.
 */
package analytics2;

public enum IdentifierType {
   DeviceId(0, true),
   AndroidAdvertisingId(13, true),
   AndroidInstallationId(14, false),
   a1Cookie(1001, true),
   a3Cookie(1002, true),
   bCookie(1003, true);
   public final int code;
   public final boolean trackable;

   private IdentifierType(int code, boolean trackable) {
      this.code = code;
      this.trackable = trackable;
   }
}
