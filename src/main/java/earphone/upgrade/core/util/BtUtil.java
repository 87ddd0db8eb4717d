/*
 * Two small helpers: bytes 0x0A and 0xFF print as 0aff, and isEmpty is true for null and for a
 * zero-length text.
 */
package earphone.upgrade.core.util;

public class BtUtil {
    /** Lower-case hex, two digits per byte, no separator. Null gives "". */
    public static String toHexString(byte[] data) {
        StringBuilder hex = new StringBuilder();
        if (data != null) {
            for (byte b : data) {
                hex.append(String.format("%02x", b & 0xff));
            }
        }
        return hex.toString();
    }

    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }
}
