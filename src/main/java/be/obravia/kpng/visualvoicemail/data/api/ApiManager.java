/*
 * Runs queued OMTP voicemail commands over one TLS socket session per batch and reports the
 * outcome to registered listeners. Callers hand commands to makeCall, which merges duplicate audio
 * downloads into calls already queued. When no session is active, makeCall checks the stored
 * config and the credential state, then starts a background AsyncTask. That task opens the socket,
 * checks the host name, authenticates, selects the mailbox, runs and removes queued commands until
 * the queue is empty, and then logs out. The shared queue and the mIsCalling flag tie the two
 * sides together, and the task's result goes to ErrorManager on failure and then to every
 * listener.
 */
package be.obravia.kpng.visualvoicemail.data.api;

import android.content.Context;
import android.os.AsyncTask;

import androidx.annotation.NonNull;

import be.obravia.kpng.visualvoicemail.Utils.DebugLogger;
import be.obravia.kpng.visualvoicemail.Utils.SslBufferedReader;
import be.obravia.kpng.visualvoicemail.Utils.ThreadStreamReader;
import be.obravia.kpng.visualvoicemail.data.api.calls.AuthenticationMD5Call;
import be.obravia.kpng.visualvoicemail.data.api.calls.DownloadAllMessages;
import be.obravia.kpng.visualvoicemail.data.api.calls.DownloadAmr;
import be.obravia.kpng.visualvoicemail.data.api.calls.DownloadNewMessages;
import be.obravia.kpng.visualvoicemail.data.api.calls.LogoutCall;
import be.obravia.kpng.visualvoicemail.data.api.calls.SelectMailBoxCall;
import be.obravia.kpng.visualvoicemail.data.models.Config;
import be.obravia.kpng.visualvoicemail.manager.ConfigManager;
import be.obravia.kpng.visualvoicemail.manager.ErrorManager;
import be.obravia.kpng.visualvoicemail.manager.PreferencesManager;
import be.obravia.kpng.visualvoicemail.manager.SmsManager;

import co.selrania.android.utils.network.ConnectivityUtils;

import com.crashlytics.android.Crashlytics;

import dexternetwork.Call;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 *
 * This class call methods from the OMTP class via th API
 *
 */
public class ApiManager {
    private final String TAG = "obravia_vvm";
    private static final int MAX_AUTHENTICATIONTRIES = 1;

    /**
     * Outcomes delivered to listeners; in this class INVALID_CONFIG comes straight from makeCall,
     * while SUCCESS, FAILURE_TIMEOUT, FAILURE_AUTHENTICATION, NOT_ON_MOBILE_DATA_CONNECTION and
     * FAILURE_UNKNOWN come from the session task.
     */
    public enum ApiResult {
        SUCCESS,
        FAILURE_UNKNOWN,
        FAILURE_TIMEOUT,
        INVALID_CONFIG,
        NOT_ON_MOBILE_DATA_CONNECTION,
        FAILURE_AUTHENTICATION,
        FAILURE_FETCH_PARSE_VOICEMAIL,
        FAILURE_FETCH_SAVE_AMR,
        AUTHENTICATION_BLOCKED
    }

    /**
     * Set to true just before a session task is created and reset on each exit of that task; while
     * it is true, makeCall only queues, so one session drains the queue at a time.
     */
    private Boolean mIsCalling = false;

    /**
     * Guarded by synchronizing on the list itself in add, remove and fire.
     */
    private List<ApiResultListener> mListeners = new ArrayList<>();

    private static ApiManager mInstance = null;

    private Context mContext;

    private List<OmtpRunnable> mOmtpCalls;

    /**
     * Used by the session to report each command before and after it runs, and to record an error
     * against the last command that started.
     */
    private ApiReporting mReporting;

    /**
     * Lazily creates the single instance; the context from the first call is kept and later
     * context arguments are ignored.
     */
    public static ApiManager getInstance(Context context) {
        if(mInstance == null) {
            mInstance = new ApiManager(context);
        }
        return mInstance;
    }

    private ApiManager(Context context) {
        mContext = context;
        // The session thread drains the queue while makeCall adds to it from other threads.
        mOmtpCalls = Collections.synchronizedList(new ArrayList<OmtpRunnable>());
        mReporting = new ApiReporting(this);
    }

    @NonNull
    public Context getContext() {
        return mContext;
    }

