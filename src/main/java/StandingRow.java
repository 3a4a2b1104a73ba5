/**
 * Plain holder of a named row's played, won, drawn, lost and goal counts.
 */
public final class StandingRow
{
	public String name;
	public int id;
	public int played;
	public int won;
	public int drawn;
	public int lost;
	public int goalsFor;
	public int goalsAgainst;
}
