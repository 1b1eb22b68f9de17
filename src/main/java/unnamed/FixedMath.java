/*
 * Supplies 16.16 fixed-point helpers: a sine lookup with interpolation, clamped linear
 * interpolation and a decimal string parser. loadTables must run before sine, because the tables
 * start null, and it needs App.instance to be set. It reads /math.bin as a big-endian short count
 * followed by that many ints for the sine table. It then reads a short count and a short extra
 * count, followed by their combined number of ints for the second table. A read error is
 * swallowed, which leaves the tables null or zero-filled past the failure.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class FixedMath {
    private static int[] sineTable;
    private static int[] cosineTable;

    public FixedMath() {
    }

    public static final void loadTables() {
        InputStream input = App.instance.getClass().getResourceAsStream("/math.bin");
        DataInputStream in = new DataInputStream(input);
        try {
            short length = in.readShort();
            sineTable = new int[length];
            for (int i = 0; i < length; i++) {
                sineTable[i] = in.readInt();
            }
            length = in.readShort();
            // The second table holds length + extra entries, stored one after another.
            int extra = in.readShort();
            cosineTable = new int[length + extra];
            for (int i = 0; i < length + extra; i++) {
                cosineTable[i] = in.readInt();
            }
        }
        catch (IOException e) {
        }
    }

    // Linear interpolation between a0 and a1 by a 16.16 factor clamped to [0, 1]
    public static final int lerp(int v, int a0, int a1) {
        // When the difference is negative, the product is formed from its negation and negated
        // after the shift, so the result rounds toward zero. Example: v = 32768 (0.5), a0 = 0, a1
        // = 100 gives (100*32768)>>16 = 50.
        v = v < 0 ? 0 : (v > 65536 ? 65536 : v);
        return ((((a1 - a0) ^ v) & 0x80000000) != 0 ? -(int)(((long)(-(a1 - a0)) * (long)v) >> 16) : (int)(((long)(a1 - a0) * (long)v) >> 16)) + a0;
    }

    // Table lookup with linear interpolation between neighbouring entries
    public static final int sine(int a) {
        // Bits 16–23 pick entry i, and the low 16 bits f weigh it as table[i]*(1-f) +
        // table[i+1]*f. Because entry i+1 is read, the table needs 257 entries to cover i = 255.
        // Example: a = 0x18000 gives i = 1 and f = 0.5, the average of entries 1 and 2.
        return (((sineTable[a >> 16 & 0xFF] ^ (65536 - (a & 0xFFFF))) & 0x8000000) != 0 ? -(int)(((long)(-sineTable[a >> 16 & 0xFF]) * (long)(65536 - (a & 0xFFFF))) >> 16) : (int)(((long)sineTable[a >> 16 & 0xFF] * (long)(65536 - (a & 0xFFFF))) >> 16)) + (((sineTable[(a >> 16 & 0xFF) + 1] ^ (a & 0xFFFF)) & 0x8000000) != 0 ? -(int)(((long)(-sineTable[(a >> 16 & 0xFF) + 1]) * (long)(a & 0xFFFF)) >> 16) : (int)(((long)sineTable[(a >> 16 & 0xFF) + 1] * (long)(a & 0xFFFF)) >> 16));
    }

    /**
     * Accepts digits, a '-' anywhere and a '.', and skips all other characters. The divisor
     * becomes 1 at the point and is multiplied by 10 for each later digit. Example: "2.50" gives
     * value 250 and divisor 100, so (250<<16)/100 = 163840, which is 2.5.
     */
    public static final int parseFixed(String str) {
        long value = 0;
        int divisor = 0;
        int neg = 0;
        int i = 0;
        while (i < str.length()) {
            if (str.charAt(i) == '.') {
                divisor = 1;
            } else if (str.charAt(i) == '-') {
                neg = 1;
            } else if (str.charAt(i) >= '0' && str.charAt(i) <= '9') {
                value = (value * 10) + (long)(str.charAt(i) - '0');
                divisor *= 10;
            }
            i++;
        }
        if (neg != 0) {
            value = -value;
        }
        // With no fraction digits the divisor is 0 or 1, and the integer is simply shifted into
        // 16.16. Example: "-3" gives -(3<<16) = -196608.
        if (divisor > 1) {
            return (int)(((long)(int)value << 16) / (long)divisor);
        }
        return ((int)value) < 0 ? -(-((int)value) << 16) : ((int)value) << 16;
    }

    static {
        parseFixed("85.33333");
    }
}
