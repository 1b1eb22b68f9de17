/*
 * Fixed-capacity text is kept in a byte array from an offset, either one byte per char (ASCII,
 * with chars above 127 mapped through CharCodec) or two bytes per char, high byte first (UTF16).
 * Bit 0x80 of encoding marks a string as appendable. Only the (size, encoding) constructor sets
 * it, so text built from a String or taken by substring is read-only, and append calls return it
 * unchanged. The append methods write straight after the used chars without growing data.
 * Substring views share the same array, so later writes to the parent show through them.
 */
package unnamed;

public final class CompactString {
static private  String  lastText               = null;

        byte[]  data;
        int     offset;
        /**
         * Number of chars in use, not bytes; a UTF16 string uses twice this many bytes.
         */
        short   charCount;
        byte    encoding;
/**
 * Eleven slots fit ten digits plus a minus sign for appendInt; the buffer is made on first use and
 * then reused.
 */
private byte[]  digits;

static final int UTF16  = 0;
static final int ASCII  = 1;

    /**
     * Returns the byte count of the destination, not the source. A UTF16 destination uses two bytes
     * per char, big-endian.
     */
    static private int copyChars (byte[] source, int from, byte[] dest, int to, short charCount, int srcEnc, int destEnc) {
    int bytes = destEnc == UTF16? (charCount<<1) : (charCount);

    // If the encodings match, or the source is ASCII into any non-UTF16 target, the bytes are
    // copied raw. Every other case widens one source byte per char into two bytes.
    if (srcEnc == destEnc || (srcEnc == ASCII && destEnc != UTF16)) {
        System.arraycopy (source, from, dest, to, bytes);
    } else {
        // On the widening path, each source byte above 0x7F goes through CharCodec.decodeChar
        // before it is written as two bytes.
        for (int t = from; t < from + charCount; t++) {
        short chr = (short)(source[t] & 0xff);

        if (chr > 0x7F) {
            chr = CharCodec.decodeChar (chr);
        }

        dest[to++] = (byte)(chr>>8);
        dest[to++] = (byte)(chr);
        }
    }

    return bytes;
    }


    public CompactString () {
    }

    public CompactString (String text) {
    this.encoding  = ASCII;
    this.offset    = 0;
    // Each char keeps only its low byte, and because the 0x80 flag is not set, the result is
    // read-only.
    this.charCount = (short)text.length ();
    this.data      = new byte[this.charCount];

    for (int i = 0; i < this.charCount; i++) {
        this.data[i] = (byte)text.charAt (i);
    }
    }

    public CompactString (int size, int encoding) {
    // Setting bit 0x80 lets isMutable pass; capacity is size chars, and appends never enlarge it.
    this.encoding  = (byte)(encoding | 0xFFFFFF80);
    this.data      = new byte[encoding == UTF16? (size << 1) : (size)];
    this.offset    = 0;
    this.charCount = 0;
    }

    private boolean isMutable () {
    if ((this.encoding & 0xFFFFFF80) != 0) {
        return true;
    } else {
        return false;
    }
    }

    public final CompactString append (CompactString string) {
    if (!this.isMutable ())
        return this;

    int ownEncoding = this.encoding & 0x7f;
    int otherEncoding = string.encoding & 0x7f;

    // Appending a UTF16 source onto a non-UTF16 string is silently skipped, because it could not be
    // narrowed.
    if (otherEncoding == ownEncoding || otherEncoding == ASCII || ownEncoding == UTF16) {
        int usedBytes = (ownEncoding == UTF16? (this.charCount << 1) : (this.charCount));

        copyChars (string.data, string.offset, this.data, (this.offset + usedBytes), string.charCount, otherEncoding, ownEncoding);

        this.charCount += string.charCount;
    }

    return this;
    }

