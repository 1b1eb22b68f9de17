/*
 * Generates pseudo-random ints with the ISAAC algorithm. seed fills the 256-word memory by a fixed
 * mixing of constants, and mix turns memory into a batch of 256 results. nextInt hands the results
 * out from the last index down and runs mix again when the batch is used up. The seed takes no
 * outside input, so every instance returns the same sequence.
 */
package unnamed;

public final class IsaacRandom {

    /**
     * Results left in the current batch; nextInt reads results[count] after decrementing.
     */
    private int count;
    private int[] results;
    private int[] memory;
    /**
     * randA, randB and randC are the accumulator, the last result and the batch counter that carry
     * state from one mix call to the next.
     */
    private int randA;
    private int randB;
    private int randC;

    public IsaacRandom() {
        this.memory = new int[256];
        this.results = new int[256];
        this.seed(false);
    }

    // Generates the next 256 results; the memory is walked in two halves of 128 words.
    private void mix() {
        // randC grows by one per batch, so the batch counter feeds a different value into each
        // batch.
        this.randB += ++this.randC;
        int i = 0;
        int j = 128;
        int x;
        int y;
        // The first pass updates words 0 to 127 while reading the second half through j starting
        // at 128; the pass below swaps the halves. Each loop step handles four words with shifts
        // of 13 left, 6 right, 2 left and 16 right.
        while (i < 128) {
            x = this.memory[i];
            this.randA ^= this.randA << 13;
            this.randA += this.memory[j++];
            // (x & 0x3FC) >> 2 takes bits 2 to 9 of x as an index from 0 to 255; for x = 0x1234 it
            // is 0x234 >> 2, index 141. The result line uses bits 10 to 17 of y the same way.
            this.memory[i] = y = this.memory[(x & 0x3FC) >> 2] + this.randA + this.randB;
            this.results[i++] = this.randB = this.memory[(y >> 8 & 0x3FC) >> 2] + x;
            x = this.memory[i];
            this.randA ^= this.randA >>> 6;
            this.randA += this.memory[j++];
            this.memory[i] = y = this.memory[(x & 0x3FC) >> 2] + this.randA + this.randB;
            this.results[i++] = this.randB = this.memory[(y >> 8 & 0x3FC) >> 2] + x;
            x = this.memory[i];
            this.randA ^= this.randA << 2;
            this.randA += this.memory[j++];
            this.memory[i] = y = this.memory[(x & 0x3FC) >> 2] + this.randA + this.randB;
            this.results[i++] = this.randB = this.memory[(y >> 8 & 0x3FC) >> 2] + x;
            x = this.memory[i];
            this.randA ^= this.randA >>> 16;
            this.randA += this.memory[j++];
            this.memory[i] = y = this.memory[(x & 0x3FC) >> 2] + this.randA + this.randB;
            this.results[i++] = this.randB = this.memory[(y >> 8 & 0x3FC) >> 2] + x;
        }
        j = 0;
        while (j < 128) {
            x = this.memory[i];
            this.randA ^= this.randA << 13;
            this.randA += this.memory[j++];
            this.memory[i] = y = this.memory[(x & 0x3FC) >> 2] + this.randA + this.randB;
            this.results[i++] = this.randB = this.memory[(y >> 8 & 0x3FC) >> 2] + x;
            x = this.memory[i];
            this.randA ^= this.randA >>> 6;
            this.randA += this.memory[j++];
            this.memory[i] = y = this.memory[(x & 0x3FC) >> 2] + this.randA + this.randB;
            this.results[i++] = this.randB = this.memory[(y >> 8 & 0x3FC) >> 2] + x;
            x = this.memory[i];
            this.randA ^= this.randA << 2;
            this.randA += this.memory[j++];
            this.memory[i] = y = this.memory[(x & 0x3FC) >> 2] + this.randA + this.randB;
            this.results[i++] = this.randB = this.memory[(y >> 8 & 0x3FC) >> 2] + x;
            x = this.memory[i];
            this.randA ^= this.randA >>> 16;
            this.randA += this.memory[j++];
            this.memory[i] = y = this.memory[(x & 0x3FC) >> 2] + this.randA + this.randB;
            this.results[i++] = this.randB = this.memory[(y >> 8 & 0x3FC) >> 2] + x;
        }
    }

    private void seed(final boolean flag) {
        // all eight mixing words start at the golden ratio
        int a = -1640531527;
        int b = -1640531527;
        int c = -1640531527;
        int d = -1640531527;
        int e = -1640531527;
        int f = -1640531527;
        int g = -1640531527;
        int h = -1640531527;
        // Four scrambling rounds run before any word is stored.
        for (int round = 0; round < 4; round++) {
            a ^= b << 11; d += a; b += c;
            b ^= c >>> 2; e += b; c += d;
            c ^= d << 8; f += c; d += e;
            d ^= e >>> 16; g += d; e += f;
            e ^= f << 10; h += e; f += g;
            f ^= g >>> 4; a += f; g += h;
            g ^= h << 8; b += g; h += a;
            h ^= a >>> 9; c += h; a += b;
        }
        // Each pass scrambles the eight words again and stores them as the next eight memory
        // words, so 32 passes fill all 256.
        for (int i = 0; i < 256; i += 8) {
            a ^= b << 11; d += a; b += c;
            b ^= c >>> 2; e += b; c += d;
            c ^= d << 8; f += c; d += e;
            d ^= e >>> 16; g += d; e += f;
            e ^= f << 10; h += e; f += g;
            f ^= g >>> 4; a += f; g += h;
            g ^= h << 8; b += g; h += a;
            h ^= a >>> 9; c += h; a += b;
            this.memory[i] = a;
            this.memory[i + 1] = b;
            this.memory[i + 2] = c;
            this.memory[i + 3] = d;
            this.memory[i + 4] = e;
            this.memory[i + 5] = f;
            this.memory[i + 6] = g;
            this.memory[i + 7] = h;
        }
        // The first batch is generated now, so nextInt can read at once.
        this.mix();
        this.count = 256;
    }

    public final int nextInt() {
        // The test uses the old count: after seeding count is 256, so the first call returns
        // results[255] and the 256th returns results[0]. The 257th sees 0, mixes a new batch,
        // returns its results[255] and leaves count at 255.
        if (0 == this.count--) {
            this.mix();
            this.count = 255;
        }
        return this.results[this.count];
    }
}
