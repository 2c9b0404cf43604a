package unnamed;

/**
 * Index letter of a contact name: the pinyin initial of a GBK level-1 hanzi, found by the code
 * range it falls in, the letter itself in upper case for a latin letter, "0" for anything else.
 */
final class PinyinConverter {
    /** First GBK code of each initial's range, in the order of LETTERS; level-1 hanzi end at 0xD7F9. */
    private static final int[] RANGE_STARTS = {
        0xB0A1, 0xB0C5, 0xB2C1, 0xB4EE, 0xB6EA, 0xB7A2, 0xB8C1, 0xB9FE, 0xBBF7, 0xBFA6, 0xC0AC, 0xC2E8,
        0xC4C3, 0xC5B6, 0xC5BE, 0xC6DA, 0xC8BB, 0xC8F6, 0xCBFA, 0xCDDA, 0xCEF4, 0xD1B9, 0xD4D1};
    /**
     * Holds one letter per entry of RANGE_STARTS, so the two lengths must stay equal.
     */
    private static final String LETTERS = "ABCDEFGHJKLMNOPQRSTWXYZ";

    /**
     * An empty name gives "0". A null name throws at name.length(), before the try block.
     */
    final String toPinyin(String name) {
        if (name.length() == 0) {
            return "0";
        }
        char first = Character.toUpperCase(name.charAt(0));
        if (first >= 'A' && first <= 'Z') {
            return String.valueOf(first);
        }
        try {
            byte[] bytes = name.substring(0, 1).getBytes("GBK");
            if (bytes.length == 2) {
                // Masking with 0xFF treats both signed bytes as unsigned, high byte first.
                // Example: bytes 0xB0, 0xA1 give 0xB0A1.
                int code = ((bytes[0] & 0xFF) << 8) | (bytes[1] & 0xFF);
                if (code >= RANGE_STARTS[0] && code <= 0xD7F9) {
                    int i = RANGE_STARTS.length - 1;
                    // Walks down to the last start not above code. The check above keeps i at 0 or
                    // more. Example: 0xB0C5 stops at i = 1, which gives "B".
                    while (code < RANGE_STARTS[i]) {
                        i--;
                    }
                    return LETTERS.substring(i, i + 1);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "0";
    }
}