    public final CompactString appendString (String string) {
    if (!this.isMutable ())
        return this;

    short oldCharCount = this.charCount;

    // The count is raised before the loop, so write positions are taken from oldCharCount.
    this.charCount += string.length ();

    for (int t = 0; t < string.length (); t++) {
        char c= string.charAt (t);
        short chr = (short)c;

        if (this.isMutable ()) {
        byte encoding = (byte)(this.encoding & 0x7f);
        
        // Single-byte targets store chars above 127 as CharCodec.encodeChar results, keeping only
        // the low byte.
        if (chr > 127 && encoding != UTF16)
            chr = CharCodec.encodeChar (chr);

        int dataPos = this.offset + (encoding == UTF16? ((oldCharCount+t) << 1) : (oldCharCount+t));

        if (encoding == UTF16)
            this.data[dataPos++] = (byte)(chr>>8);

        this.data[dataPos] = (byte)(chr);
        }
    }

    return this;
    }

    public final CompactString appendInt (int value) {
    if (!this.isMutable ())
        return this;

    if (digits == null)
        digits = new byte[11];

    int start = 10;
    // Held in a long so that negating Integer.MIN_VALUE does not overflow.
    long magnitude = value;

    if (value < 0)
        magnitude = -magnitude;

    // Fills all 11 slots from the right. start ends at the highest-order nonzero digit, or stays at 10
    // for zero, so 0 yields "0" and 120 yields "120".
    for (int t = 10; t >= 0; t--) {
        this.digits[t] = (byte)((magnitude % 10) | 0x30);
        magnitude /= 10;

        if (this.digits[t] != (byte)0x30) {
        start = t;
        }
    }

    // A negative value puts '-' just left of its digits: -45 leaves digits in slots 9 and 10,
    // start moves to 8, and three chars are copied.
    if (value < 0) {
        start--;
        digits[start] = (byte)'-';
    }

    short digitCount = (short)(11-start);

    byte encoding = (byte)(this.encoding & 0x7f);
    int dataPos = this.offset + (encoding == UTF16 ? (this.charCount << 1) : (this.charCount));

    copyChars (this.digits, start, this.data, dataPos, digitCount, ASCII, encoding);
    this.charCount += digitCount;

    return this;
    }

    /**
     * Single-byte chars above 0x7F are decoded back through CharCodec; UTF16 units are returned as
     * stored.
     */
    public final char charAt (int at) {
    short chr = this.rawAt (at);

    if (chr > 0x7F && (this.encoding & 0x7F) != UTF16) {
        return (char)CharCodec.decodeChar (chr);
    }

    return (char)chr;
    }

    final short rawAt (int at) {
    short chr=0;

    if ((this.encoding & 0x7f) == UTF16) {
        // UTF16 strings store 16-bit units at two bytes per index, high byte first.
        at = this.offset + (at << 1);

        chr = (short)(((data[at  ] & 0x00ff) << 8) |
                  ((data[at+1] & 0x00ff)));

    } else {
        chr = (short)(data[this.offset + at] & 0xff);
    }

    return chr;
    }

    public final String toString () {
    StringBuffer buffer = new StringBuffer (this.charCount);

	for (int t = 0; t < this.charCount; t++) {
	    buffer.append (this.charAt (t));
	}

	return buffer.toString ();
    }

    public final int length () {
	return this.charCount;
    }

    public final int getEncoding () {
	return this.encoding & 0x7f;
    }

    public final CompactString substring (int start, int end) {
	// Builds a view, not a copy: end is exclusive and offset is scaled by bytes per char, so UTF16
	// start 2, end 5 gives offset plus 4 and 3 chars. The flag is dropped, so the view is
	// read-only.
	CompactString result = new CompactString ();

	result.encoding  = (byte)(this.encoding & 0x7f);
	int scale = result.encoding == UTF16? 2 : 1;

	result.charCount = (short)(end - start);
	result.offset    = this.offset + (start * scale);
	result.data      = this.data;

	return result;
    }

    public final void clear (int from) {
    if (!this.isMutable ())
        return;

	// Only the count is reset; the bytes stay in data until later appends overwrite them.
	this.charCount = 0;
    }

    public final int indexOf (CompactString other, int from) {
    rescan:
	for (int t = from; t <= this.charCount - other.charCount; t++) {
	    for (int c = 0; c < other.charCount; c++) {
		// Compares stored units, not decoded chars, so "abcabc" searched for "ca" from 0 returns
		// 2. An empty other never reaches the inner return, so it yields -1.
		if (this.rawAt (t + c) != other.rawAt (c))
		    continue rescan;

		if (c == other.charCount-1) {
		    return t;
		}
	    }
	}

	return -1;
    }
}
