import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.sun.net.httpserver.HttpServer;

/** Test helper: mGol started in MicroEmulator as the host starts it (Headless, no window). */
final class Phone
{
    static mGol midlet;

    static synchronized MainCanvas start() throws Exception
    {
        // Headless starts only once per JVM; every later test reuses the same MIDlet and stores.
        if (midlet == null)
        {
            Headless.main(new String[] {"--usesystemclassloader", "mGol"});
            // Waits up to 5 seconds for the emulator to start mGol.
            for (int i = 0; i < 100 && !(MIDletBridge.getCurrentMIDlet() instanceof mGol); i++)
                Thread.sleep(50);
            midlet = (mGol) MIDletBridge.getCurrentMIDlet();
        }
        return midlet.cHandler;
    }

    /** mGol started again on the same record stores, as the phone does at the next start. */
    static MainCanvas restart()
    {
        // Builds a new canvas on the same record stores, as the next start would.
        return midlet.cHandler = new MainCanvas(midlet);
    }

    /** A copy of stubs/tournament.txt where each edit replaces the lines of its keyword (a match: of its date and id). */
    static File data(String... edits) throws Exception
    {
        List<String> lines = new ArrayList<>(Files.readAllLines(new File("stubs/tournament.txt").toPath(), StandardCharsets.ISO_8859_1));
        for (String edit : edits)
        {
            String[] words = edit.split(" ");
            // The key is the keyword plus a space; for match it also holds the date and id, e.g.
            // "match 3 5 ".
            String key = String.join(" ", Arrays.copyOf(words, words[0].equals("match") ? 3 : 1)) + " ";
            lines.removeIf(l -> l.startsWith(key));
            lines.add(edit);
        }
        File file = File.createTempFile("tournament", ".txt");
        file.deleteOnExit();
        Files.write(file.toPath(), lines, StandardCharsets.ISO_8859_1);
        return file;
    }

    /** The stub content server on a free port, as the app's HTTP proxy. */
    static HttpServer server(File data) throws Exception
    {
        return proxy(ContentServer.start(0, data));
    }

    static HttpServer proxy(HttpServer server)
    {
        // System properties are JVM-wide, so the last server passed here gets every later request.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        return server;
    }

    static void press(MainCanvas canvas, int gameAction)
    {
        canvas.keyPressed(canvas.getKeyCode(gameAction));
    }

    /** Chooses menu item n (0 Actualizar, 1 Fechas, 2 Ini/Fin Actualiz. Auto., 3 Salir) and waits for a download it starts. */
    static void choose(MainCanvas canvas, int n) throws Exception
    {
        if (canvas.screenState != 1)
            press(canvas, Canvas.FIRE);
        while (canvas.selected != n)
            press(canvas, Canvas.DOWN);
        press(canvas, Canvas.FIRE);
        waitIdle();
    }

    /** What the automatic update's timer does each period. */
    static void autoUpdate(MainCanvas canvas) throws Exception
    {
        ContentDownloader.attempt++;
        ContentDownloader.startFrom(canvas.downloader, 12);
        waitIdle();
    }

    static void waitIdle() throws Exception
    {
        // The first pause gives a download that was just started time to begin; after that it
        // waits up to 10 seconds.
        Thread.sleep(100);
        for (int i = 0; i < 200 && !(ContentDownloader.isIdle() && AppUtil.mode != 5); i++)
            Thread.sleep(50);
    }
}
