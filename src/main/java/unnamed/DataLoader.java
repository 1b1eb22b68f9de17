package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

final class DataLoader {
String       sheetName;
String       sheetTitle;
ResourceInfo[] frames;
int[]              offsets;

LayoutNode[] items;
int[]              activeIndices;

private Vector lines      = new Vector ();
private int    itemCount = 0;
private boolean[] active;
private int    itemIndex;

    public final void loadBinary (String path) {
    InputStream stream = App.instance.getClass().getResourceAsStream ("/" + path);
    DataInputStream binStream = new DataInputStream (stream);

    try {
    this.sheetName = binStream.readUTF ();
    this.sheetTitle  = binStream.readUTF ();

    // The frame count is a signed byte, so at most 127 frames are read, and a negative value
    // throws.
    this.frames = new ResourceInfo[binStream.readByte ()];

    for (int t = 0; t < this.frames.length; t++) {
	ResourceInfo info = this.frames[t] = new ResourceInfo (this);

	info.name = binStream.readUTF ();

	short elements = binStream.readShort ();
	info.indices = new short[elements];
	info.data    = new byte [elements];
	info.header  = new byte [elements];

	for (int i = 0; i < info.data.length; i++) {
	    info.data[i] = binStream.readByte ();
	}

	for (int i = 0; i < info.indices.length; i++) {
	    info.indices[i] = binStream.readShort ();
	}

	for (int i = 0; i < info.header.length; i++) {
	    info.header[i] = binStream.readByte ();
	}

	info.flags = binStream.readByte ();
	info.kind = binStream.readByte ();
    }

    // A missing resource or a truncated stream stops here silently, leaving later fields null.
    this.offsets = new int[(int)binStream.readShort ()];

    for (int t = 0; t < this.offsets.length; t++) {
        this.offsets[t] = binStream.readInt ();
    }

    } catch (IOException e) {
    }
    }

    public final void loadText (String path) {
    byte[] data = App.loadBytes ("/" + path);
    String text = new String (data);

    boolean isTitleField = true;

    try {
    // Only newline-terminated lines are collected, so text after the final newline is dropped.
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
	try {
        String text2 = (String)this.lines.elementAt (t);
        String line  = text2;
	int idx;

	// Everything from // onward is a comment, and a line that starts with one is skipped.
	if ((idx = text2.indexOf ("//")) != -1) {
	    if (idx == 0) {
		line = "";
	    } else {
		line = line.substring (0, idx).trim ();
	    }
	}

	text = line;

	if (text.length () == 0)
	    continue;

	// The first non-empty line gives the size of items. A value of 0 is skipped, so the next line
	// is tried as the count.
	if (isTitleField) { /// First line gives the item count
        int itemCount = Integer.parseInt (text);

	    if (itemCount == 0)
		continue;	    

	    this.items = new LayoutNode[itemCount];
	    this.active = new boolean[itemCount];
	    isTitleField = false;
	    continue;
	}

	this.parseLine (text);

        } catch (Exception e) {
        e.printStackTrace ();
        }
    }

    this.activeIndices = new int[this.itemCount];
    
    for (int t = 0, c = 0; t < this.itemIndex; t++) {
    if (this.active[t]) {
        this.activeIndices[c++] = t;
    }
    }

    this.lines.removeAllElements ();
    }

    /// This is the parser
private void parseLine (String row) {
String[] items;

    if ((items = splitString (row, ":")) != null) {
    // "name:scale" makes a top-level node. "parent:name:scale" attaches a child to the first free
    // child slot of every earlier node with that name.
    if (items.length == 2) { /// LayoutNode
	String  cc   = (items[0]).trim (); /// name
	int scale = Integer.parseInt ((items[1]).trim ());
	this.items[this.itemIndex] = new LayoutNode (cc, scale);
	this.active[this.itemIndex] = true;
	this.itemIndex++;
	this.itemCount++;
    } else
    if (items.length == 3) { /// Child Object
	String  parance = (items[0]).trim (); /// parent
	String  cc      = (items[1]).trim (); /// name
	int scale       = Integer.parseInt ((items[2]).trim ());

	this.items[this.itemIndex] = new LayoutNode (cc, scale);

	for (int M = 0; M < this.itemIndex; M++) {
	    if (this.items[M].name.equals (parance)) {
		for (int V = 0; V < this.items[M].children.length; V++) {
                if (this.items[M].children[V] == null) {
                    this.items[M].children[V] = this.items[this.itemIndex];
                    this.items[this.itemIndex].parent = this.items[M];
                    break;
                }
		}
	    }
	}

	this.itemIndex++;
    }
    }
    }

private static String[] splitString (final String s, String delim) {
try {
final String m_delimiter = delim;

final String m_string = s;

    int count     = 0;
    int m_pos_old = 0;
    int m_pos     = m_string.indexOf( m_delimiter, m_pos_old );

    while( m_pos != -1 ) {
        m_pos = m_string.indexOf( m_delimiter, m_pos + m_delimiter.length() );
        count++;
    }

    // The result holds count+1 pieces, so a string with no delimiter returns itself as the only
    // element.
    String m_result[] = new String[count+1];
    count = 0;

    m_pos_old = 0;
    m_pos = m_string.indexOf( m_delimiter, m_pos_old );

    while( m_pos != -1 ) {
    m_result[count] = m_string.substring( m_pos_old, m_pos );
    m_pos_old = m_pos+m_delimiter.length();

    m_pos = m_string.indexOf( m_delimiter, m_pos_old );
    count++;
    }

    m_result[count] = m_string.substring( m_pos_old, m_string.length() );

    return m_result;
} catch (Exception e) {
}

return null;
}
}
