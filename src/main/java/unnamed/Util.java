/*
 * Static helpers for the loader: garbage collection with a pause, big- and little-endian reads
 * from byte arrays, bit queries and weighted random choice. They keep no state; random draws come
 * from AbstractCanvas.random.
 */
package unnamed;

public final class Util {
    /**
     * Collect garbage.
     */
    public static final void collectGarbage() {
        // Requests collection twice, then sleeps half a second and yields, so every caller blocks
        // for about 500 ms.
        try {
            System.gc();
            System.gc();
            pause(500);
            Thread.yield();
        } catch (Exception ignored) {
        }
    }

    /**
     * Pause.
     *
     * @param millis the milliseconds
     */
    public static final void pause(int millis) {
        // Any Throwable, including InterruptedException, is swallowed, so an interrupted sleep
        // just returns early.
        try {
            Thread.yield();
            Thread.sleep(millis);
            Thread.yield();
        } catch (Throwable ignored) {
        }
    }

    public static final short readShortLE(byte[] data, int offset) {
        int numBytes = 2;
        int i = 0;
        int shift = 0;
        int acum = 0;
        while (i < numBytes) {
            // Least significant byte first: bytes 0x34, 0x12 give 0x1234. Masking with 0xFF stops
            // each byte's sign extension, and the cast to short turns values above 0x7FFF
            // negative.
            acum += ((data[(offset + i)] & 0xFF) << shift);
            shift += 8;
            i++;
        }
        return (short) acum;
    }

    public static final short readShortBE(byte[] data, int offset) {
        int numBytes = 2;
        int i = 0;
        int shift = 8 * (numBytes - 1);
        int acum = 0;
        while (i < numBytes) {
            // Most significant byte first: bytes 0x12, 0x34 give 0x1234.
            acum += ((data[(offset + i)] & 0xFF) << shift);
            shift -= 8;
            i++;
        }
        return (short) acum;
    }

    public static final int readIntBE(byte[] data, int offset) {
        int numBytes = 4;
        int i = 0;
        int shift = 8 * (numBytes - 1);
        int acum = 0;
        while (i < numBytes) {
            // Shifts 24, 16, 8 and 0; the top byte sets the sign, so bytes 0xFF, 0xFF, 0xFF, 0xFE
            // read as -2. offset + 3 must lie inside data.
            acum += ((data[(offset + i)] & 0xFF) << shift);
            shift -= 8;
            i++;
        }
        return acum;
    }

    /**
     *
     * @param v the decimal value to test if a bit is set
     * @param index the index of the bit to test
     * @return boolean value that indicates if the bit is set
     */
    public static final boolean isBitSet(int v, int index) {
        return (v & (1 << index)) != 0;
    }

    public static final int lowestSetBit(int value) {
        // Returns 0 both for value 0 and when bit 0 is set; 0x50 gives 4.
        for (int bit = 0; bit < 32; bit++) {
            if ((value >> bit & 0x1) != 0) {
                return bit;
            }
        }
        return 0;
    }

    public static final int highestSetBit(int value) {
        for (int bit = 0; bit < 32; bit++) {
            // Scans from bit 31 downwards; 0x50 gives 6, and 0 also returns 0.
            if ((value << bit & 0x80000000) != 0) {
                return 31 - bit;
            }
        }
        return 0;
    }

    public static int randomInt(int min, int max) {
        return (int) randomLong(min, max);
    }

    /**
     * Choose a value from an array of weights.
     *
     * @param weights the array of weights
     * @return the index of the value else the index of the first weight that makes the running total positive
     */
    public static int pickWeighted(int[] weights) {
        // At least one running total must become positive; otherwise lastIndex stays -1 and is
        // returned.
        int totalWeight = 0;
        int lastIndex = -1;
        for (int i = 0; i < weights.length; i++) {
            totalWeight += weights[i];
            if (totalWeight > 0 && lastIndex == -1) {
                lastIndex = i;
            }
        }
        // Example: weights {0, 3, 2} give totalWeight 5 and lastIndex 1, so the draw lies in 1..5;
        // 1 to 3 pick index 1 (0 + 3 >= the draw), while 4 and 5 pick index 2.
        int index = randomInt(1, totalWeight);
        int lastWeight = 0;
        for (int i = 0; i < weights.length; i++) {
            int weight = weights[i];
            if (lastWeight + weight >= index) {
                return i;
            }
            lastWeight += weight;
        }
        return lastIndex;
    }

    private static long randomLong(long min, long max) {
        // n counts the values in the inclusive range, e.g. min 3 and max 5 give 3; a one-value
        // range returns min without a draw.
        long n = Math.abs(max - min) + 1;
        return n == 1 ? min : Math.abs(AbstractCanvas.random.nextLong()) % n + min;
    }
}
