/*
 * JUnit tests that run the app on an emulated phone through Phone and check the screens, messages
 * and record stores it leaves. The tests run in name order and share one started app and its
 * stores, so each test starts from what the earlier ones left. The first test expects no data, and
 * later tests rely on the tournament stored by b. Answers come from ContentServer, used as the
 * HTTP proxy. Each test stops its server, and c and h rely on the proxy port then refusing
 * connections.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

import com.sun.net.httpserver.HttpServer;

/** mGol's jobs on one phone (MicroEmulator, Headless), in order: the first start finds no data. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MGolTest
{
    /**
     * ContentServer reads this file again on every request, so each edit made through Phone.data
     * takes effect at once.
     */
    static final File DATA = new File("stubs/tournament.txt");

    @Test
    public void a_startShowsTheNoDataMessageOverTheMenu() throws Exception
    {
        MainCanvas canvas = Phone.start();
        // On the first start the no-data message lies over the menu.
        assertEquals(10, canvas.screenState);
        assertEquals(1, canvas.previousState);
        assertEquals(Texts.menuLabels[4][0], canvas.message);
        Phone.press(canvas, Canvas.FIRE);
        assertEquals(1, canvas.screenState);
        assertFalse(canvas.dataValid);
    }

    @Test
    public void b_updateStoresTheTournament() throws Exception
    {
        MainCanvas canvas = Phone.start();
        HttpServer server = Phone.server(DATA);
        try
        {
            Phone.choose(canvas, 0);
            assertEquals(1, canvas.screenState);
            assertTrue(canvas.dataValid);
            // The stored data version, as the eight digits written in the body's trailer.
            assertEquals("00000001", ContentDownloader.readStoredValue(true, false));
            assertEquals("River Plate", canvas.teams.get(new Integer(2)));
            TableDescriptor matches = AppUtil.tables[2];
            byte[] date1 = new byte[matches.recordSize];
            assertEquals(0, AppUtil.readRecord(matches.baseId, date1, 0, matches.storeIndex));
            // Byte 0 is date 1. Then come two 5-byte rows: key 1 with teams 1 and 2 and goals 2
            // and 1, and key 2 with teams 3 and 4 and goals 0 and 0.
            assertArrayEquals(new byte[] {1, 1, 1, 2, 2, 1, 2, 3, 4, 0, 0}, Arrays.copyOf(date1, 11));
            assertTrue(canvas.bannerLoaded);
            assertEquals(1, AppUtil.bannerKind);

            String userId = canvas.userId;
            assertEquals(8, userId.length());
            // The server adds one for each user-id request, so an unchanged value after the
            // restart means no new code was asked for.
            int nextUserId = ContentServer.nextUserId;
            canvas = Phone.restart();
            assertEquals(userId, canvas.userId);
            assertTrue(canvas.dataValid);
            Phone.choose(canvas, 0);
            assertEquals(nextUserId, ContentServer.nextUserId);

            // a new banner that the server doesn't have leaves the data update good
            server.stop(0);
            server = Phone.server(Phone.data("banner 2", "dataversion 2"));
            // The more specific /ope/banners/ context takes those paths from "/", so every banner
            // request gets 404.
            server.createContext("/ope/banners/", exchange -> exchange.sendResponseHeaders(404, -1));
            Phone.choose(canvas, 0);
            assertEquals(1, canvas.screenState);
            assertEquals("00000002", ContentDownloader.readStoredValue(true, false));
            assertEquals(1, AppUtil.bannerKind);
        }
        finally
        {
            server.stop(0);
        }
    }

    @Test
    public void c_errorsReachTheUser() throws Exception
    {
        MainCanvas canvas = Phone.start();
        Phone.choose(canvas, 0);
        assertEquals(2, canvas.messageType);
        // No server listens on the proxy port left from b, so the update ends in an error-type
        // message starting with these two texts.
        assertTrue(canvas.message, canvas.message.startsWith(Texts.updateMessages[4][0] + "\n" + Texts.updateMessages[18][0]));

        // The server now answers 404 to requests for any region but 2, and the test expects
        // updateMessages[37] for that.
        HttpServer server = Phone.server(Phone.data("region 2"));
        Phone.choose(canvas, 0);
        server.stop(0);
        assertEquals(Texts.updateMessages[4][0] + "\n" + Texts.updateMessages[37][0], canvas.message);

        // a body one byte longer than its trailer says
        server = Phone.proxy(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
        server.createContext("/", exchange -> {
            byte[] body = ContentServer.answer(exchange.getRequestURI().getPath(), null, DATA);
            exchange.sendResponseHeaders(200, body.length + 1);
            // The extra leading 0 byte shifts the whole body by one, so the length in its last
            // five digits comes out one short.
            exchange.getResponseBody().write(0);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        Phone.choose(canvas, 0);
        server.stop(0);
        assertEquals(Texts.updateMessages[4][0] + "\n" + Texts.updateMessages[13][0], canvas.message);
        // The failed update leaves the data stored in b valid.
        assertTrue(canvas.dataValid);
    }

    @Test
    public void d_serverMessageFlags() throws Exception
    {
        MainCanvas canvas = Phone.start();
        // message 1 gives an information-type message, and the data still updates to version 2.
        HttpServer server = Phone.server(Phone.data("message 1 Bienvenidos", "dataversion 2"));
        Phone.choose(canvas, 0);
        server.stop(0);
        assertEquals(1, canvas.messageType);
        assertEquals("Bienvenidos", canvas.message);
        assertEquals("00000002", ContentDownloader.readStoredValue(true, false));

        server = Phone.server(Phone.data("message 9 Servicio suspendido", "dataversion 3"));
        Phone.choose(canvas, 0);
        server.stop(0);
        assertEquals(2, canvas.messageType);
        assertEquals("Servicio suspendido", canvas.message);
        // message 9 gives an error-type message, and the version stays 2 although the file says 3.
        assertEquals("00000002", ContentDownloader.readStoredValue(true, false));

        server = Phone.server(Phone.data("message 8 Datos no validos"));
        Phone.choose(canvas, 0);
        server.stop(0);
        assertEquals(2, canvas.messageType);
        assertFalse(canvas.dataValid);
        // The invalid mark from message 8 is expected to survive a restart.
        assertFalse(Phone.restart().dataValid);

        server = Phone.server(DATA);
        // A full update on a fresh start makes the data valid again across the next restart.
        Phone.choose(Phone.restart(), 0);
        server.stop(0);
        assertTrue(Phone.restart().dataValid);
    }

    @Test
    public void e_cancelStopsTheDownload() throws Exception
    {
        MainCanvas canvas = Phone.start();
        // asked opens once the server holds the request; answer keeps the reply back until the
        // test has cancelled.
        CountDownLatch asked = new CountDownLatch(1), answer = new CountDownLatch(1);
        HttpServer server = Phone.proxy(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
        server.createContext("/", exchange -> {
            asked.countDown();
            try { answer.await(); } catch (InterruptedException e) { }
            exchange.sendResponseHeaders(404, -1);
        });
        server.start();
        try
        {
            while (canvas.selected != 0)
                Phone.press(canvas, Canvas.DOWN);
            Phone.press(canvas, Canvas.FIRE);
            assertEquals(4, canvas.screenState);
            asked.await();
            // -6 during the download, while mode is 5, returns to the menu.
            canvas.keyPressed(-6);
            assertEquals(1, canvas.screenState);
            Phone.press(canvas, Canvas.FIRE);
            // Choosing item 0 again while the held request is still open is expected to give
            // menuLabels[15] rather than start an update.
            assertEquals(Texts.menuLabels[15][0], canvas.message);
            answer.countDown();
            // Releasing the held request lets the cancelled download finish, so later tests start
            // idle.
            Phone.waitIdle();
            assertTrue(ContentDownloader.isIdle());
        }
        finally
        {
            server.stop(0);
        }
    }

    @Test
    public void f_datesNewestFirst() throws Exception
    {
        MainCanvas canvas = Phone.start();
        HttpServer server = Phone.server(DATA);
        Phone.choose(canvas, 0);
        server.stop(0);
        Phone.choose(canvas, 1);
        assertEquals(2, canvas.screenState);
        assertEquals(3, canvas.dates.length);
        // Three dates, newest first; the first joins date text, name and detail.
        assertEquals("16/08/26 Fecha 3 Apertura, tercera fecha",
                     canvas.dates[0].dateText + " " + canvas.dates[0].nameText + " " + canvas.dates[0].detailText);
        assertEquals("02/08/26", canvas.dates[2].dateText);
        // Clears the texts in place; the dates screen reloads them when it finds the first date
        // empty.
        AppUtil.prepareImport(canvas.dates, 0);
        assertNull(canvas.dates[1].nameText);
        // FIRE on the dates screen goes back to the menu for the next tests.
        Phone.press(canvas, Canvas.FIRE);
    }

    @Test
    public void f_decodeRotatesOnlyPrintableAscii()
    {
        // Characters outside '!'..'~', such as the space and ñ, pass through unchanged; with from
        // 6 the first six characters stay as they are.
        assertEquals("Fecha 1 ñ~", AppUtil.decode("[zx}v F ñ5", 115, 0));
        assertEquals("[zx}v 1", AppUtil.decode("[zx}v F", 115, 6));
    }

    @Test
    public void g_automaticUpdateTellsWhichMatchChanged() throws Exception
    {
        MainCanvas canvas = Phone.start();
        HttpServer server = Phone.server(DATA);
        Phone.choose(canvas, 2);
        assertTrue(canvas.downloader.requested);
        // Each call stands for one timer tick; the first loads the full tournament and leaves the
        // menu showing.
        Phone.autoUpdate(canvas);
        assertEquals(1, canvas.screenState);
        server.stop(0);

        // Match 5 of date 3 now has 1 and -16 goals, and the tick is expected to show that match,
        // with -16 drawn as 0.
        server = Phone.server(Phone.data("match 3 5 1 3 1 -16"));
        Phone.autoUpdate(canvas);
        server.stop(0);
        assertEquals("Fecha 3\nBoca Juniors 1 - 0 Independiente", canvas.message);
        Phone.choose(canvas, 2);
        // Choosing item 2 a second time ends the automatic update.
        assertFalse(canvas.downloader.requested);
    }

    @Test
    public void h_automaticUpdateEndings() throws Exception
    {
        MainCanvas canvas = Phone.start();
        HttpServer server = Phone.server(Phone.data("playing 0"));
        Phone.choose(canvas, 2);
        Phone.autoUpdate(canvas);
        // playing 0 stops the automatic update with updateMessages[3] and clears requested.
        assertEquals(Texts.updateMessages[3][0], canvas.message);
        assertFalse(canvas.downloader.requested);

        Phone.choose(canvas, 2);
        server.stop(0);
        server = Phone.server(DATA);
        Phone.autoUpdate(canvas);
        server.stop(0);
        server = Phone.server(Phone.data("playing 0"));
        Phone.autoUpdate(canvas);
        server.stop(0);
        // After a tick that loaded the full tournament, a later playing 0 ends with
        // updateMessages[34] instead.
        assertEquals(Texts.updateMessages[34][0], canvas.message);
        assertFalse(canvas.downloader.requested);

        Phone.choose(canvas, 2);
        Phone.autoUpdate(canvas);
        assertEquals(2, canvas.messageType);
        // With no server listening, the tick fails with the connection error between these texts
        // and also clears requested.
        assertEquals(Texts.updateMessages[4][0] + "\n" + Texts.updateMessages[18][0] + "Connection refused" + Texts.updateMessages[2][0], canvas.message);
        assertFalse(canvas.downloader.requested);
    }

    @Test
    public void i_newVersionForThisDevice() throws Exception
    {
        MainCanvas canvas = Phone.start();
        StringBuffer requests = new StringBuffer();
        // The test expects the new version's address to reach this listener when the app asks the
        // platform for it.
        Message.addListener((level, title, text, e) -> requests.append(text));
        // A platform list this device does not match is expected to change nothing, leaving the
        // stored data in place.
        HttpServer server = Phone.server(Phone.data("newversion 3 downloads.example/mgol.jad Nokia"));
        Phone.choose(canvas, 0);
        server.stop(0);
        assertEquals(1, canvas.screenState);
        assertTrue(AppUtil.checkDatabase());

        server = Phone.server(Phone.data("newversion 3 downloads.example/mgol.jad Nokia Micro"));
        Phone.choose(canvas, 0);
        server.stop(0);
        // Gives the emulator time to report the request before the check.
        Thread.sleep(200);
        assertTrue(requests.toString(), requests.toString().endsWith("http://downloads.example/mgol.jad"));
        assertEquals(0, AppUtil.recordCount(AppUtil.tables[9]));
        assertNotSame(Phone.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