    /**
     * Null is ignored and an already registered listener is not added again, so each listener gets
     * one callback per result.
     */
    public void addApiResultListener(ApiResultListener listener) {
        if(listener != null) {
            synchronized (mListeners) {
                if (!mListeners.contains(listener)) {
                    mListeners.add(listener);
                }
            }
        }
    }

    /**
     * Null or unregistered listeners leave the list unchanged.
     */
    public void removeApiResultListener(ApiResultListener listener) {
        if(listener != null) {
            synchronized (mListeners) {
                if (mListeners.contains(listener)) {
                    mListeners.remove(listener);
                }
            }
        }
    }

    /**
     * Called on the main thread for session results and on the caller's thread for INVALID_CONFIG.
     * The index loop re-reads the size on each pass and the lock is reentrant, so a listener that
     * registers another one from its callback on the same thread causes no
     * ConcurrentModificationException.
     */
    public void fireApiResultListener(ApiResult result) {

        DebugLogger.getInstance(mContext).log(TAG, "Api result: " + result.name());
        synchronized (mListeners) {
            for (int i = 0; i < mListeners.size(); i++) {
                ApiResultListener apiResultListener = mListeners.get(i);

                if(apiResultListener != null)
                    apiResultListener.onApiResult(result);
            }
        }
    }

    //make sure that we put a listener on only one call in case of a stack of calls !
    private Boolean mergeDownloadAmrCalls(List<OmtpRunnable> listToMerge, OmtpRunnable newCall){
            // Returns true when the new call was folded into a queued one or dropped, and false
            // when it was appended; makeCall ignores the value. makeCall passes mOmtpCalls itself,
            // and a synchronized list uses itself as its monitor, so this block and the list's own
            // methods share one lock.
            synchronized (listToMerge){

                // The queue is scanned in order and the first match wins: a DownloadAmr for the
                // same voicemail id takes all the new listeners, but a DownloadNewMessages or
                // DownloadAllMessages queued earlier absorbs the new call before a later same-id
                // DownloadAmr is reached.
                if (newCall instanceof DownloadAmr) {
                    //if there is an older instance on a DownloadAmr call we may only attach only amr listeners
                    if ( mOmtpCalls != null && mOmtpCalls.size() > 0 ) {
                        for (OmtpRunnable omtpRunnable : mOmtpCalls) {
                            if (omtpRunnable instanceof DownloadAmr ) {
                                DownloadAmr newDownloadCall = (DownloadAmr) newCall;
                                DownloadAmr oldDownloadCall = (DownloadAmr) omtpRunnable;
                                // A DownloadAmr for a different voicemail is passed over and the
                                // scan continues.
                                if ( newDownloadCall.getmVoicemail().getId() == oldDownloadCall.getmVoicemail().getId() ) {
                                    DebugLogger.getInstance(mContext).log(TAG, "Found duplicate amr downlaod calls ! Merging with listeners");
                                    for (AmrDownloadListener amrDownloadListener :  newDownloadCall.getmListeners() ) {
                                        if (amrDownloadListener != null){
                                            DebugLogger.getInstance(mContext).log(TAG, "Added a listener to an older download amr call !");
                                            oldDownloadCall.addListener(amrDownloadListener);
                                        }

                                    }
                                    //add listeners, skip add this call !!!
                                    return true;
                                }
                            } else if ( omtpRunnable instanceof  DownloadNewMessages) {
                                DownloadAmr newDownloadCall = (DownloadAmr) newCall;
                                DownloadNewMessages oldDownloadCall = (DownloadNewMessages) omtpRunnable;
                                DebugLogger.getInstance(mContext).log(TAG, "Adding listeners to downloadNew messages");
                                //only the first listener is attached, this way you have only ONE amr call and ONE status/message call !
                                for (AmrDownloadListener amrDownloadListener :  newDownloadCall.getmListeners() ) {
                                    if (amrDownloadListener != null) {
                                        DebugLogger.getInstance(mContext).log(TAG, "Added a listener to an older download new messages amr call !");
                                        oldDownloadCall.addAmrListener(amrDownloadListener);
                                    }
                                    //add listeners, skip add this call
                                    return true;
                                }

                            } else if ( omtpRunnable instanceof  DownloadAllMessages) {
                                DownloadAmr newDownloadCall = (DownloadAmr) newCall;
                                DownloadAllMessages oldDownloadCall = (DownloadAllMessages) omtpRunnable;
                                DebugLogger.getInstance(mContext).log(TAG, "Adding listeners to download all messages");
                                //only the first listener is attached, this way you have only ONE amr call and ONE status/message call !
                                for (AmrDownloadListener amrDownloadListener :  newDownloadCall.getmListeners() ) {
                                    if (amrDownloadListener != null) {
                                        DebugLogger.getInstance(mContext).log(TAG, "Added a listener to an older download all messages amr call !");
                                        oldDownloadCall.addAmrListener(amrDownloadListener);
                                    }
                                    // add listeners, skip add this call
                                    return true;
                                }
                            }
                        }
                    }
                }
                if (newCall instanceof DownloadAllMessages) {
                    //Only add one DownloadAllMessages call
                    int downloadAllCount = 0;
                    // Counting starts at index 1, so a DownloadAllMessages at index 0 is not
                    // counted. For a queue of [A, All, All] the count reaches 2 at index 2 and the
                    // new call is dropped; for [All, All] the count is 1 and the new call is
                    // appended.
                    for (int i = 1; i < listToMerge.size(); i++) {
                        if (listToMerge.get(i) instanceof DownloadAllMessages) {
                            downloadAllCount++;
                            DebugLogger.getInstance(mContext).log(TAG, "counting download all call: " + downloadAllCount);
                        }
                        if (downloadAllCount > 1) {
                            DebugLogger.getInstance(mContext).log(TAG, "skipping call: " + newCall.getClass().getSimpleName());
                            return true;
                        }
                    }
                }

                // Any call that was not merged or skipped, including a DownloadAmr with no
                // matching queued download, goes to the end of the queue.
                DebugLogger.getInstance(mContext).log(TAG, "adding call: " + newCall.getClass().getSimpleName());
                listToMerge.add(newCall);
                return false;
            }

    }

