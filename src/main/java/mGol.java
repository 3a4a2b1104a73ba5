import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet that builds a MainCanvas and makes it current during construction; start and pause only
 * set flags, and destroy does nothing.
 */
public class mGol extends MIDlet
{
	public final String VERSION_ABOUT = "1.00";
	public final String VERSION_POSTGRE = "1.00";
	private Display display;
	public MainCanvas cHandler;
	public boolean bStarted = false;
	public boolean bPaused  = false;
	public mGol()
	{
		display = Display.getDisplay(this);
		cHandler = new MainCanvas(this);		
		display.setCurrent(cHandler);
	}
	public void startApp()
	{
		if (!bStarted)
		{
			bStarted = true;
		}
	}
	public void pauseApp()
	{
		bPaused = true;
	}
	public void destroyApp(boolean bUnconditional)
	{
	}	
	public boolean Download_version(String desc)
	{
		try
		{
			platformRequest("http://"+desc);
		}
		catch (Exception e)
		{
		}
		return false;
	}
}
