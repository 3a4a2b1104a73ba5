/**
 * Carries the trailer fields that parseHeader extracts from a downloaded data package.
 */
public class ResponseRecord
{
    public String key;
    public int    kind;
    public int    dataVersion;
    public int    bodyLength;
    public int   segmentCount;
    public String label;
}
