package unnamed;

public final class ResourceInfo {

	public short flags;
	public byte kind;
	public String name;

	public byte[] data;
	public byte[] header;
	public short[] indices;

	/**
	 * The reader is not used, so every field starts out as its default.
	 */
	public ResourceInfo(DataLoader reader) {
	}
}
