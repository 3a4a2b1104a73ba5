/**
 * Plain holder pairing a text with a label and an ordering number.
 */
public final class TextEntry
{
	public String text;
	public String label;
	public int order;
}
