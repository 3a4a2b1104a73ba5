/*
 * Holds the app's shared state in static fields and wraps four MIDP record stores. open caches one
 * RecordStore per index. readRecord, recordLength and writeRecord address records by id within a
 * store, and the tables array maps each data table to its first record id and its store.
 * openDatabase reopens stores 0 to 2 and loads statusFlag and bannerKind from settings records in
 * store 0. finishImport rebuilds the team map from store 1 and marks the data valid through
 * setStatusFlag. The other methods decode server text, pad and parse numbers, and draw wrapped
 * text.
 */
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class AppUtil
{
	public static int     language       = 0;     // 0 español, 1 portugués
	public static String  regionCode     = "1";
	public static String  lastError;
	public static byte    mode           = 0;     // 5: descarga en curso
	public static boolean databaseReady  = false;
	public static int     bannerKind     = 0;
	public static int     statusFlag     = 0;     // 2: los datos guardados no son válidos
	public static Canvas  screen;
	public static RecordStore store;               // último store abierto

	public static int statusIndex = 0;
	/**
	 * Built once when the class loads, from the value language has at that moment, so a later
	 * change of language does not change these texts; tables below is built the same way.
	 */
	public static final String[] statusMessages =
	{
		Texts.updateMessages[7][language],
		Texts.updateMessages[0][language]
	};

	// stores: 0 PRINCIPAL (sesión, configuración, banner), 1 TABLAS, 2 NOTICIAS, 3 código de usuario
	private static final String[] storeNames = {"PRINCIPAL", "TABLAS", "NOTICIAS", "USUARIO"};
	/**
	 * One slot per storeNames entry. open fills a slot once and then reuses it; only openDatabase
	 * empties a slot, after closing its store.
	 */
	private static final RecordStore[] stores = new RecordStore[4];

	public static final int sessionRecordId  = 1;
	public static final int settingsRecordId = 2;   // +0 estado de los datos, +7 tipo de banner

	/**
	 * Each entry gives name, first record id, store index, record size and row size. Store 1 holds
	 * several tables at ids 1, 65, 129 and so on up to 449, 64 ids apart. Entry 0 is the 57-byte
	 * session record and entry 10 is record 10 of store 0, just past the settings bytes read from
	 * ids 2 and 9.
	 */
	public static final TableDescriptor[] tables =
	{
	/*0 */new TableDescriptor(Texts.generalMessages[10][language], sessionRecordId, 0, 57, 0),
	/*1 */new TableDescriptor(Texts.generalMessages[15][language],   1, 1, 0, 0),
	/*2 */new TableDescriptor(Texts.generalMessages[12][language],  65, 1, 161, 5),
	/*3 */new TableDescriptor(Texts.generalMessages[13][language], 193, 1, 0, 0),
	/*4 */new TableDescriptor(Texts.generalMessages[14][language], 257, 1, 0, 0),
	/*5 */new TableDescriptor(Texts.generalMessages[16][language],   1, 2, 0, 0),
	/*6 */new TableDescriptor(Texts.generalMessages[27][language], 321, 1, 0, 0),
	/*7 */new TableDescriptor(Texts.tableLabels[0][language],      385, 1, 0, 0),
	/*8 */new TableDescriptor(Texts.tableLabels[1][language],      449, 1, 0, 0),
	/*9 */new TableDescriptor(Texts.generalMessages[11][language], 129, 1, 0, 0),
	/*10*/new TableDescriptor(Texts.generalMessages[10][language], settingsRecordId + 8, 0, 0, 0)
	};

	public static void openStore(short n, boolean create) throws RecordStoreException
	{
		// The opened store is also left in store, so the caller can use it directly; index 3
		// reaches the store that openDatabase never touches.
		store = open(n, create);
	}

	private static RecordStore open(int n, boolean create) throws RecordStoreException
	{
		// create only matters on the first open of an index; later calls return the cached store
		// whatever create says.
		if (stores[n] == null)
			stores[n] = RecordStore.openRecordStore(storeNames[n], create);
		return stores[n];
	}

	// abre los tres stores; los que se indican se borran antes
	public static int openDatabase(boolean resetMain, boolean resetTables, boolean resetNews)
	{
		boolean[] reset = {resetMain, resetTables, resetNews};
		// Only stores 0 to 2 are handled here; store 3 keeps its data across resets.
		for (short i = 0; i < 3; i++)
		{
			try
			{
				if (reset[i])
				{
					if (stores[i] != null)
						stores[i].closeRecordStore();
					stores[i] = null;
					// Deleting fails when the store does not exist yet; that failure is ignored so
					// the open below still creates an empty store.
					try { RecordStore.deleteRecordStore(storeNames[i]); } catch (RecordStoreException e) {}
				}
				open(i, true);
			}
			catch (Exception e)
			{
				lastError = Texts.generalMessages[6 + i][language];
				// Store 0 fails as -6, store 1 as -7 and store 2 as -8, with the matching message
				// in lastError; stores after the failing one are not opened.
				return -6 - i;
			}
		}
		// Record 2 holds the data status and record 9 the banner kind; a missing record reads as
		// 0.
		statusFlag = readSetting(0);
		bannerKind = readSetting(7);
		return 0;
	}

	private static int readSetting(int n)
	{
		byte[] b = new byte[1];
		// Only byte 0 of the record is returned; any exception gives 0.
		return readRecord(settingsRecordId + n, b, 0, 0) == 0 ? b[0] : 0;
	}

	public static int readRecord(int id, byte[] buf, int off, int storeIndex)
	{
		try
		{
			// Copies the record into buf from off; 0 on success, -1 on any exception such as a
			// missing id.
			open(storeIndex, true).getRecord(id, buf, off);
			return 0;
		}
		catch (Exception e)
		{
			return -1;
		}
	}

	public static int recordLength(int id, int storeIndex)
	{
		try
		{
			// The same 0 comes back for an empty record and for one that cannot be read, so
			// callers cannot tell these apart.
			return open(storeIndex, true).getRecordSize(id);
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	// cantidad de records seguidos, desde el primero, que tiene la tabla
	public static int recordCount(TableDescriptor table)
	{
		int n = 0;
		// Counts ids from baseId until the first length of 0. If records 129 to 131 of store 1
		// hold data and 132 is missing or empty, the table at entry 9 has 3 records.
		while (recordLength(table.baseId + n, table.storeIndex) > 0)
			n++;
		return n;
	}

	public static int writeRecord(int id, byte[] data, int off, int len, int storeIndex)
	{
		RecordStore rs;
		try
		{
			rs = open(storeIndex, true);
		}
		catch (Exception e)
		{
			lastError = Texts.generalMessages[9][language] + storeIndex;
			// -2 means the store could not be opened, -1 that the write itself failed.
			return -2;
		}
		try
		{
			// addRecord hands out ids in order, so empty records are added until id exists. With
			// next id 5 and id 7, records 5, 6 and 7 are added empty and 7 is then overwritten.
			// Empty filler records have length 0 and so end recordCount for a table.
			while (rs.getNextRecordID() <= id)
				rs.addRecord(null, 0, 0);
			rs.setRecord(id, data, off, len);
			return 0;
		}
		catch (Exception e)
		{
			lastError = Texts.generalMessages[25][language] + storeIndex + Texts.generalMessages[26][language] + id;
			return -1;
		}
	}

	public static int writeBytes(int id, int len, byte[] data)
	{
		// Always writes to store 0, from offset 0 of data.
		return writeRecord(id, data, 0, len, 0);
	}

	public static void setStatusFlag(int flag)
	{
		statusFlag = flag;
		// Stored as one byte in record 2, which openDatabase reads back at the next start. Flag 2
		// also clears databaseReady at once.
		writeBytes(settingsRecordId, 1, new byte[] {(byte)flag});
		if (flag == 2)
			databaseReady = false;
	}

	// fin de una secuencia de lectura
	public static void finish()
	{
		collectGarbage();
	}

	public static void clearData()
	{
		// Stores 0 to 2 are deleted and recreated; store 3 is kept.
		openDatabase(true, true, true);
		databaseReady = false;
	}

	// libera los textos de las fechas que tiene la pantalla antes de importar
	public static void prepareImport(DateRecord[] dates, int from)
	{
		for (int i = from; dates != null && i < dates.length; i++)
			dates[i].clearTexts();
		// Runs after the texts are dropped, so their memory can be reclaimed before the import.
		collectGarbage();
	}

	public static boolean checkDatabase()
	{
		// Data counts as present only when the session record has exactly the 57 bytes of
		// tables[0] and the table at entry 9 has at least one record.
		return recordLength(sessionRecordId, 0) == tables[0].recordSize &&
		       recordCount(tables[9]) > 0;
	}

	// carga los equipos (número -> nombre) y deja los datos como válidos
	public static void finishImport(MainCanvas canvas, boolean firstLoad, ContentDownloader downloader)
	{
		TableDescriptor t = tables[1];
		int n = recordCount(t);
		Hashtable teams = new Hashtable();
		for (int i = 0; i < n; i++)
		{
			// Byte 0 of each record is the team number. The rest is its name, rotated with key 115
			// and padded with spaces that trim removes.
			byte[] rec = new byte[recordLength(t.baseId + i, t.storeIndex)];
			readRecord(t.baseId + i, rec, 0, t.storeIndex);
			teams.put(new Integer(rec[0]), decode(new String(rec, 1, rec.length - 1).trim(), 115, 0));
			if (firstLoad)
				downloader.setProgress((i + 1) * 100 / n);
		}
		// The map is swapped in only after every record is read. Status 0 is then saved, so the
		// next start accepts the data.
		canvas.teams = teams;
		setStatusFlag(0);
		canvas.dataValid = true;
	}

	public static void prepareAutoUpdate()
	{
		statusIndex = 1;
		collectGarbage();
	}

	// los textos del servidor llegan rotados key posiciones dentro de '!'..'~'
	public static String decode(String text, int key, int from)
	{
		StringBuffer sb = new StringBuffer(text);
		for (int i = from; i < sb.length(); i++)
		{
			char c = sb.charAt(i);
			if (c >= '!' && c <= '~')
				sb.setCharAt(i, (char)('!' + (c - '!' + 94 - key % 94) % 94));
		}
		return sb.toString();
	}

	public static String pad(String s, int n, char c)
	{
		StringBuffer sb = new StringBuffer();
		// Left-pads up to n characters: pad("7", 3, '0') gives "007". A string of n or more
		// characters comes back unchanged.
		for (int i = s.length(); i < n; i++)
			sb.append(c);
		return sb.append(s).toString();
	}

	public static String formatCode(String s, int n)
	{
		return pad(s, n, '0');
	}

	public static int parseNumber(byte[] buf, int at, int len)
	{
		int value = 0;
		for (int i = at; i < at + len; i++)
		{
			// Any non-digit, or a range that runs past buf, gives -1, and len 0 gives 0; the bytes
			// "0123" give 123.
			if (i >= buf.length || buf[i] < '0' || buf[i] > '9')
				return -1;
			value = value * 10 + buf[i] - '0';
		}
		return value;
	}

	public static String getDeviceId()
	{
		String id = System.getProperty("microedition.platform");
		// An empty string stands in when the platform property is not set.
		return id == null ? "" : id;
	}

	public static Image loadImage(long id)
	{
		try
		{
			return Image.createImage("/image" + id + ".png");
		}
		catch (IOException e)
		{
			// A missing resource gives a blank 122 by 40 image instead of an exception.
			return Image.createImage(122, 40);
		}
	}

	public static int getScreenWidth()
	{
		return screen.getWidth();
	}

	public static int getScreenHeight()
	{
		return screen.getHeight();
	}

	// dibuja el texto desde la línea base y; con width > 0 corta las líneas a ese ancho.
	// Devuelve la línea base siguiente.
	public static int drawText(Graphics g, String text, int x, int y, int color, int width, int style)
	{
		Font font = Font.getFont(Font.FACE_SYSTEM, style, Font.SIZE_SMALL);
		g.setFont(font);
		g.setColor(color);
		int start = 0;
		while (start < text.length())
		{
			// Each pass draws one line, ending at the next newline or at the end of the text.
			int end = text.indexOf('\n', start);
			if (end < 0)
				end = text.length();
			if (width > 0)
			{
				int cut = start;
				// Keeps the last space, or the line end, at which the text from start still fits
				// within width. A line with no such point is drawn whole, even past width.
				for (int i = start + 1; i <= end; i++)
				{
					if ((i == end || text.charAt(i) == ' ') && font.substringWidth(text, start, i - start) <= width)
						cut = i;
				}
				if (cut > start)
					end = cut;
			}
			g.drawSubstring(text, start, end - start, x, y, Graphics.BASELINE | Graphics.LEFT);
			// y is a baseline, so it moves down one font height per drawn line.
			y += font.getHeight();
			// Skips the newline or the space where the line was cut, so a wrapped line does not
			// start with a space.
			start = end + 1;
		}
		return y;
	}

	public static void collectGarbage()
	{
		System.gc();
	}

	// mode 5: descarga en curso (la tecla de cancelar llega a onCode); item: ítem con foco, 99 ninguno
	public static void setMode(byte m, byte item)
	{
		mode = m;
	}
}
