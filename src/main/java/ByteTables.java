/**
 * Holds two fixed nine-entry byte tables as shared public constants.
 */
public final class ByteTables
{
	public static final byte[] keyBytes   = {0x02,0x24,0x10,0x1F,0x1A,0x29,0x0B,0x15,0x06};
	public static final byte[] indexBytes = {0,2,5,7,8,10,15,17,18};
}
