package unnamed;

import kotlin.jvm.functions.Function1;

/**
 * Formats one byte as two lowercase hex digits.
 */
public final class ByteFormatter implements Function1<Byte, CharSequence> {
   @Override
   public CharSequence invoke(Byte value) {
      return String.format("%02x", value);
   }
}