    /**
     * Queues the call first, then starts a session only if none is running and the queue is not
     * empty; a call added during a running session is picked up by that session's drain loop.
     * Always returns true.
     */
    public Boolean makeCall(OmtpRunnable omtpRunnable) {

        mergeDownloadAmrCalls(mOmtpCalls, omtpRunnable);

        if(!mIsCalling && mOmtpCalls.size() != 0) {

            // A missing config or an empty mU stops here with INVALID_CONFIG. The queued calls
            // stay in the list, and this result bypasses ErrorManager.
            if(!ConfigManager.getInstance(mContext).hasConfig() || "".equals(ConfigManager.getInstance(mContext).getConfig().mU)) {
                // No valid config, return
                fireApiResultListener(ApiResult.INVALID_CONFIG);
                return true;
            }

            // No session opens while credentials are awaited; the status SMS is sent on each
            // attempt and the queue is kept for a later makeCall.
            if(PreferencesManager.getInstance(mContext).isAuthenticationWaitingForCredentials()) {
                //indien iets geblokkeerd is door PIN scherm moet je de status kunnen blijven ophalen en sms status reports etc.
                //zolang de pincode niet is ingevoerd

                SmsManager.getInstance(mContext).sendStatusSms();

                return true;
            }

            // Set before the task is created, so a second makeCall on this thread cannot start a
            // second session.
            mIsCalling = true;
            new AsyncTask<Void,Void, ApiResult>(){

                @Override
                protected ApiResult doInBackground(Void... voids) {

                    // Report entry of the command that started last, so a failure can be recorded
                    // against it.
                    Call lastCall = null;
                    //return errors as apiresult

                    SSLSocket      omtpSocket = null;
                    PrintWriter    out = null;
                    ThreadStreamReader socketThreadStreamReader = null;
                    SslBufferedReader in = null;
                    OutputStream outputStream = null;

                    //Check for a network connection, abort if there is none
                    if(!ConnectivityUtils.hasNetworkConnection(mContext)) {
                        //Empty commands queue, inform listeners
                        while (mOmtpCalls.size() > 0) {
                            // The outer loop repeats if calls were queued while the snapshot was
                            // being notified, so late arrivals are also told they were not called
                            // before removal.
                            ArrayList<OmtpRunnable> clearedCalls = new ArrayList<OmtpRunnable>(mOmtpCalls);
                            for (OmtpRunnable clearedCall : clearedCalls) {
                                DebugLogger.getInstance(mContext).log(TAG, "not Calling " + clearedCall.getClass().getName());
                                clearedCall.onNotCalled(mContext);
                            }
                            mOmtpCalls.removeAll(clearedCalls);
                        }
                        mIsCalling = false;
                        mOmtpCalls.clear();

                        return ApiResult.NOT_ON_MOBILE_DATA_CONNECTION;
                    }
                    
                    Config config = ConfigManager.getInstance(mContext).getConfig();

                    try {
                        SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
                        // Opens a TLS socket to the configured server and port with the platform's
                        // default socket factory.
                        omtpSocket = (SSLSocket) factory.createSocket(config.mServer, config.mIpt);

                        HostnameVerifier hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
                        // SSLSocket checks the certificate chain but not the host name, so the
                        // name is checked here against the session, and getSession starts the
                        // handshake if needed. A mismatch lands in the generic catch and yields
                        // FAILURE_UNKNOWN.
                        if (!hostnameVerifier.verify(config.mServer, omtpSocket.getSession())) {
                            throw new SSLPeerUnverifiedException("Server certificate does not match host " + config.mServer);
                        }


                        DebugLogger.getInstance(mContext).log(TAG, "server: " + config.mServer);
                        DebugLogger.getInstance(mContext).log(TAG, "server port: " + config.mIpt);

                        //each command should take lest than x milliseconds, except the large amr's
                        omtpSocket.setSoTimeout(500 * 1000);
                        // The read timeout set above is 500 * 1000 = 500,000 ms, so a blocking
                        // read waits up to 500 seconds.
                        outputStream = omtpSocket.getOutputStream();

                        // Auto-flush is on, so each println sends its command at once.
                        out = new PrintWriter(outputStream, true);

                        // Socket input is pumped by the ThreadStreamReader on its own thread, and
                        // commands read through the SslBufferedReader built on that reader's
                        // stream.
                        socketThreadStreamReader = new ThreadStreamReader(mContext, 1024, omtpSocket.getInputStream());
                        new Thread(socketThreadStreamReader).start();
                        in = new SslBufferedReader(new InputStreamReader(socketThreadStreamReader.getInputStream()), socketThreadStreamReader);
                        // drop the protocol greeting
                        in.readLine();

                        // Authentication runs before any queued command, and its result selects
                        // one of the three branches below.
                        OmtpRunnable.OmtpReturnCall returnCall = new AuthenticationMD5Call().run(mContext, out, in, outputStream);

                        if (returnCall == OmtpRunnable.OmtpReturnCall.SUCCESS) {
                            //select mailbox
                            PreferencesManager.getInstance(mContext).setAuthenticateTryCount(0);
                            // A successful login resets the stored retry count before the mailbox
                            // is selected; the result of the mailbox call is not checked.
                            new SelectMailBoxCall().run(mContext, out, in, outputStream);
                            // Calls queued while this drain runs are picked up on the next pass of
                            // the while loop. Each call leaves the queue once it has run, so a
                            // timeout keeps only the calls that did not run.
                            while (mOmtpCalls.size() > 0) {
                                // The snapshot lets makeCall add to the queue while these commands
                                // run without disturbing this loop.
                                ArrayList<OmtpRunnable> clonedCalls = new ArrayList<OmtpRunnable>(mOmtpCalls);
                                for (OmtpRunnable omtpRunnable : clonedCalls) {
                                    lastCall = mReporting.newCall(omtpRunnable.getClass().getName());
                                    mReporting.reportOutgoingMessage(lastCall);
                                    DebugLogger.getInstance(mContext).log(TAG, "Calling " + omtpRunnable.getClass().getName());
                                    omtpRunnable.run(mContext, out, in, outputStream);
                                    mReporting.reportIncomingMessage(lastCall);
                                    // Removal happens only after run returns, so on a timeout the
                                    // command in progress is still queued and gets onNotCalled
                                    // from handleTimeOut.
                                    mOmtpCalls.remove(omtpRunnable);
                                }
                            }
                        }
                        else if (returnCall == OmtpRunnable.OmtpReturnCall.UNKNOWN) {
                            // handleTimeOut notifies the queued calls without removing them.
                            // Control then falls through to the logout, so this path returns
                            // SUCCESS with the calls still queued.
                            DebugLogger.getInstance(mContext).log(TAG, "Authentication call gave an unknown, probably a timeout. Don't mark as failed !");
                            handleTimeOut(null);
                        } else if (returnCall == OmtpRunnable.OmtpReturnCall.FAILURE){
                            // Example: a stored count of 2 becomes 3, then the waiting-for-retry
                            // flag is set and the status SMS is sent. The queue is kept, and the
                            // finally block still closes the socket.
                            int authenticateTryCount = PreferencesManager.getInstance(mContext).getAuthenticationRetryCount() + 1;
                            PreferencesManager.getInstance(mContext).setAuthenticateTryCount(authenticateTryCount);
                            PreferencesManager.getInstance(mContext).setIsAuthenticationWaitingForRetry(true);
                            SmsManager.getInstance(mContext).sendStatusSms();
                            mIsCalling = false;
                            return ApiResult.FAILURE_AUTHENTICATION;
                        }
                        // Reached after a successful drain or an UNKNOWN login result.
                        new LogoutCall().run(mContext, out, in, outputStream);

                        in.close();
                        out.close();
                        omtpSocket.close();
                        socketThreadStreamReader.close();

                        mIsCalling = false;
                        if (omtpSocket != null) {
                            try {
                                omtpSocket.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        try {
                            in.close();
                        } catch (IOException e) {
                        }

                        out.close();

                        return ApiResult.SUCCESS;

                    } catch (SocketTimeoutException e) {
                        //DO CALL not called ON ALL ELEMENTS !!!
                        if ( lastCall != null ){
                            // lastCall is still null if the timeout came before the drain loop
                            // started a command.
                            mReporting.reportErrorMessage(lastCall, e);
                        }

                        // Queued calls are notified but kept, so a later makeCall runs them again.
                        handleTimeOut(e);
                        return ApiResult.FAILURE_TIMEOUT;
                    } catch (Exception e1) {

                        if ( lastCall != null ){
                            mReporting.reportErrorMessage(lastCall, e1);
                        }

                        mIsCalling = false;
                        // Any other failure notifies every queued call and then drops the whole
                        // queue, unlike the timeout path.
                        handleExc(e1);
                        mOmtpCalls.clear();
                        try {
                            // Failures inside crash reporting are swallowed, so they cannot
                            // replace the original result.
                            Crashlytics.getInstance().core.logException(e1);
                        } catch (Exception e2) {

                        }
                        DebugLogger.getInstance(mContext).log(TAG,e1.getMessage());
                        e1.printStackTrace();
                    } finally {
                        // Runs on every exit from the try, including the early returns, so the
                        // flag is cleared and the socket and streams are closed.
                        mIsCalling = false;
                        if (omtpSocket != null) {
                            try {
                                omtpSocket.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        if ( in != null ){
                            try {
                                in.close();
                            } catch (IOException e) {
                            }
                        }

                        if ( out != null ){
                            out.close();
                        }
                    }
                    // Reached only after the generic catch, since every other path returns inside
                    // the try or the timeout catch.
                    return ApiResult.FAILURE_UNKNOWN;
                }

                @Override
                protected void onPostExecute(ApiResult apiResult) {
                    super.onPostExecute(apiResult);

                    if(apiResult != ApiResult.SUCCESS)
                        ErrorManager.getInstance(mContext).reportError(apiResult);

                    fireApiResultListener(apiResult);
                }
            }.execute();
        }

        return true;
    }

    /**
     * Notifies each queued call through onNotCalled but leaves it in the queue; iteration happens
     * inside the list's own lock, as a synchronized list requires.
     */
    private void handleTimeOut(Exception exc){
        if(exc != null)
            DebugLogger.getInstance(mContext).log(TAG,exc.getMessage());
        mIsCalling = false;
        synchronized (mOmtpCalls){
            for (OmtpRunnable queuedCall :mOmtpCalls ){
                queuedCall.onNotCalled(mContext);
            }
        }
    }

    /**
     * Same notification as handleTimeOut; the generic catch clears the queue right after calling
     * it.
     */
    private void handleExc(Exception exc){
        if (exc != null)
            DebugLogger.getInstance(mContext).log(TAG,exc.getMessage());
        mIsCalling = false;
        synchronized (mOmtpCalls){
            for (OmtpRunnable clearedCall :mOmtpCalls ){
                clearedCall.onNotCalled(mContext);
            }
        }
    }

    /**
     * True from the creation of a session task until that task exits.
     */
    public Boolean isCalling() {
        return mIsCalling;
    }
}
