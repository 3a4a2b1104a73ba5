/*
 * Downloads a data package over HTTP, checks its fixed-size trailer, imports the table rows it
 * carries into record storage, and may also fetch a banner image and a user id. A load starts in
 * startLoading, which is reached from handleKey, from the periodic update timer through startFrom,
 * or from a retry. It moves the canvas to the update screen, starts the status animation and runs
 * run() on a new worker thread. run calls fetchResource, then evaluateResult and loadData, and
 * ends by showing a message, showing a changed match, or returning to the previous screen. The
 * static state field is shared by the worker, both timers, paint and key handling; cancelling only
 * sets it, and the worker checks it between steps.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ContentDownloader implements Runnable
{
    /**
     * Values of the shared state field. Only IDLE lets startLoading begin a load, CANCELLED is
     * polled by the worker so it stops at its next check, and RETRY makes run restart the load
     * with the next host.
     */
    private static final int IDLE_STATE               = 0;
    private static final int DOWNLOAD_STARTED_STATE   = 1;
    private static final int DOWNLOAD_INPUT_STATE     = 2;
    private static final int DOWNLOAD_RESPONSE_STATE  = 3;
    private static final int DOWNLOAD_CANCELLED_STATE = 6;
    private static final int ERROR_STATE              = 8;
    private static final int SUCCESS_STATE            = 9;
    private static final int DOWNLOAD_RETRY_STATE     = 10;

    /**
     * The progress timer animates the status text while the download is starting, and run stops
     * it. The update timer starts automatic loads periodically, and only cancelLoad or a new
     * schedule stops it.
     */
    private Timer            progressTimer;
    private Timer            updateTimer;
    private TimerTask        progressTask;
    private TimerTask        updateTask;
    /**
     * A fresh worker thread is created for every load, and it runs run().
     */
    private Thread worker;

    /**
     * run copies this list into hosts before each download, so the constructor's host list only
     * applies until the first load runs; urlIndex picks the entry.
     */
    private final String [] mirrorUrls =
    {
        "http://mirror1.example/ope/",
        "http://mirror2.example/ope/",
        "http://mirror3.example/ope/"
    };
    private byte[] bannerData;
    private String serverVersion;
    private String serverMessage;
    private String errorDetail;
    private String errorMessage;
    /**
     * Filled by findMatch with the first stored row of table 2 whose goals differ from the
     * downloaded row; -1 means no match. tryApplyMatch reports these values.
     */
    private int matchedKey;
    private int matchedDate;
    private int matchScore;
    /**
     * Holds the bytes received, then is reduced by the trailer size once the trailer checks pass;
     * loadData parses the body only up to this length.
     */
    private int dataLength;
    private byte[] responseData;
    /**
     * Holds the trailer fields parsed from the latest download. Its kind also selects which banner
     * image is requested.
     */
    private ResponseRecord pending;
    /**
     * Static and public, so the worker thread, the timer tasks, paint and other classes all read
     * and set the same value.
     */
    public static int state;
    /**
     * handleKey passes 11 and the update timer passes 12. Type 12 turns on the automatic-update
     * paths: retrying every host, finding matches, and stopping the timer on a shown result.
     */
    public static int requestType;
    /**
     * Increased each time the update timer finds the downloader idle, and reset to 0 by handleKey
     * for key 12. A value of 1 marks the first automatic check, and findMatch runs only when the
     * value is above 1.
     */
    public static int attempt;
    private String               requestPath;
    private String[]             hosts;
    /**
     * Selects the host in hosts. handleKey resets it to 0 and evaluateResult advances it for a
     * retry.
     */
    private int                  urlIndex;
    private String               filePrefix;
    private String               scriptName;
    private MainCanvas           owner;
    /**
     * 0 after a successful fetch. After a failure it holds the HTTP status or a negative internal
     * code, and evaluateResult replaces it with the import result from loadData.
     */
    private int                  responseStatus;
    public boolean               requested;
    /**
     * The digit from the response's version flag. 0 means no application update; any other value
     * makes evaluateResult call applyResult, where 3 also clears data and 1 keeps the application
     * running.
     */
    public int                   updateMode;
    /**
     * Percentage from 0 to 100, scaled to pixels through progressScale.
     */
    private int progress            =  0;
    private int dotCount            =  0;
    private int tickCount           =  0;
    private Image splashImage;
    private int  offsetX;
    private int  offsetY;
    /**
     * Width in pixels of a full progress bar: 100 percent maps to 106 pixels.
     */
    private int  progressScale      =  106;
    private String statusText       =  "";
    /**
     * Set while paint draws. The progress timer skips its animation tick while it is set, and a
     * repaint that arrives meanwhile draws nothing.
     */
    public boolean painted;

    public ContentDownloader(MainCanvas mc)
    {
        errorDetail = "";
        pending     = new ResponseRecord();
        matchedKey  = -1;
        matchedDate = -1;
        dataLength  = 0;
        statusText  = "";
        hosts       = new String[] {
                        "http://www.updates.example/app/",
                        "http://www.updates.example/app/",
                        "http://www.updates.example/app/" };

        updateMode = 0;
        owner = mc;
        requested = false;
        // The splash image gives the panel size, and the offsets below centre it on the screen.
        splashImage = AppUtil.loadImage(0L);

        // For example, a 176-pixel-wide screen and a 120-pixel image give offsetX = 28.
        offsetX = (AppUtil.getScreenWidth() - splashImage.getWidth())  / 2;
        offsetY = (AppUtil.getScreenHeight() - splashImage.getHeight()) / 2;
    }

    /**
     * Draws only when not already drawing, when the canvas shows the update screen, and when the
     * load is not cancelled. While bytes are being read, only the progress bar is redrawn; in
     * every other non-idle state the whole panel is redrawn.
     */
    public final void paint(final Graphics g)
    {
        // screen state 4 is the update screen of the canvas
        if (!painted && owner.screenState == 4 && state != DOWNLOAD_CANCELLED_STATE)
        {
            painted = true;

            if (state == DOWNLOAD_INPUT_STATE)
            {
                // For example, progress 75 gives 75 * 106 / 100 = 79 pixels, with integer
                // division.
                int progressWidth = progress * progressScale / 100;
                g.setColor(0x4c, 0x69, 0xc8);
                // The bar is 2 pixels high at (8, 31) relative to the splash image, with a lighter
                // line drawn just below it.
                g.fillRect(8 + offsetX, 31 + offsetY, progressWidth, 2);
                g.setColor(0xbf, 0xc6, 0xd1);
                g.drawLine(8 + offsetX, 31 + offsetY + 2, 8 + offsetX + progressWidth, 31 + offsetY + 2);
            }
            else if (!isIdle() && state != DOWNLOAD_CANCELLED_STATE)
            {
                final int clipX = g.getClipX();
                final int clipY = g.getClipY();
                final int clipW = g.getClipWidth();
                final int clipH = g.getClipHeight();
                // Drawing is limited to the splash area so the rest of the canvas is untouched;
                // the caller's clip is restored afterwards.
                g.setClip(offsetX, offsetY, splashImage.getWidth(), splashImage.getHeight());
                g.drawImage(splashImage, offsetX, offsetY, 0x0);
                final int progressWidth = progress * progressScale / 100;
                g.setColor(0x4c, 0x69, 0xc8);
                g.fillRect(8 + offsetX, 31 + offsetY, progressWidth, 2);
                g.setColor(0xbf, 0xc6, 0xd1);
                g.drawLine(8 + offsetX, 31 + offsetY + 2, 8 + offsetX + progressWidth, 31 + offsetY + 2);
                AppUtil.drawText(g, statusText, 6 + offsetX, 26 + offsetY, 0x0, 0, 0);
                g.setClip(clipX, clipY, clipW, clipH);
            }
            // Runs after every painted frame. The flag is cleared last so the animation tick can
            // run again.
            AppUtil.collectGarbage();
            painted = false;
        }
        return;
    }

    /**
     * A key press during a cancelled load only shows a message. Key code 12 arms automatic
     * updating without downloading anything, and any other code starts a user load of type 11.
     */
    public final void handleKey(final int n)
    {
        if (state == DOWNLOAD_CANCELLED_STATE)
        {
            owner.showMessage(Texts.menuLabels[15][AppUtil.language], (byte)1);
            return;
        }
        // Every key press restarts host selection from the first host.
        urlIndex = 0;
        if (n == 12)
        {
            // Resets the attempt count so the next timer-driven load counts as the first automatic
            // check.
            requested = true;
            attempt   = 0;
            AppUtil.prepareAutoUpdate();
            setStatus(AppUtil.statusMessages[AppUtil.statusIndex], true);
        }
        else
        {
            startLoading(11);
        }
        return;
    }

    /**
     * Returns without effect while the canvas is in screen state 10 or while a load is already
     * running.
     */
    private void startLoading(final int requestType)
    {
        if (owner.screenState == 10)
        {
            return;
        }
        if (!isIdle())
        {
            return;
        }
        // prepareUpdate may change screenState, so screen state 10 is tested again below.
        owner.prepareUpdate();
        // Switches to the update screen and remembers the screen to go back to; run and abort
        // restore it later. A screen-10 state is first replaced by its own previous state so it is
        // never recorded as the one to return to.
        if (owner.screenState != 4)
        {
            if (owner.screenState == 10)
            {
                owner.screenState = owner.previousState;
            }
            owner.previousState = owner.screenState;
            owner.screenState = 4;
        }
        // The state is set before the thread starts, so isIdle is already false and a second call
        // in the meantime is rejected.
        state            = DOWNLOAD_STARTED_STATE;
        ContentDownloader.requestType = requestType;
        setStatus(Texts.updateMessages[7][AppUtil.language], true);
        startProgressTimer();
        worker           = null;
        worker           = new Thread(this);
        // The worker runs at maximum priority so the download keeps pace with UI and timer
        // threads.
        worker.setPriority(Thread.MAX_PRIORITY);
        worker.start();
    }

    private void setStatus(String message, boolean repaint)
    {
        statusText = message;
        if (repaint==true)
            owner.requestRepaint();
    }

    /**
     * Creates a new animation timer that fires at once and then every 750 ms. onCode aborts only
     * when AppUtil.mode is 5, which is the value passed to setMode here.
     */
    private void startProgressTimer()
    {
        tickCount      = 0;
        progressTimer  = null;
        progressTask   = null;
        progressTimer  = new Timer();
        AppUtil.setMode((byte)5, (byte)99);
        setProgress(0);
        progressTask   = new TimerTask() {
            public void run()
            {
                // A tick that comes while paint is drawing is skipped, so the status text is not
                // changed during a draw.
                if (painted==false)
                {
                    tickCount++;
                    animateStatus();
                }
            }
        };
        progressTimer.scheduleAtFixedRate(progressTask, 0L, 750L);
    }

    /**
     * Acts only while the load is in its starting phase. The dot count goes 1, 2, 3, 1, and so on,
     * and the base status text is rebuilt on each tick before the dots are appended.
     */
    public void animateStatus()
    {
        if (state != DOWNLOAD_STARTED_STATE)
            return;

        dotCount++;
        if (dotCount > 3)
            dotCount = 1;

        if (state == DOWNLOAD_CANCELLED_STATE)
            statusText = Texts.updateMessages[24][AppUtil.language];
        else if (state == DOWNLOAD_STARTED_STATE)
            statusText = Texts.updateMessages[22][AppUtil.language];
        for (int i=0; i< dotCount; i++)
            statusText+=".";

        owner.refresh(true);
    }

    /**
     * Only IDLE counts as idle, so a cancelled load still blocks a new start until run sets IDLE
     * again.
     */
    public static boolean isIdle()
    {
        if (state==IDLE_STATE)
            return true;

        return false;
    }

    /**
     * Lets the anonymous update task start a load on the enclosing downloader.
     */
    public static void startFrom(final ContentDownloader contentDownloader, int requestType)
    {
        contentDownloader.startLoading(requestType);
    }

    /**
     * Always clears requested. When idle, or when forced, it stops the periodic update timer.
     * During a running load without force it only marks the load cancelled, leaves the timer
     * running, and lets the worker stop at its next check.
     */
    public final void cancelLoad(boolean ignoreState)
    {
        requested=false;
        if (isIdle()==true || ignoreState)
        {
            if (updateTimer != null)
                updateTimer.cancel();
            if (updateTask != null)
                updateTask.cancel();
            updateTimer = null;
            updateTask = null;
        }
        else
        {
            state  = DOWNLOAD_CANCELLED_STATE;
        }
    }

    /**
     * Stops only the animation timer; the periodic update timer keeps running.
     */
    private void stopTimers()
    {
        if (progressTimer != null) {
            progressTimer.cancel();
        }
        if (progressTask != null) {
            progressTask.cancel();
        }
        progressTimer = null;
        progressTask = null;
    }

    public final void run()
    {
        matchedKey           = -1;
        String newResult     = "";
        // Each run starts from the mirror list, so urlIndex now refers to mirrorUrls.
        hosts                = mirrorUrls;
        // buildUrl also sets filePrefix and scriptName, which fetchResource and fetchUserId use,
        // so it must run before them.
        requestPath          = buildUrl();
        fetchResource(false);
        // The banner is fetched only after a successful data fetch, and only when no banner is
        // loaded or when the stored kind differs from the kind in the trailer.
        if (responseStatus == 0 && (!owner.bannerLoaded || AppUtil.bannerKind != pending.kind))
        {
            fetchResource(true);
            // a banner that fails leaves the downloaded data to be imported
            responseStatus = 0;
        }
        // The animation stops before evaluation so it no longer overwrites the import status
        // texts.
        stopTimers();

        // Skipped after a cancel or an abort, so nothing is imported and no message is built.
        if (state != DOWNLOAD_CANCELLED_STATE && !isIdle())
        {
            newResult = evaluateResult();
        }
        // The response buffer is released before any message is shown or a retry starts.
        responseData = null;
        AppUtil.collectGarbage();

        // State is set to IDLE first because startLoading refuses to start while a load is
        // running. The new worker uses the next host, since evaluateResult has already advanced
        // urlIndex; this worker still calls updateFinished at the end.
        if (state == DOWNLOAD_RETRY_STATE)
        {
            state = IDLE_STATE;
            startLoading(requestType);
        }
        else
        {
            if (state != DOWNLOAD_CANCELLED_STATE)
            {
                // A non-empty result is shown, with kind 2 for errors and 1 otherwise. For an
                // automatic request an error gets an extra suffix, and the periodic timer is
                // stopped first.
                if (newResult.length() > 0)
                {
                    if (requestType == 12)
                    {
                        if (state == ERROR_STATE)
                            newResult = new StringBuffer().append(newResult).append(Texts.updateMessages[2][AppUtil.language]).toString();
                        cancelLoad(true);
                    }
                    owner.screenState = owner.previousState;
                    owner.refresh(true);
                    owner.showMessage(newResult, (byte)((state == ERROR_STATE) ? 2 : 1));
                }
                else if (tryApplyMatch() == false)
                {
                    returnToMenu();
                    owner.screenState = owner.previousState;
                    owner.refresh(true);
                }
            }
            // Every finished or cancelled path ends idle, which allows the next load.
            state = IDLE_STATE;
        }
        owner.updateFinished();
    }

    public final void setProgress(int p_progress)
    {
        progress = p_progress;
        owner.requestRepaint();
    }

    /**
     * nUserTime is in minutes, and the first automatic load comes one full period later.
     */
    public final void scheduleUpdate(final int nUserTime)
    {
        startUpdateTimer(nUserTime, false);
    }

    private void startUpdateTimer(final int nUserTime, boolean immediate)
    {
        // The default period is 300000 ms, which is 5 minutes, used when nUserTime is zero or
        // negative; for example, 15 gives 900000 ms.
        int nPeriod = 300000;
        if (nUserTime > 0)
            nPeriod = nUserTime * 60 * 1000;
        // Any earlier timer is cancelled, so at most one periodic update schedule is active.
        if (updateTimer != null)
            updateTimer.cancel();
        if (updateTask != null)
            updateTask.cancel();

        updateTask = null;
        updateTimer = null;
        updateTimer = new Timer();
        updateTask  = new TimerTask() {
            public void run()
            {
                // A firing that meets a running load is skipped and does not count as an attempt.
                if (ContentDownloader.isIdle())
                {
                    ContentDownloader.attempt++;
                    ContentDownloader.startFrom(ContentDownloader.this, 12);
                }
            }
        };
        // immediate decides whether the first run comes at once or after one period.
        updateTimer.scheduleAtFixedRate(updateTask, immediate ? 0L : nPeriod, nPeriod);
    }

    /**
     * Fetches either the data package or the banner image into memory. The outcome goes into
     * responseStatus and errorMessage instead of being thrown, except for the ClassCastException
     * path.
     */
    private void fetchResource(boolean banner)
    {
        InputStream    inputStream = null;
        HttpConnection conn        = null;
        String         url         = null;
        int            length      = 0;
        int            received    = 0;
        int            count       = 0;
        int            httpStatus  = 0;

        if (state == DOWNLOAD_CANCELLED_STATE)
        {
            return;
        }

        // Progress and status are reset per fetch, so a banner fetch starts its bar from zero
        // again.
        setProgress(0);
        responseStatus = 0;

        try
        {
            state = DOWNLOAD_STARTED_STATE;
            if (banner)
            {
                // A trailer kind of 0 is requested as banner kind 1; the stored kind is changed to
                // match.
                if (pending.kind == 0)
                {
                    pending.kind = 1;
                }
                // Builds the host, then "banners/", then the region code, "_", the kind and
                // ".png", for example "<host>banners/<region>_2.png" for kind 2.
                url = new StringBuffer().append(hosts[urlIndex]).append("banners/").append(AppUtil.regionCode).append("_").append(pending.kind).append(".png").toString();
            }
            else
            {
                url = new StringBuffer().append(hosts[urlIndex]).append(filePrefix).append(this.requestPath).toString();
            }
            // The third argument asks for timeout exceptions, which arrive here as
            // InterruptedIOException and give -10020.
            conn = (HttpConnection) Connector.open(url, Connector.READ, true);
            if (!banner)
            {
                conn.setRequestProperty("Accept", "application/octet-stream");
                conn.setRequestMethod(HttpConnection.GET);
                conn.setRequestProperty("User-Agent", "Profile/MIDP-2.0 Configuration/CLDC-1.0");
                conn.setRequestProperty("Content-Language", "en-US");
                conn.setRequestProperty("Connection", "close");
                conn.setRequestProperty("Content-Length", Integer.toString(url.length()));
            }
            // Cancellation is checked before and after the blocking getResponseCode call, so a
            // cancel during connection setup takes effect quickly.
            if (state == DOWNLOAD_CANCELLED_STATE)
            {
                if (conn != null)
                    conn.close();
                return;
            }
            setStatus(Texts.updateMessages[7][AppUtil.language], true);
            httpStatus = conn.getResponseCode();
            if (state == DOWNLOAD_CANCELLED_STATE)
            {
                conn.close();
                return;
            }
            // A non-200 answer stores its HTTP status. 403 and 404 have their own texts; any other
            // status is appended to a generic text.
            if (httpStatus != HttpConnection.HTTP_OK)
            {
                responseStatus = httpStatus;
                if (httpStatus==HttpConnection.HTTP_FORBIDDEN) {
                    errorMessage = Texts.updateMessages[36][AppUtil.language];
                }
                else if (httpStatus==HttpConnection.HTTP_NOT_FOUND) {
                    errorMessage = Texts.updateMessages[37][AppUtil.language];
                }
                else {
                    errorMessage = new StringBuffer().append(Texts.updateMessages[8][AppUtil.language]).append(httpStatus).toString();
                }
            }
            else
            {
                inputStream = conn.openInputStream();
                // A length of 0 takes the empty-response branch (-10090). An unknown length (-1)
                // makes the array allocation throw, which the generic handler reports as -10786.
                length = (int) conn.getLength();
                if (banner)
                    bannerData = new byte[length];
                else
                    responseData = new byte[length];

                if (length > 0)
                {
                    if (banner)
                        setStatus(Texts.updateMessages[35][AppUtil.language], true);
                    else
                        setStatus(Texts.updateMessages[9][AppUtil.language], true);
                    state = DOWNLOAD_INPUT_STATE;

                    // Reads until all announced bytes are in, the stream ends, or the load is
                    // cancelled.
                    while (received != length &&
                           count != -1 &&
                           state != DOWNLOAD_CANCELLED_STATE)
                    {
                        // read in chunks of at most 512 bytes
                        if (length - received < 512)
                            count = inputStream.read((banner?bannerData:responseData), received, length - received);
                        else
                            count = inputStream.read((banner?bannerData:responseData), received, 512);
                        // At end of stream read returns -1, so received drops by one and the
                        // short-read check below reports -10001.
                        received += count;
                        // For example, 1024 of 4096 bytes gives 25 percent.
                        setProgress(received * 100 / length);
                    }

                    // Returning here still runs the finally block, which closes the stream and the
                    // connection.
                    if (state == DOWNLOAD_CANCELLED_STATE)
                    {
                        return;
                    }

                    if (received != length &&
                        responseStatus != 7000)
                    {
                        responseStatus = -10001;
                        errorMessage = new StringBuffer().append(Texts.updateMessages[10][AppUtil.language]).append(responseStatus).append("]").toString();
                    }
                    else if (received < 26)
                    {
                        responseStatus = -10010;
                        errorMessage  = new StringBuffer().append(Texts.updateMessages[11][AppUtil.language]).append(responseStatus).append("]").toString();
                    }
                    else if (banner)
                    {
                        // The banner bytes are stored whole as one record of table 10. The buffer
                        // is dropped and the kind is saved so the next run can skip a banner it
                        // already has.
                        AppUtil.writeRecord(AppUtil.tables[10].baseId, bannerData, 0, bannerData.length, AppUtil.tables[10].storeIndex);
                        bannerData = null;
                        saveBannerKind(pending.kind);
                        AppUtil.collectGarbage();
                    }
                    else
                    {
                        dataLength = received;
                        // The body-length field has to equal the total bytes received, trailer
                        // included. For example, a field of 5000 with 5000 bytes received passes,
                        // and dataLength becomes 4933.
                        if (parseHeader(responseData, dataLength, pending) != 0)
                        {
                            responseStatus = -10011;
                            errorMessage = Texts.updateMessages[12][AppUtil.language];
                        }
                        else if (dataLength != pending.bodyLength)
                        {
                            responseStatus = -10012;
                            errorMessage = Texts.updateMessages[13][AppUtil.language];
                        }
                        else
                        {
                            // strip the 67-byte trailer
                            dataLength -= 67;

                            // The user id is fetched only while the owner has none; this happens
                            // after a valid data download and before the import.
                            if (owner.hasUserId == false) {
                                fetchUserId();
                            }
                        }
                    }
                }
                else
                {
                    if (state != DOWNLOAD_CANCELLED_STATE)
                    {
                        responseStatus = -10090;
                        errorMessage = new StringBuffer().append(Texts.updateMessages[14][AppUtil.language]).append(responseStatus).append("]").toString();
                    }
                }
            }
        }
        catch (ClassCastException ex)
        {
            // A connection that is not HTTP ends here. The exception thrown from this catch clause
            // is not handled by the clauses below, so it leaves fetchResource once the finally
            // block has closed the connection.
            responseStatus = -10002;
            throw new IllegalArgumentException(Texts.updateMessages[15][AppUtil.language]);
        }
        catch (InterruptedIOException ex)
        {
            responseStatus = -10020;
            errorMessage       = Texts.updateMessages[16][AppUtil.language];
        }
        catch (NullPointerException ex2)
        {
            responseStatus = -10003;
            errorMessage = ex2.getMessage();
            if (errorMessage == null)
            {
                errorMessage = Texts.updateMessages[17][AppUtil.language];
            }
            else
            {
                errorMessage = new StringBuffer().append(Texts.updateMessages[18][AppUtil.language]).append(errorMessage).toString();
            }
        }
        catch (IOException ex)
        {
            responseStatus = -10004;
            errorMessage       = ex.getMessage();
            if (errorMessage == null)
            {
                errorMessage = Texts.updateMessages[19][AppUtil.language];
            }
            else if (errorMessage.compareTo("TCP open") == 0)
            {
                responseStatus = -9000;
                errorMessage       = Texts.updateMessages[20][AppUtil.language];
            }
            else if (errorMessage.compareTo("Error in HTTP operation") == 0)
            {
                responseStatus = -10787;
                errorMessage       = Texts.updateMessages[6][AppUtil.language];
            }
            else if (errorMessage.compareTo("-18") == 0)
            {
                errorMessage       = Texts.updateMessages[23][AppUtil.language];
            }
            else
            {
                errorMessage = new StringBuffer().append(Texts.updateMessages[18][AppUtil.language]).append(errorMessage).toString();
            }
        }
        catch (IllegalArgumentException ex3)
        {
            responseStatus = -10005;
            errorMessage       = ex3.getMessage();
            if (errorMessage == null)
            {
                errorMessage = Texts.updateMessages[25][AppUtil.language];
            }
            else
            {
                errorMessage = new StringBuffer().append(Texts.updateMessages[18][AppUtil.language]).append(errorMessage).toString();
            }
        }
        catch (OutOfMemoryError OutOf)
        {
            responseStatus = -10784;
            errorMessage = Texts.updateMessages[21][AppUtil.language];
        }
        catch (ArrayIndexOutOfBoundsException errorBoundsException)
        {
            responseStatus = -10785;
            // Without an exception message, errorMessage keeps whatever an earlier fetch left in
            // it.
            if (errorBoundsException.getMessage() != null)
            {
                errorMessage=errorBoundsException.getMessage();
            }
        }
        catch (Exception ex5)
        {
            // evaluateResult never retries this code and replaces its text with a fixed message.
            responseStatus = -10786;
            if (ex5.getMessage() != null)
            {
                errorMessage=ex5.getMessage();
            }
        }
        finally
        {
            try
            {
                if (inputStream != null)
                {
                    inputStream.close();
                }

                if (conn != null)
                {
                    conn.close();
                }
            }
            catch (IOException ex4)
            {
                responseStatus = -10007;
                errorMessage       = ex4.getMessage();
                if (errorMessage == null)
                {
                    errorMessage = Texts.updateMessages[26][AppUtil.language];
                }
                else
                {
                    errorMessage       = new StringBuffer().append(Texts.updateMessages[18][AppUtil.language]).append(errorMessage).toString();
                }
            }
        }
    }

    /**
     * Turns the fetch and import outcome into a message and the next state: SUCCESS, ERROR or
     * RETRY. An empty result means there is nothing to show.
     */
    private String evaluateResult()
    {
        String newResult = "";
        if (responseStatus == 0)
        {
            responseStatus = loadData(pending.key, pending.segmentCount, pending.dataVersion, pending.label);
            if (responseStatus == 0)
            {
                state = SUCCESS_STATE;
                // For a successful automatic request whose first body byte is '0', a text is
                // shown; the first attempt gets a different text from later ones.
                if ((requestType == 12) && responseData[0] == '0')
                {
                    if (attempt == 1)
                        newResult = Texts.updateMessages[3][AppUtil.language];
                    else
                        newResult = Texts.updateMessages[34][AppUtil.language];
                }
            }
            else if (responseStatus != 6000 && responseStatus != 6001)
            {
                state = ERROR_STATE;

                newResult = "";
                if (AppUtil.lastError != null)
                    newResult = AppUtil.lastError;
                newResult = new StringBuffer().append(Texts.updateMessages[5][AppUtil.language]).append(responseStatus).append("] ").append(newResult).toString();
                newResult = new StringBuffer().append(newResult).append(Texts.updateMessages[27][AppUtil.language]).toString();
                AppUtil.setStatusFlag(2);
                owner.dataValid = false;
            }
            else
            {
                // 6000 counts as an error and 6001 as a success; both show the server's message.
                state = (responseStatus == 6000) ? ERROR_STATE : SUCCESS_STATE;
                newResult = serverMessage;
            }

            // An application update from the version block is applied only when the load did not
            // end in error.
            if (state != ERROR_STATE && updateMode != 0)
            {
                applyResult(newResult.length() > 0);
            }
        }
        else if (responseStatus != -10786 &&
                 ((responseStatus == -9000 && urlIndex < hosts.length - 1) ||
                  (urlIndex < hosts.length - 1 && requestType == 12)))
        {
            state = DOWNLOAD_RETRY_STATE;
            urlIndex++;
        }
        else
        {
            // This is the final failure. A 403 shows its message alone, and other errors are
            // prefixed with a generic text.
            state = ERROR_STATE;

            if (responseStatus == -10786)
                newResult = Texts.updateMessages[28][AppUtil.language];
            else if (responseStatus == HttpConnection.HTTP_FORBIDDEN)
                newResult = errorMessage;
            else
                newResult = new StringBuffer().append(Texts.updateMessages[4][AppUtil.language]).append("\n").append(errorMessage).toString();
        }

        return newResult;
    }

    /**
     * Parses the body: byte 1 is a message flag, followed by an optional 200-byte server message,
     * a version flag with an optional version block, and then table blocks. The result is 0, a
     * negative error code, or 6000 or 6001 for special server flags.
     */
    private int loadData(String fileId, int nSegCount, int dataVersion, String label)
    {
        int          index   = 0;
        int          result  = 0;
        byte         flags   = '0';
        byte         bflags  = '0';

        state           = DOWNLOAD_RESPONSE_STATE;
        serverMessage   = "";
        serverVersion   = "";
        updateMode      = 0;
        matchedDate     = -1;
        matchedKey      = -1;
        // Import preparation and the progress reset happen before parsing, so the status shows the
        // import phase even when no rows follow.
        AppUtil.prepareImport(owner.dates, 0);
        setProgress(0);
        setStatus(Texts.updateMessages[29][AppUtil.language], true);

        try
        {
            index++;
            index++;
            flags = responseData[1];
            // Any flag other than '0' means a 200-byte message sits at bytes 2 to 201, so parsing
            // goes on at 202 instead of 2.
            if (flags != '0')
            {
                serverMessage = new String(responseData, 2, 200).trim();
                index = 202;
            }

            // new version available ?
            if ((bflags = responseData[index++]) != '0')
            {
                // The flag is a digit, so '3' gives updateMode 3. A 40-byte version string
                // follows, then a length byte and that many bytes of version entries.
                updateMode     = (bflags - '0');
                serverVersion  = new String(responseData, index, 40).trim();
                index += 40;

                int versionLens = responseData[index++];

                // check is versions matching ?
                if (matchAny(index, versionLens) == false)
                    updateMode = 0;
                index += versionLens;
            }

            // Rows are imported only when the server flag is not '8' or '9' and no application
            // update is pending.
            if (flags != '9' && flags != '8' && updateMode == 0)
            {
                int openResult;
                // Any non-zero result from opening the database is returned as the import result.
                if ((openResult = AppUtil.openDatabase(false, false, false)) != 0)
                {
                    return openResult;
                }
                int rows     = 0;
                int rowsDone = 0;
                // Each table block is one ASCII digit for the table, a 3-digit row count, and then
                // rows, each being a 4-digit length followed by that many bytes. The loop stops on
                // an error, at the end of the body, or on cancel.
                while ((result == 0) &&
                       (index < dataLength) &&
                       !(state == DOWNLOAD_CANCELLED_STATE))
                {
                    // The digit is turned into an index by subtracting '0' (48), so '2' gives
                    // table 2. tables is indexed before the bound check, so a digit past the
                    // array's end goes to the exception handler and gives -10000.
                    int tableIndex = (responseData[index++] - 48);
                    TableDescriptor table = AppUtil.tables[tableIndex];

                    // On the first import the table name is shown; once the database is ready, a
                    // generic text is shown.
                    if (!(AppUtil.databaseReady))
                    {
                        setStatus(new StringBuffer().append(Texts.generalMessages[1][AppUtil.language]).append(table.name).toString(), true);
                    }
                    else
                    {
                        setStatus(Texts.updateMessages[0][AppUtil.language], true);
                    }
                    if (tableIndex > 10)
                    {
                        break;
                    }
                    int type = table.baseId;
                    // get table size
                    rows = AppUtil.parseNumber(responseData, index, 3);
                    // parseNumber returns -1 for a field it cannot read, and that is reported as
                    // -7002 for the row count or -7003 for a row length.
                    if (rows == -1)
                    {
                        errorDetail = new StringBuffer().append(Texts.generalMessages[3][AppUtil.language]).append(tableIndex).toString();
                        result = -7002;
                    }
                    else
                    {
                        index += 3;
                        for (int j = 0; j < rows; j++)
                        {
                            // get table data size
                            int tbLength = AppUtil.parseNumber(responseData, index, 4);
                            if (tbLength == -1)
                            {
                                errorDetail = new StringBuffer().append(Texts.generalMessages[4][AppUtil.language]).append(tableIndex).toString();
                                result = -7003;
                                break;
                            }
                            index += 4;
                            // The first data byte picks the record. For example, baseId 100 and a
                            // byte of 3 give record 102. The byte is stored as part of the record.
                            int recordType = type + responseData[index] - 1;
                            // This must run before writeRecord below, because findMatch compares
                            // against the stored record that the write then replaces.
                            if (tableIndex == 2 && requestType == 12 && attempt > 1)
                            {
                                findMatch(responseData, index, tbLength);
                            }
                            result = AppUtil.writeRecord(recordType, responseData, index, tbLength, table.storeIndex);

                            if (result != 0)
                            {
                                errorDetail = new StringBuffer().append(Texts.updateMessages[1][AppUtil.language]).append(result).append(" - ").append(errorDetail).toString();
                                break;
                            }
                            rowsDone++;
                            // For example, 3 rows done out of a trailer count of 12 gives 25
                            // percent. A count of 0 throws and ends in the handler with -10000.
                            setProgress(rowsDone * 100 / nSegCount);
                            index += tbLength;
                        }
                    }
                }

                // The session record is written only after every row is stored without error.
                if (result == 0 && state != DOWNLOAD_CANCELLED_STATE)
                {
                    result = saveSession(dataVersion, fileId, label);
                }
                // On the first import the database is checked. If the check passes the import is
                // finished through AppUtil; if it fails the result is -11000.
                if (!AppUtil.databaseReady && (state != DOWNLOAD_CANCELLED_STATE) && (result == 0))
                {
                    AppUtil.databaseReady = AppUtil.checkDatabase();

                    if (AppUtil.databaseReady == true)
                    {
                        if (requestType == 11)
                        {
                            setStatus(Texts.updateMessages[30][AppUtil.language], true);
                        }
                        AppUtil.finishImport(owner, (requestType == 11), this);
                    }
                    else
                    {
                        result      = -11000;
                        errorDetail = Texts.updateMessages[31][AppUtil.language];
                    }
                }
            }
        }
        catch (Exception ex)
        {
            result = -10000;
            if (ex.getMessage() != null)
            {
                errorDetail = ex.getMessage();
            }
        }
        catch (OutOfMemoryError ee)
        {
            result = -10001;
            errorDetail = ee.getMessage();
        }

        AppUtil.collectGarbage();

        // A clean import can still be turned into a special code: '8' gives 6000 and marks the
        // data invalid, '9' gives 6000, and '1' gives 6001 for user loads.
        if (result == 0)
        {
            if (flags == '8')
            {
                result = 6000;
                AppUtil.setStatusFlag(2);
                owner.dataValid = false;
            }
            else if (flags == '9')
            {
                result = 6000;
            }
            else if (flags == '1' && requestType != 12)
            {
                result = 6001;
            }
        }

        return result;
    }

    /**
     * Writes the version, the key and the label as one string; the offsets match those that
     * readStoredValue reads, provided pad yields exactly 8 and 30 characters.
     */
    private static int saveSession(int dataVersion, String file_id, String label)
    {
        // set data version (8)
        String version = AppUtil.pad(String.valueOf(dataVersion), 8, '0');
        label = AppUtil.pad(label, 30, ' ');

        String session = new StringBuffer(version).append(file_id).append(label).toString();

        byte[] sessionData = session.getBytes();

        int result = AppUtil.writeBytes(AppUtil.sessionRecordId, sessionData.length, sessionData);
        AppUtil.collectGarbage();
        return result;
    }

    // reads the 67-byte trailer: label, banner kind, data version, row count, key and body length
    private static int parseHeader(byte[] recv, int recvLen, ResponseRecord para)
    {
        // Returns 0 when every field parses and -1 otherwise, for example for a buffer under 67
        // bytes or a non-numeric field. Fields parsed before a failure stay set in para.
        int index = -1;
        byte[] header = new byte[67];
        try
        {
            System.arraycopy(recv, recvLen - 67, header, 0, 67);
            String headerStr = new String(header);
            // Trailer offsets: label 0 to 29, kind 30 to 31, version 32 to 39, segment count 40 to
            // 42, key 43 to 61 (19 characters), and body length 62 to 66, so the body length is at
            // most 99999.
            para.label = headerStr.substring(0, 30).trim();
            para.kind = Integer.parseInt(headerStr.substring(30, 32));
            para.dataVersion = Integer.parseInt(headerStr.substring(32, 40));
            para.segmentCount = Integer.parseInt(headerStr.substring(40, 43));
            para.key = headerStr.substring(43, 62);
            para.bodyLength = Integer.parseInt(headerStr.substring(62, 67));
            index = 0;
        }
        catch (ArrayIndexOutOfBoundsException ex)
        {
        }
        catch (Exception ex2)
        {
        }
        return index;
    }

    /**
     * Asks the current host for a user id. Only a response of exactly 8 bytes is accepted; it is
     * kept on the owner and added as a record in store 3. Any failure is silently ignored.
     */
    private void fetchUserId()
    {
        InputStream    inputStream = null;
        int            length      = 0;
        int            httpStatus  = 0;
        HttpConnection conn        = null;

        try
        {
            setStatus(Texts.updateMessages[32][AppUtil.language], true);
            // The URL is the host, then scriptName from buildUrl, then the query from buildQuery.
            String url = new StringBuffer().append(hosts[urlIndex]).append(scriptName).append(buildQuery()).toString();
            conn = (HttpConnection) Connector.open(url, Connector.READ, true);
            conn.setRequestProperty("Accept", "application/octet-stream");
            conn.setRequestMethod(HttpConnection.GET);
            conn.setRequestProperty("User-Agent", "Profile/MIDP-2.0 Configuration/CLDC-1.0");
            conn.setRequestProperty("Content-Language", "en-US");
            conn.setRequestProperty("Connection", "close");
            conn.setRequestProperty("Content-Length", Integer.toString(url.length()));

            httpStatus = conn.getResponseCode();
            if (httpStatus == HttpConnection.HTTP_OK)
            {
                inputStream = conn.openInputStream();
                length      = (int) conn.getLength();
                if (length == 8)
                {
                    byte[] buf = new byte[8];
                    inputStream.read(buf, 0, 8);
                    String idText = new String(buf);

                    byte[] userId = idText.getBytes();
                    owner.hasUserId = true;
                    owner.userId = idText;
                    // Each successful call adds a new record holding the id.
                    AppUtil.openStore((short)3, true);
                    AppUtil.store.addRecord(userId, 0, userId.length);
                }
            }
        }
        catch (Exception ex5)
        {
            return;
        }
        finally
        {
            try
            {
                if (inputStream != null)
                {
                    inputStream.close();
                }
                if (conn != null)
                {
                    conn.close();
                }
            }
            catch (IOException ex4)
            {
            }
        }
    }

    /**
     * Reads the record of table 0 and returns one field: the 8-character version, the trimmed
     * label at 27 to 57, or the key at 8 to 27. When the record cannot be read, the result is "0".
     */
    public static String readStoredValue(boolean dataVersion, boolean label)
    {
        byte[] recordData = new byte[AppUtil.tables[0].recordSize];
        String result = "0";
        try
        {
            int code = AppUtil.readRecord(AppUtil.tables[0].baseId, recordData, 0, AppUtil.tables[0].storeIndex);
            if (code == 0)
            {
                result = new String(recordData);

                if (dataVersion)
                {
                    // The version is parsed only to check it, so a non-numeric version falls back
                    // to "00000000" below.
                    Integer.parseInt(result = result.substring(0, 8));
                }
                else if (label)
                {
                    result = result.substring(27, 57).trim();
                }
                else
                {
                    result = result.substring(8, 27);
                }
            }
        }
        catch (Exception ex)
        {
            if (dataVersion)
                result = "00000000";
            else
                result = "0";
        }

        return result;
    }

    /**
     * Scans 6-byte entries, each a kind byte and a 5-character code, and stops at the first code
     * found inside the device id. For example, a block size of 12 holds two entries.
     */
    private boolean matchAny(int start, int blockSize)
    {
        boolean isMatched = false;
        int index = start;

        try
        {
            String deviceId = AppUtil.getDeviceId();

            // each entry is a kind byte followed by a 5-byte code
            while (index < start + blockSize && !isMatched)
            {
                byte kind = responseData[index++];
                String code = new String(responseData, index, 5).trim();
                index += 5;

                int pos = deviceId.indexOf(code);
                if (pos != -1)
                {
                    // The matching entry's kind is passed to formatCode before the scan stops.
                    AppUtil.formatCode(String.valueOf(kind), 3);
                    isMatched = true;
                }
            }
        }
        catch (Exception ex) {}

        return isMatched;
    }

    /**
     * Compares the goal bytes at row offsets 3 and 4 of a downloaded table-2 record with the
     * stored record for the same date. Only the first difference is kept: once matchedDate is set,
     * later calls return at once.
     */
    private void findMatch(byte[] data, int index, int tbLength)
    {
        try
        {
            if (matchedDate != -1)
            {
                return;
            }
            int dateNumber = data[index];
            byte[] storedData = new byte[AppUtil.tables[2].recordSize];

            // The date byte picks the stored record, so date 1 maps to the table's baseId.
            int recordId = AppUtil.tables[2].baseId + (dateNumber - 1);

            int result = AppUtil.readRecord(recordId, storedData, 0, AppUtil.tables[2].storeIndex);

            if (result == 0)
            {
                int rows = tbLength / AppUtil.tables[2].rowSize;
                matchScore = 0;
                // Skips the date byte so index points at the first row's key byte, which is the
                // same layout findRecordOffset uses.
                index++;

                for (int i = 0; i < rows && matchedKey == -1; i++)
                {
                    int matchId   = data[index];
                    int homeGoals = data[index + 3];
                    int awayGoals = data[index + 4];

                    int location = findRecordOffset(storedData, matchId);
                    if (location != -1)
                    {
                        int storedHomeGoals = storedData[location + 3];
                        int storedAwayGoals = storedData[location + 4];

                        // A changed home value adds 1 and a changed away value adds 2, so both
                        // changing gives 3; -1 stored with -16 received does not count as a
                        // change.
                        if (storedHomeGoals != homeGoals && !(storedHomeGoals == -1 && homeGoals == -16) && homeGoals != -1)
                        {
                            matchScore++;
                        }

                        if (storedAwayGoals != awayGoals && !(storedAwayGoals == -1 && awayGoals == -16) && homeGoals != -1)
                        {
                            matchScore += 2;
                        }

                        // When both stored values are -1 and both received values are -16, the
                        // score is set to 10.
                        if (storedHomeGoals == -1 && storedAwayGoals == -1 && homeGoals == -16 && awayGoals == -16)
                        {
                            matchScore = 10;
                        }

                        // The first row with a non-zero score records the date and key, which also
                        // ends the loop.
                        if (matchScore != 0)
                        {
                            matchedDate = dateNumber;
                            matchedKey  = matchId;
                        }
                    }

                    index += AppUtil.tables[2].rowSize;
                }
            }
            return;
        }
        catch (Exception e)
        {
            return;
        }
    }

    /**
     * Called from onCode. It marks a running load as cancelled so the worker stops at its next
     * check, and it stops the animation. On the first automatic attempt it also stops the periodic
     * timer, then restores the previous screen.
     */
    private void abort()
    {
        if (!isIdle())
        {
            state = DOWNLOAD_CANCELLED_STATE;
        }
        stopTimers();
        if (requestType == 12 && attempt == 1)
        {
            cancelLoad(true);
        }
        owner.screenState = owner.previousState;
        owner.refresh(true);
        owner.updateFinished();
    }

    /**
     * Only code 6 aborts, and only while AppUtil.mode is 5, which startProgressTimer sets up.
     */
    public final void onCode(byte b)
    {
        if (b == 6 && AppUtil.mode == 5)
        {
            abort();
        }
    }

    /**
     * Clears stored data for mode 3 and reports the server's version to the midlet. When there is
     * no other message and the mode is not 1, the application then exits.
     */
    private void applyResult(boolean hasOtherMsg)
    {
        if (updateMode == 3)
        {
            AppUtil.clearData();
        }
        owner.midlet.Download_version(serverVersion);
        if (!hasOtherMsg && updateMode != 1)
        {
            owner.midlet.destroyApp(true);
            owner.midlet.notifyDestroyed();
        }
    }

    /**
     * For automatic loads with a found match, this shows the match instead of a message and tells
     * run that the screen is already handled.
     */
    private boolean tryApplyMatch()
    {
        if (requestType == 12 && matchedKey != -1)
        {
            owner.screenState = owner.previousState;
            owner.showMatch(matchedDate, matchedKey, matchScore);
            return true;
        }
        return false;
    }

    private void returnToMenu()
    {
        if (owner.previousState == 1)
        {
            owner.openMenu();
        }
    }

    /**
     * Saves the banner kind as one byte at offset 7 from the settings record and updates the
     * cached kind. A failed write leaves the cached kind unchanged.
     */
    private static void saveBannerKind(int kind)
    {
        byte[] data = new byte[1];

        try
        {
            data[0] = (byte)kind;
            AppUtil.writeBytes(AppUtil.settingsRecordId + 7, 1, data);
            AppUtil.bannerKind = kind;
            return;
        }
        catch (Exception ex)
        {
            return;
        }
    }

    /**
     * Builds the user-id query: p1 is the fixed application version, p2 the region code and p3 the
     * device id.
     */
    private String buildQuery()
    {
        StringBuffer sb = new StringBuffer().append("?p1=");

        sb.append("1.00");
        sb.append("&p2=");
        sb.append(AppUtil.regionCode);
        sb.append("&p3=");
        sb.append(AppUtil.getDeviceId());
        return sb.toString();
    }

    /**
     * Builds "<data version>-1.00-<region>.html?p2=<device id>&p3=<user id>", using "0" when no
     * user id is known and "00000000" when the stored version is unreadable. It also sets
     * filePrefix and scriptName for the fetches.
     */
    private String buildUrl()
    {
        String user_id = "0";
        filePrefix  = "mgol_";
        scriptName  = "mgol_userid.php";
        String app_version = "1.00";
        String deviceId    = AppUtil.getDeviceId();
        if (owner.userId != null)
        {
            user_id = owner.userId;
        }

        String dataVersion = readStoredValue(true, false);
        StringBuffer sb = new StringBuffer().append(dataVersion);
        sb = sb.append("-");
        sb = sb.append(app_version);
        sb = sb.append("-");
        sb = sb.append(AppUtil.formatCode(AppUtil.regionCode, 2));
        sb = sb.append(".html?p2=");
        sb = sb.append(deviceId);
        sb = sb.append("&p3=");
        sb = sb.append(user_id);
        return sb.toString();
    }

    // offset of the row whose key byte equals key, or -1
    private static int findRecordOffset(byte[] data, int key)
    {
        byte current = -1;
        for (int i = 1; i < data.length && current != 0; i += AppUtil.tables[2].rowSize)
        {
            if ((current = data[i]) == key)
            {
                return i;
            }
        }
        return -1;
    }
}
