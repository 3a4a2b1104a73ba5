public class ResponseRecord
{
    public String key;
    public int    kind;
    public int    size;
    public int    checksum;
    public int   segmentCount;
    public String label;
}
