import java.io.File;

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
        if (midlet == null)
        {
            Headless.main(new String[] {"--usesystemclassloader", "mGol"});
            for (int i = 0; i < 100 && !(MIDletBridge.getCurrentMIDlet() instanceof mGol); i++)
                Thread.sleep(50);
            midlet = (mGol) MIDletBridge.getCurrentMIDlet();
        }
        return midlet.cHandler;
    }

    /** The stub content server on a free port, as the app's HTTP proxy. */
    static HttpServer server(File data) throws Exception
    {
        HttpServer server = ContentServer.start(0, data);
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
        if (canvas.screenState == 10)
            press(canvas, Canvas.FIRE);
        for (int i = 0; i < 4; i++)
            press(canvas, Canvas.UP);
        for (int i = 0; i < n; i++)
            press(canvas, Canvas.DOWN);
        press(canvas, Canvas.FIRE);
        waitIdle();
    }

    static void waitIdle() throws Exception
    {
        Thread.sleep(100);
        for (int i = 0; i < 200 && !(ContentDownloader.isIdle() && AppUtil.mode != 5); i++)
            Thread.sleep(50);
    }
}
