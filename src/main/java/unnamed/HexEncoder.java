package unnamed;

public final class HexEncoder {
   private HexEncoder() {
   }

   /**
    * Joins the bytes, each formatted by formatter, with separator between them. Bits 2 and 3 of
    * mask (set in 30) mean that prefix and postfix take their default, the empty string.
    */
   public static String encode(byte[] bytes, String separator, String prefix, String postfix,
         ByteFormatter formatter, int mask) {
      if ((mask & 4) != 0) {
         prefix = "";
      }
      if ((mask & 8) != 0) {
         postfix = "";
      }
      StringBuilder out = new StringBuilder(prefix);
      for (int i = 0; i < bytes.length; i++) {
         if (i > 0) {
            out.append(separator);
         }
         formatter.append(out, bytes[i]);
      }
      return out.append(postfix).toString();
   }
}
