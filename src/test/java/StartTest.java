import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest
{
    @Test
    public void startShowsMenuAndNoDataMessage() throws Exception
    {
        MainCanvas canvas = Phone.start();
        System.out.println("state " + canvas.screenState + " prev " + canvas.previousState);
    }
}
