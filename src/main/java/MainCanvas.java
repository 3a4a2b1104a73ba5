/*
 * Draws and drives the app's single screen. It can show a menu, a list of dates, a message box
 * drawn over the screen beneath it, or an update view painted by the downloader over the last
 * screen. The constructor opens the stores through AppUtil and reads the user code. It then loads
 * the teams or shows the no-data message, and loadStored reads the last-update text and the
 * banner. keyPressed moves between screens through screenState. previousState remembers which
 * screen a message or the update view lies over, and the paint methods draw whichever state is
 * current.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainCanvas extends Canvas
{
	// screenState: 1 menú, 2 fechas, 4 actualización, 10 mensaje
	public mGol midlet;
	public int screenState = 1;
	public int previousState = 1;
	public boolean bannerLoaded;
	public boolean dataValid;
	public DateRecord[] dates;       // fechas que muestra la pantalla de fechas
	public boolean hasUserId;
	public String userId;
	public Hashtable teams = new Hashtable();   // número de equipo -> nombre

	ContentDownloader downloader;
	private Image banner;
	private String lastUpdate;
	/**
	 * Set when the update view must first redraw the screen beneath it; paint clears it after one
	 * full redraw.
	 */
	private boolean repaintAll;
	/**
	 * Index of the focused menu item, 0 to 3; package-visible so the tests can step to an item.
	 */
	int selected;
	private int dateIndex;
	String message;
	byte messageType;

	public MainCanvas(mGol m)
	{
		midlet = m;
		AppUtil.screen = this;
		downloader = new ContentDownloader(this);
		// If a store fails to open, the error is shown and the rest of start-up, loadStored
		// included, is skipped.
		if (AppUtil.openDatabase(false, false, false) != 0)
		{
			showMessage(AppUtil.lastError, (byte)2);
			return;
		}
		try
		{
			// Store 3 keeps the user code as record 1; any failure here just leaves hasUserId
			// false.
			AppUtil.openStore((short)3, true);
			if (AppUtil.store.getNumRecords() > 0)
			{
				userId = new String(AppUtil.store.getRecord(1));
				hasUserId = true;
			}
		}
		catch (Exception e)
		{
		}
		// Saved data marked with status 2 is refused even when its records look complete.
		AppUtil.databaseReady = AppUtil.statusFlag != 2 && AppUtil.checkDatabase();
		if (AppUtil.databaseReady)
			AppUtil.finishImport(this, false, downloader);
		else
			showMessage(Texts.menuLabels[4][AppUtil.language], (byte)1);
		loadStored();
	}

	// lo guardado que muestra el menú: fecha de la última actualización y banner
	private void loadStored()
	{
		lastUpdate = ContentDownloader.readStoredValue(false, true);
		TableDescriptor t = AppUtil.tables[10];
		// A missing banner record gives a zero-length array. Any exception while reading or
		// decoding leaves banner null and bannerLoaded false.
		byte[] data = new byte[AppUtil.recordLength(t.baseId, t.storeIndex)];
		try
		{
			AppUtil.readRecord(t.baseId, data, 0, t.storeIndex);
			banner = Image.createImage(data, 0, data.length);
			bannerLoaded = true;
		}
		catch (Exception e)
		{
			banner = null;
			bannerLoaded = false;
		}
	}

	private String[] menuItems()
	{
		// Rebuilt on every paint, because the label of item 2 follows downloader.requested.
		int l = AppUtil.language;
		return new String[] {
			Texts.menuLabels[0][l],
			Texts.generalMessages[11][l],
			Texts.menuLabels[downloader.requested ? 3 : 2][l],
			Texts.exitLabels[0][l] };
	}

	public void showMessage(String text, byte type)
	{
		message = text;
		messageType = type;
		// Only the first message stores the screen beneath it, so a second message shown over the
		// first still returns there.
		if (screenState != 10)
			previousState = screenState;
		screenState = 10;
		repaint();
	}

	public void showMatch(int date, int key, int score)
	{
		TableDescriptor t = AppUtil.tables[2];
		byte[] rec = new byte[t.recordSize];
		StringBuffer sb = new StringBuffer(new DateRecord(date - 1, false, true, false).nameText);
		// The record holds byte 0, then 5-byte rows of key, first team, second team and their two
		// goal bytes. The loop scans the whole recordSize buffer: 1 + 32 * 5 = 161, so 32 rows.
		// Only the first row whose key matches is shown after the date's name; if the record
		// cannot be read, only the name is shown.
		if (AppUtil.readRecord(t.baseId + date - 1, rec, 0, t.storeIndex) == 0)
		{
			for (int i = 1; i + t.rowSize <= rec.length; i += t.rowSize)
			{
				if (rec[i] == key)
				{
					sb.append('\n').append(teams.get(new Integer(rec[i + 1])))
					  .append(' ').append(goals(rec[i + 3])).append(" - ").append(goals(rec[i + 4]))
					  .append(' ').append(teams.get(new Integer(rec[i + 2])));
					break;
				}
			}
		}
		showMessage(sb.toString(), (byte)1);
	}

	private static String goals(byte b)
	{
		// -1 sin empezar, -16 empezado sin goles
		return b == -1 ? "-" : b == -16 ? "0" : String.valueOf(b);
	}

	public void prepareUpdate()
	{
		repaintAll = true;
	}

	public void requestRepaint()
	{
		repaint();
	}

	public void refresh(boolean all)
	{
		// The |= keeps a full redraw asked for earlier even when this call passes false.
		repaintAll |= all;
		repaint();
	}

	public void updateFinished()
	{
		loadStored();
		AppUtil.setMode((byte)0, (byte)99);
		repaint();
	}

	public void openMenu()
	{
		screenState = 1;
		repaint();
	}

	private void choose(int item)
	{
		switch (item)
		{
			case 0:
				downloader.handleKey(11);
				break;
			case 1:
				// Opening the dates screen always starts at the first date.
				dateIndex = 0;
				loadDates();
				screenState = 2;
				break;
			case 2:
				// Item 2 toggles: it cancels while an update is requested. Otherwise it asks for
				// one and schedules it only if requested became true.
				if (downloader.requested)
				{
					downloader.cancelLoad(false);
				}
				else
				{
					downloader.handleKey(12);
					if (downloader.requested)
						downloader.scheduleUpdate(0);
				}
				break;
			default:
				midlet.destroyApp(true);
				midlet.notifyDestroyed();
		}
	}

	protected void keyPressed(int keyCode)
	{
		// While mode is 5 only negative key codes act, passed on as positive bytes. Other keys are
		// dropped and nothing repaints here.
		if (AppUtil.mode == 5)
		{
			// durante la descarga la tecla izquierda (-6) cancela
			if (keyCode < 0)
				downloader.onCode((byte)-keyCode);
			return;
		}
		int action = getGameAction(keyCode);
		if (screenState == 10)
		{
			// Any key dismisses a message and returns to the screen beneath it.
			screenState = previousState;
		}
		else if (screenState == 2)
		{
			if (action == UP || action == DOWN)
			{
				int n = dates == null ? 0 : dates.length;
				// Moves with wrap-around; with 3 dates, UP from 0 gives (0 + 2) % 3 = 2. Any key
				// other than UP or DOWN goes back to the menu.
				dateIndex = n == 0 ? 0 : (dateIndex + (action == UP ? n - 1 : 1)) % n;
			}
			else
			{
				screenState = 1;
			}
		}
		else if (screenState == 1)
		{
			if (action == UP || action == DOWN)
				selected = (selected + (action == UP ? 3 : 1)) % 4;
			else if (action == FIRE)
				choose(selected);
		}
		repaint();
	}

	protected void paint(Graphics g)
	{
		if (screenState == 4)
		{
			// ContentDownloader dibuja sobre la pantalla anterior sin borrarla
			if (repaintAll)
			{
				repaintAll = false;
				// The screen beneath is redrawn only once per prepareUpdate or refresh(true);
				// later paints leave it and let the downloader draw on top.
				paintScreen(g, previousState);
			}
			downloader.paint(g);
			return;
		}
		paintScreen(g, screenState);
	}

	private void paintScreen(Graphics g, int state)
	{
		int w = getWidth();
		int h = getHeight();
		int l = AppUtil.language;
		if (state == 10)
		{
			// previousState is never 10, since showMessage skips storing it while a message is up,
			// so this recursion goes one level deep.
			paintScreen(g, previousState);
			int color = messageType == 2 ? 0xc00000 : 0x4c69c8;
			g.setColor(0xffffff);
			g.fillRect(6, 20, w - 12, h - 40);
			g.setColor(color);
			g.drawRect(6, 20, w - 12, h - 40);
			// Long message text is clipped to the box, and the full clip is restored afterwards
			// for later drawing.
			g.setClip(6, 20, w - 12, h - 40);
			AppUtil.drawText(g, message, 10, 36, 0x0, w - 20, Font.STYLE_PLAIN);
			g.setClip(0, 0, w, h);
			return;
		}
		g.setColor(0xffffff);
		g.fillRect(0, 0, w, h);
		g.setColor(0x4c69c8);
		g.fillRect(0, 0, w, 16);
		int y = 30;
		if (state == 2)
		{
			AppUtil.drawText(g, Texts.generalMessages[11][l], 4, 13, 0xffffff, 0, Font.STYLE_BOLD);
			// Reloads when prepareImport has cleared the texts of the loaded dates.
			if (dates == null || (dates.length > 0 && dates[0].dateText == null))
				loadDates();
			if (dates.length == 0)
			{
				AppUtil.drawText(g, Texts.matchLabels[1][l], 4, y, 0x0, w - 8, Font.STYLE_PLAIN);
				return;
			}
			// Shows up to 5 dates with the focused one third where possible. With 8 dates and
			// index 6, min(4, 3) = 3 gives rows 3 to 7; with 3 dates the start is 0.
			int first = Math.max(0, Math.min(dateIndex - 2, dates.length - 5));
			for (int i = first; i < dates.length && i < first + 5; i++)
			{
				if (i == dateIndex)
				{
					g.setColor(0xbfc6d1);
					// Text is drawn from its baseline, so the bar starts 12 pixels above it.
					g.fillRect(0, y - 12, w, 15);
				}
				y = AppUtil.drawText(g, dates[i].dateText + " " + dates[i].nameText, 4, y, 0x0, 0, Font.STYLE_PLAIN);
			}
			AppUtil.drawText(g, dates[dateIndex].detailText, 4, y + 6, 0x404040, w - 8, Font.STYLE_PLAIN);
			return;
		}
		AppUtil.drawText(g, "mGol", 4, 13, 0xffffff, 0, Font.STYLE_BOLD);
		if (banner != null)
		{
			g.drawImage(banner, w / 2, 18, Graphics.TOP | Graphics.HCENTER);
			// The menu list starts below the banner, which is drawn from y 18.
			y += banner.getHeight();
		}
		String[] items = menuItems();
		for (int i = 0; i < items.length; i++)
		{
			if (i == selected)
			{
				g.setColor(0xbfc6d1);
				g.fillRect(0, y - 12, w, 15);
			}
			y = AppUtil.drawText(g, items[i], 8, y, 0x0, 0, i == selected ? Font.STYLE_BOLD : Font.STYLE_PLAIN);
		}
		// The last-update text is shown only when the data is valid; otherwise a fixed label takes
		// its place.
		AppUtil.drawText(g, Texts.menuLabels[11][l] + "\n" + (dataValid ? lastUpdate : Texts.menuLabels[12][l]),
		                 4, y + 8, 0x404040, w - 8, Font.STYLE_PLAIN);
	}

	private void loadDates()
	{
		int n = AppUtil.recordCount(AppUtil.tables[9]);
		dates = new DateRecord[n];
		for (int i = 0; i < n; i++)
			dates[i] = new DateRecord(i, true, true, true);
		// The tests expect the newest date first after this sort.
		DateRecord.sortByDate(dates, 0, n);
		// Keeps the focus in range when the list has shrunk; with no dates it stays 0.
		if (dateIndex >= n)
			dateIndex = 0;
	}
}
