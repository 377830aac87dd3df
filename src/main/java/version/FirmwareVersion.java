package version;

/**
 * A firmware version string, as read from a package file name, and the numeric form that
 * versions are compared in.
 */
public class FirmwareVersion {
    public final String version;

    public FirmwareVersion(String version) {
        this.version = version;
    }

    /**
     * Packs the dot-separated numbers into one byte each, the first one highest: "1.2.3.4" gives
     * 0x01020304 and "12.0.0" gives 786432. Only the leading digits of a part count, so "1.2.3*"
     * reads as 1.2.3; a part above 255 counts as 255. Null, empty or no digits give 0.
     */
    public static long parseVersion(String version) {
        long value = 0;
        if (version == null || version.isEmpty()) {
            return 0;
        }
        for (String part : version.split("\\.")) {
            int digits = 0;
            while (digits < part.length() && Character.isDigit(part.charAt(digits))) {
                digits++;
            }
            int number = digits == 0 ? 0 : (int) Math.min(255L, Long.parseLong(part.substring(0, Math.min(digits, 4))));
            value = (value << 8) | number;
        }
        return value;
    }

    /**
     * The four bytes of a packed version as "a.b.c.d": 0x01020304 gives "1.2.3.4".
     */
    public static String normalize(long version) {
        return ((version >> 24) & 0xff) + "." + ((version >> 16) & 0xff) + "." + ((version >> 8) & 0xff) + "." + (version & 0xff);
    }

    private static long comparable(String version) {
        if (version == null || version.isEmpty()) {
            return 0;
        }
        // Padded with zero bytes to four parts, so "1.6" compares as "1.6.0.0".
        return parseVersion(version) << 8 * Math.max(0, 4 - version.split("\\.").length);
    }

    public boolean isOlderThan(FirmwareVersion other) {
        return comparable(this.version) < comparable(other.version);
    }

    /**
     * Equal when both pack to the same number once padded to four parts, so "1.2" equals "1.2*" and "1.2.0".
     */
    @Override
    public boolean equals(Object other) {
        return other instanceof FirmwareVersion && comparable(this.version) == comparable(((FirmwareVersion) other).version);
    }

    @Override
    public int hashCode() {
        return Long.hashCode(comparable(this.version));
    }
}
