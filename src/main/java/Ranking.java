/**
 * Plain holder of one team's name, code, points and table position.
 */
public final class Ranking
{
	public String teamName;
	public String teamCode;
	public int points;
	public int position;
}
