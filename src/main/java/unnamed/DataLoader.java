/*
 * Loads two resource formats. loadBinary reads a data stream holding two names, a byte-counted
 * list of ResourceInfo records and a short-counted int table for frameData; an IOException stops
 * reading and keeps whatever was already filled. loadText splits a text file into trimmed lines
 * and drops // comments and blank lines. The first remaining number is taken as the item count,
 * and each later line goes to parseLine, which builds LayoutNode entries and parent links.
 * activeIndices finally lists the slots of the top-level nodes.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

final class DataLoader {
String       sheetName;
String       layoutName;
ResourceInfo[] clips;
int[]              frameData;

LayoutNode[] items;
/**
 * Slots in items that hold top-level nodes, in file order.
 */
int[]              activeIndices;

private Vector lines      = new Vector ();
private int    activeCount = 0;
private boolean[] active;
/**
 * Next free slot in items, and so also the number of nodes parsed.
 */
private int    itemIndex;

    public final void loadBinary (String path) {
    // The leading slash resolves path from the classpath root.
    InputStream stream = App.instance.getClass().getResourceAsStream ("/" + path);
    DataInputStream binStream = new DataInputStream (stream);

    try {
    this.sheetName = binStream.readUTF ();
    this.layoutName  = binStream.readUTF ();

    this.clips = new ResourceInfo[binStream.readByte ()];

    for (int t = 0; t < this.clips.length; t++) {
	ResourceInfo info = this.clips[t] = new ResourceInfo (this);

	info.name = binStream.readUTF ();

	short elements = binStream.readShort ();
	info.indices = new short[elements];
	info.partCounts = new byte [elements];
	info.header  = new byte [elements];

	// Each record stores all part counts, then all indices, then all header bytes, followed by
	// frame rate and kind.
	for (int i = 0; i < info.partCounts.length; i++) {
	    info.partCounts[i] = binStream.readByte ();
	}

	for (int i = 0; i < info.indices.length; i++) {
	    info.indices[i] = binStream.readShort ();
	}

	for (int i = 0; i < info.header.length; i++) {
	    info.header[i] = binStream.readByte ();
	}

	info.frameRate = binStream.readByte ();
	info.kind = binStream.readByte ();
    }

    this.frameData = new int[binStream.readShort ()];

    for (int t = 0; t < this.frameData.length; t++) {
        this.frameData[t] = binStream.readInt ();
    }

    } catch (IOException e) {
    }
    }

    public final void loadText (String path) {
    byte[] data = App.loadBytes ("/" + path);
    String text = new String (data);

    boolean expectingCount = true;

    try {
    // Each line runs from prev up to the next newline. prev stays on the newline itself, which
    // trim removes, and any text after the last newline is never taken.
    for (int pos = 0, prev = 0; (pos = (text.indexOf ("\n", pos))) != -1; prev = pos, pos += 1) {
        String line = new String (text.toCharArray (), prev, pos-prev);

        line = line.trim ();
        this.lines.addElement (line);
    }
    } catch (Exception e) {
    e.printStackTrace ();
    }

    this.itemIndex = 0;

    for (int t = 0; t < this.lines.size (); t++) {
	// The try covers one line at a time, so a bad number or a missing field prints a trace and
	// only that line is lost.
	try {
        String line = (String)this.lines.elementAt (t);
	int commentStart;

	if ((commentStart = line.indexOf ("//")) != -1) {
	    if (commentStart == 0) {
		line = "";
	    } else {
		line = line.substring (0, commentStart).trim ();
	    }
	}

	if (line.length () == 0)
	    continue;

	if (expectingCount) { /// First line gives the item count
        int itemCount = Integer.parseInt (line);

	    // A count of zero is skipped, so the next nonblank line is read as the count again.
	    if (itemCount == 0)
		continue;	    

	    this.items = new LayoutNode[itemCount];
	    this.active = new boolean[itemCount];
	    expectingCount = false;
	    continue;
	}

	this.parseLine (line);

        } catch (Exception e) {
        e.printStackTrace ();
        }
    }

    this.activeIndices = new int[this.activeCount];
    
    for (int t = 0, c = 0; t < this.itemIndex; t++) {
    if (this.active[t]) {
        this.activeIndices[c++] = t;
    }
    }

    // The lines are held in a field, so they are cleared to keep a later loadText from parsing
    // them again.
    this.lines.removeAllElements ();
    }

    /// This is the parser
private void parseLine (String row) {
String[] fields;

    if ((fields = splitString (row, ":")) != null) {
    // "name:children" makes a top-level node. "parent:name:children" attaches a child to the first free
    // child slot of every earlier node with that name.
    if (fields.length == 2) { /// LayoutNode
	String  name = (fields[0]).trim (); /// name
	int childCount = Integer.parseInt ((fields[1]).trim ());
	this.items[this.itemIndex] = new LayoutNode (name, childCount);
	this.active[this.itemIndex] = true;
	this.itemIndex++;
	this.activeCount++;
    } else
    if (fields.length == 3) { /// Child Object
	String  parentName = (fields[0]).trim (); /// parent
	String  name       = (fields[1]).trim (); /// name
	int childCount  = Integer.parseInt ((fields[2]).trim ());

	// Child nodes are never marked active, so activeIndices leaves them out.
	this.items[this.itemIndex] = new LayoutNode (name, childCount);

	// Only earlier nodes are searched, so a parent must come before its children; a child that
	// finds no free slot is stored but not linked.
	for (int p = 0; p < this.itemIndex; p++) {
	    if (this.items[p].name.equals (parentName)) {
		for (int slot = 0; slot < this.items[p].children.length; slot++) {
                if (this.items[p].children[slot] == null) {
                    this.items[p].children[slot] = this.items[this.itemIndex];
                    this.items[this.itemIndex].parent = this.items[p];
                    break;
                }
		}
	    }
	}

	this.itemIndex++;
    }
    }
    }

/**
 * Counts the delimiters, then cuts count + 1 pieces and keeps empty ones: "a::b" gives {"a", "",
 * "b"}. Any exception yields null, which parseLine ignores.
 */
private static String[] splitString (final String s, String delim) {
try {
    int count     = 0;
    int start = 0;
    int pos     = s.indexOf( delim, start );

    while( pos != -1 ) {
        pos = s.indexOf( delim, pos + delim.length() );
        count++;
    }

    String result[] = new String[count+1];
    count = 0;

    start = 0;
    pos = s.indexOf( delim, start );

    while( pos != -1 ) {
    result[count] = s.substring( start, pos );
    start = pos+delim.length();

    pos = s.indexOf( delim, start );
    count++;
    }

    result[count] = s.substring( start, s.length() );

    return result;
} catch (Exception e) {
}

return null;
}
}
