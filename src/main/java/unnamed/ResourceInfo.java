/*
 * Plain holder of resource fields; its constructor leaves every field at its default.
 */
package unnamed;

public final class ResourceInfo {

	public short frameRate;
	public byte kind;
	public String name;

	public byte[] partCounts;
	public byte[] header;
	public short[] indices;

	public ResourceInfo(DataLoader reader) {
	}
}
