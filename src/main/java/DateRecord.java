/**
 * Reads one date-table record through AppUtil, turning its DD/MM/YY date into a comparable number
 * and decoding the requested texts; arrays of these records can then be ordered newest first.
 */
public final class DateRecord
{
	public int    index;         // índice de record de la tabla de fechas
	private int    sortDate;      // AAMMDD
	public String dateText;      // DD/MM/YY
	public String nameText;
	public String detailText;
	
	public DateRecord(int idx, boolean bfDate, boolean bfName, boolean bfDetail)
	{
		try
		{
			int recNum = AppUtil.tables[9].baseId+idx;
			byte[] rec = new byte[AppUtil.recordLength(recNum, AppUtil.tables[9].storeIndex)];
			AppUtil.readRecord(recNum, rec, 0, AppUtil.tables[9].storeIndex);
			index = idx;
			// Bytes 1-6 holding 150324 give 15 + 3*100 + 24*10000 = 240315, so the year outweighs
			// the month and the month outweighs the day.
			sortDate = Integer.parseInt(new String(rec,  1, 2)) +
			           Integer.parseInt(new String(rec,  3, 2))*100 +
			           Integer.parseInt(new String(rec,  5, 2))*10000;
			dateText = bfDate  ? new String(rec, 1, 2) + "/" +	new String(rec, 3, 2) + "/" +
		                         new String(rec, 5, 2) : null;
			nameText = bfName  ? AppUtil.decode(new String(rec,  7,50).trim(),115,0) : null;
			detailText = bfDetail?AppUtil.decode(new String(rec, 57,rec.length-57).trim(),115,0) : null;
		}
		catch (Exception e)
		{
			// Any read or parse failure leaves sortDate at 0 and each requested text empty rather
			// than null.
			index = idx;
			sortDate = 0;
			dateText = bfDate ? "" : null;
			nameText = bfName ? "" : null;
			detailText = bfDetail ? "" : null;
		}
		// Called on both the success and the failure path.
		AppUtil.finish();
	}
	public void clearTexts()
	{
		dateText = null;
		nameText = null;
		detailText = null;
	}
	/**
	 * Selection sort over indices first to last minus one, swapping the largest remaining sortDate
	 * forward.
	 */
	public static void sortByDate(DateRecord[] v, int first, int last)
	{ // ordena la matriz de fechas por fecha descendiente
		for (int i=first; i<last-1; i++)
		{
			int max = i;
			for (int j=i+1; j<last; j++)
				if (v[j].sortDate > v[max].sortDate) max = j;
			if (max != i)
			{
				DateRecord aux = v[i];
				v[i] = v[max];
				v[max] = aux;
			}
		}
	}
}
