import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class UpdateTest
{
    @Test
    public void updateStoresData() throws Exception
    {
        MainCanvas canvas = Phone.start();
        HttpServer server = Phone.server(new File("stubs/tournament.txt"));
        try
        {
            Phone.choose(canvas, 0);
            System.out.println("state " + canvas.screenState + " prev " + canvas.previousState + " valid " + canvas.dataValid + " user " + canvas.userId + " banner " + canvas.bannerLoaded + " teams " + canvas.teams);
            System.out.println(ContentDownloader.readStoredValue(false, false) + "|" + ContentDownloader.readStoredValue(true, false) + "|" + ContentDownloader.readStoredValue(false, true));
            System.out.println("banner len " + AppUtil.recordLength(10, 0) + " kind " + AppUtil.bannerKind); try { byte[] d = new byte[AppUtil.recordLength(10,0)]; AppUtil.readRecord(10, d, 0, 0); javax.microedition.lcdui.Image.createImage(d, 0, d.length); } catch (Throwable t) { t.printStackTrace(System.out); }
            Phone.choose(canvas, 1);
            for (int i = 0; i < canvas.context.length; i++) System.out.println(canvas.context[i].dateText + " " + canvas.context[i].nameText + " / " + canvas.context[i].detailText);
        }
        finally
        {
            server.stop(0);
        }
    }
}
