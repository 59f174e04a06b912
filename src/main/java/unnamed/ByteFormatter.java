package unnamed;

/**
 * Formats one byte as two lowercase hex digits.
 */
public final class ByteFormatter {
   private static final char[] DIGITS = "0123456789abcdef".toCharArray();

   public ByteFormatter(int flags) {
   }

   public void append(StringBuilder out, byte value) {
      out.append(DIGITS[(value >> 4) & 15]).append(DIGITS[value & 15]);
   }
}
