/*
 * Runs the app's OMTP calls through ApiManager against a local OmtpServer on a free port, and
 * checks both what the calls store locally and what changes in the server's Mailbox. start nulls
 * the static fields of the app's singletons, so each test builds them again against its own
 * Application, then feeds a STATUS SMS that points the config at the server. session registers a
 * result listener, queues every call and polls for up to 120 s for the ApiResult it reports. probe
 * wraps code as a call, so lower-level parser and login pieces run inside a session that
 * ApiManager has opened.
 */
package be.obravia.kpng.visualvoicemail.data.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.SmsManager;

import be.obravia.kpng.visualvoicemail.core.FileStorage;
import be.obravia.kpng.visualvoicemail.data.api.calls.AuthenticationCall;
import be.obravia.kpng.visualvoicemail.data.api.calls.AuthenticationMD5Call;
import be.obravia.kpng.visualvoicemail.data.api.calls.ChangePinCode;
import be.obravia.kpng.visualvoicemail.data.api.calls.CloseNut;
import be.obravia.kpng.visualvoicemail.data.api.calls.DownloadAllMessages;
import be.obravia.kpng.visualvoicemail.data.api.calls.DownloadAmr;
import be.obravia.kpng.visualvoicemail.data.api.calls.DownloadNewMessages;
import be.obravia.kpng.visualvoicemail.data.api.calls.SyncGreetingsCall;
import be.obravia.kpng.visualvoicemail.data.api.calls.UpdateDirtyGreetingsCall;
import be.obravia.kpng.visualvoicemail.data.api.calls.UpdateDirtyVoicemails;
import be.obravia.kpng.visualvoicemail.data.api.calls.UpdateFlags;
import be.obravia.kpng.visualvoicemail.data.database.DatabaseManager;
import be.obravia.kpng.visualvoicemail.data.database.model.Greeting;
import be.obravia.kpng.visualvoicemail.data.database.model.VoiceMail;
import be.obravia.kpng.visualvoicemail.data.database.repos.GreetingsRepo;
import be.obravia.kpng.visualvoicemail.data.database.repos.VoiceMailRepo;
import be.obravia.kpng.visualvoicemail.data.models.StatusSms;
import be.obravia.kpng.visualvoicemail.data.models.VVMSms;
import be.obravia.kpng.visualvoicemail.manager.ConfigManager;
import be.obravia.kpng.visualvoicemail.manager.ErrorManager;
import be.obravia.kpng.visualvoicemail.manager.GreetingsParser;
import be.obravia.kpng.visualvoicemail.manager.PreferencesManager;
import be.obravia.kpng.visualvoicemail.manager.SettingsManager;
import be.obravia.kpng.visualvoicemail.manager.VoiceMailParser;
import be.obravia.kpng.visualvoicemail.sms.SmsHelper;

import co.selrania.android.orm.type.ISO8601Date;

import com.google.firebase.analytics.FirebaseAnalytics;

import omtpserver.Mailbox;
import omtpserver.OmtpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** OMTP sessions through ApiManager against the stand-in server, as the app queues its calls. */
@RunWith(RobolectricTestRunner.class)
public class OmtpSessionTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Mailbox mailbox = new Mailbox("0470000000", "1234");
    private OmtpServer server;

    /** AMR-NB: the magic line, then 20 ms frames of mode 12.2 (32 bytes each). */
    static byte[] amr(int frames, int fill) {
        // Length is 6 + 32 × frames; 150 frames make 4806 bytes.
        byte[] amr = new byte[6 + 32 * frames];
        // The fill value goes into every byte first, so clips with different fills differ; the
        // header and each frame's first byte then overwrite it.
        Arrays.fill(amr, (byte) fill);
        System.arraycopy("#!AMR\n".getBytes(), 0, amr, 0, 6);
        for (int i = 0; i < frames; i++) {
            amr[6 + 32 * i] = 0x3c;
        }
        return amr;
    }

    /**
     * Two /Type /Page entries; the downloaded fax is expected to get a duration of 2 in the first
     * test.
     */
    static final byte[] PDF = "%PDF-1.4\n1 0 obj<</Type /Page>>\n2 0 obj<</Type /Page>>\n%%EOF\n".getBytes();

    @Before
    public void start() throws Exception {
        // the app's singletons keep the context of the test that made them
        for (Class<?> c : new Class<?>[]{ApiManager.class, ConfigManager.class, PreferencesManager.class, DatabaseManager.class,
                VoiceMailParser.class, GreetingsParser.class, SettingsManager.class, ErrorManager.class, SmsHelper.class,
                be.obravia.kpng.visualvoicemail.manager.SmsManager.class}) {
            for (Field f : c.getDeclaredFields()) {
                // Only static, non-final object fields are set to null; final fields and static
                // primitives keep their values.
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && !f.getType().isPrimitive()) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        server = new OmtpServer(mailbox, 0);
        // the STATUS SMS points the app at this machine
        ConfigManager.getInstance(app).updateConfig((StatusSms) VVMSms.parse(
                "STATUS:st=R;rc=0;srv=localhost;ipt=" + server.getPort() + ";u=0470000000;pw=1234;pw_len=4-8", app));
    }

    @After
    public void stop() throws Exception {
        server.close();
    }

    private ApiManager.ApiResult session(OmtpRunnable... calls) throws Exception {
        List<ApiManager.ApiResult> results = new ArrayList<>();
        // Each call adds one more listener, so a later session in the same test also appends to
        // earlier lists; only this call's list is read.
        ApiManager.getInstance(app).addApiResultListener(results::add);
        for (OmtpRunnable call : calls) {
            ApiManager.getInstance(app).makeCall(call);
        }
        // Up to 1200 rounds of 100 ms, 120 s in all, idling the main looper each round; if no
        // result came, get(0) throws.
        for (int i = 0; i < 1200 && results.isEmpty(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Takes the first result: the calls queued together are expected to run in one session.
        return results.get(0);
    }

    private VoiceMailRepo voiceMails() {
        return (VoiceMailRepo) DatabaseManager.getDefaultDB(app).getRepository(VoiceMail.class);
    }

    private GreetingsRepo greetings() {
        return (GreetingsRepo) DatabaseManager.getDefaultDB(app).getRepository(Greeting.class);
    }

    /** As a SYNC SMS leaves it: known, dated, not downloaded. */
    private static VoiceMail voiceMail(String id) {
        VoiceMail vm = new VoiceMail();
        vm.setId(id);
        vm.setDate(new ISO8601Date(1709630100000L));
        vm.setDuration(1);
        return vm;
    }

    @Test
    public void downloadAllMessagesAddsNewRemovesGoneAndSavesFiles() throws Exception {
        // 150 frames of 20 ms make 3 s, the duration expected for message 1.
        byte[] audio = amr(150, 7);
        mailbox.addVoicemail("+32470111111", 1709630100000L, false, audio);
        mailbox.addVoicemail("+32470222222", 1709715600000L, true, PDF, "\\Seen");
        // deleted here, since expunged on the server
        VoiceMail gone = voiceMail("99");
        // Marked deleted locally, with no message 99 on the server, so the download removes the
        // row.
        gone.setDeleted(true);
        voiceMails().add(gone);
        DownloadAllMessages call = new DownloadAllMessages();
        List<Boolean> finished = new ArrayList<>();
        List<String> downloaded = new ArrayList<>();
        call.setFinishedListener(finished::add);
        call.addAmrListener((vm, ok) -> downloaded.add(vm.getId() + ok));

        assertEquals(ApiManager.ApiResult.SUCCESS, session(call));
        assertEquals(Arrays.asList(true), finished);
        // Each message reports one successful amr event, in server order.
        assertEquals(Arrays.asList("1true", "2true"), downloaded);
        assertFalse(voiceMails().hasVoiceMail("99"));
        VoiceMail voice = voiceMails().findById("1");
        VoiceMail fax = voiceMails().findById("2");
        assertEquals("+32470111111", voice.getFromWho(app));
        assertEquals(1709630100000L, voice.getDate().getValue());
        assertTrue(voice.isNew() && !voice.isPdf() && voice.getDuration() == 3);
        // The \Seen flag makes the fax not new, and its two pages give the duration 2.
        assertTrue(!fax.isNew() && fax.isPdf() && fax.getDuration() == 2);
        assertArrayEquals(audio, Files.readAllBytes(FileStorage.getFile("1.amr").toPath()));
        assertArrayEquals(PDF, Files.readAllBytes(FileStorage.getFile("2.pdf").toPath()));
    }

    @Test
    public void downloadAmrThenDownloadNewMessages() throws Exception {
        // 60 frames make 1.2 s of audio.
        byte[] audio = amr(60, 3);
        mailbox.addVoicemail("+32470111111", 1709630100000L, false, audio);
        mailbox.addVoicemail("5", 1709715600000L, true, PDF);
        VoiceMail known = voiceMail("1");
        voiceMails().add(known);
        DownloadAmr amr = new DownloadAmr();
        // DownloadAmr fetches the file for row 1, which is already known; DownloadNewMessages then
        // adds only the unknown message 2.
        amr.setVoiceMail(known);
        List<String> heard = new ArrayList<>();
        amr.addListener((vm, ok) -> heard.add("amr" + vm.getId() + ok));
        DownloadNewMessages news = new DownloadNewMessages();
        news.addAmrListener((vm, ok) -> heard.add("new" + vm.getId() + ok));

        assertEquals(ApiManager.ApiResult.SUCCESS, session(amr, news));
        assertEquals(Arrays.asList("amr1true", "new2true"), heard);
        assertArrayEquals(audio, Files.readAllBytes(FileStorage.getFile("1.amr").toPath()));
        assertTrue(voiceMails().findById("2").isPdf() && FileStorage.contains("2.pdf"));
        assertEquals("5", voiceMails().findById("2").getFromWho(app)); // a one-digit sender
        assertEquals(2, voiceMails().getNewVoiceMailCount());
    }

    @Test
    public void dirtyVoicemailsReachTheServerAndFlagsComeBack() throws Exception {
        // The returned Message handles let the test read the flags the session sets on the server.
        Mailbox.Message heard = mailbox.addVoicemail("+32470111111", 1709630100000L, false, amr(50, 1));
        Mailbox.Message deleted = mailbox.addVoicemail("+32470111111", 1709630200000L, false, amr(50, 2));
        mailbox.addVoicemail("+32470111111", 1709630300000L, false, amr(50, 3), "\\Seen");
        VoiceMail one = voiceMail("1");
        // Heard and dirty, so UpdateDirtyVoicemails has to send \Seen for it.
        one.setNew(false);
        one.setDirty(true);
        voiceMails().add(one);
        voiceMails().add(voiceMail("2"));
        voiceMails().add(voiceMail("3"));
        // Row 2 gets a one-byte file, then is deleted locally; the session sends \Deleted for it,
        // and the file must be gone afterwards.
        FileStorage.save("2.amr", new byte[]{1});
        voiceMails().deleteVoiceMail(app, voiceMails().findById("2"));

        // UpdateFlags then copies server flags back: message 3's \Seen makes row 3 not new.
        assertEquals(ApiManager.ApiResult.SUCCESS, session(new UpdateDirtyVoicemails(), new UpdateFlags()));
        assertEquals(Arrays.asList("\\Seen"), new ArrayList<>(heard.flags));
        assertEquals(Arrays.asList("\\Deleted"), new ArrayList<>(deleted.flags));
        assertFalse(voiceMails().hasDirtyVoiceMails());
        assertFalse(FileStorage.contains("2.amr"));
        assertFalse(voiceMails().findById("3").isNew());
    }

    @Test
    public void greetingsSyncFromAndUploadToTheServer() throws Exception {
        byte[] normal = amr(150, 5);
        // The $CNS-Greeting-On flag marks the active greeting, so the normal greeting comes back
        // selected and LONG.
        Mailbox.Message on = mailbox.addGreeting("normal-greeting", normal, "$CNS-Greeting-On");
        // 1606 bytes: the base64 encoder holds the last one until it is closed
        mailbox.addGreeting("voice-signature", amr(50, 6));

        assertEquals(ApiManager.ApiResult.SUCCESS, session(new SyncGreetingsCall()));
        List<Greeting> synced = greetings().findAll();
        assertEquals(2, synced.size());
        Greeting first = synced.get(0);
        Greeting second = synced.get(1);
        // 150 frames give the 3 s duration.
        assertTrue(first.IsSelected() && first.getType() == Greeting.GreetingType.LONG && first.getDurationS() == 3);
        assertTrue(!second.IsSelected() && second.getType() == Greeting.GreetingType.SHORT);
        assertEquals("Greeting 2", second.getName());
        assertArrayEquals(normal, Files.readAllBytes(first.getAmrFile(app).toPath()));

        // the user makes the voice signature the active greeting
        greetings().markGreeting(second);
        UpdateDirtyGreetingsCall upload = new UpdateDirtyGreetingsCall();
        List<Boolean> uploaded = new ArrayList<>();
        upload.setCompleteListener(uploaded::add);
        // The upload moves the on flag: the old greeting loses it and a new server message carries
        // it.
        assertEquals(ApiManager.ApiResult.SUCCESS, session(upload));
        assertEquals(Arrays.asList(true), uploaded);
        assertTrue(on.flags.isEmpty());
        // Index 2: the upload appends a third greeting message instead of changing an existing
        // one.
        Mailbox.Message added = mailbox.greetings.get(2);
        assertEquals("voice-signature", added.greetingType);
        assertEquals(Arrays.asList("$CNS-Greeting-On"), new ArrayList<>(added.flags));
        assertArrayEquals(amr(50, 6), added.data);
        // The local greeting takes the new message's uid as its server id.
        assertEquals(String.valueOf(added.uid), greetings().findById(second.getId()).getServerId());
    }

    @Test
    public void changePinCodeGivesEachResult() throws Exception {
        List<ChangePinCode.ChangePasswordResult> results = new ArrayList<>();
        // Pairs of new and old PIN. Each runs as its own ChangePinCode in one session, so only the
        // last pair, whose old PIN matches the mailbox, changes the password.
        String[][] cases = {{"5283", "9999"}, {"52a3", "1234"}, {"1111", "1234"}, {"52 83", "1234"}, {"5283", "1234"}};
        OmtpRunnable[] calls = new OmtpRunnable[cases.length];
        for (int i = 0; i < cases.length; i++) {
            ChangePinCode call = new ChangePinCode();
            call.setNewPass(cases[i][0]);
            call.setOldPass(cases[i][1]);
            call.setOnPassChangedListener(results::add);
            calls[i] = call;
        }
        // Results arrive in the order the calls were queued.
        assertEquals(ApiManager.ApiResult.SUCCESS, session(calls));
        assertEquals(Arrays.asList(ChangePinCode.ChangePasswordResult.MISMATCH, ChangePinCode.ChangePasswordResult.ILLEGAL_CHARS,
                ChangePinCode.ChangePasswordResult.WEAK, ChangePinCode.ChangePasswordResult.SYSTEM_ERROR,
                ChangePinCode.ChangePasswordResult.SUCCESS), results);
        assertEquals("5283", mailbox.password);
    }

    /** Runs calls that ApiManager has no result for, inside its session, and keeps what they gave. */
    private OmtpRunnable probe(List<Object> out, OmtpRunnableBody body) {
        // Returns SUCCESS whatever the body gave, so the session goes on to the next call;
        // onNotCalled does nothing.
        return new OmtpRunnable() {
            @Override
            public OmtpReturnCall run(Context c, PrintWriter w, BufferedReader r, OutputStream o) throws java.io.IOException, InterruptedException {
                out.add(body.run(c, w, r, o));
                return OmtpReturnCall.SUCCESS;
            }

            @Override
            public void onNotCalled(Context context) {
            }
        };
    }

    interface OmtpRunnableBody {
        Object run(Context c, PrintWriter w, BufferedReader r, OutputStream o) throws java.io.IOException, InterruptedException;
    }

    @Test
    public void closeNutPlainLoginAndUidsFrom() throws Exception {
        for (int i = 0; i < 3; i++) {
            mailbox.addVoicemail("+32470111111", 1709630100000L, false, amr(10, i));
        }
        List<Object> out = new ArrayList<>();
        // A plain LOGIN sent on the session's already open connection.
        OmtpRunnable login = probe(out, (c, w, r, o) -> new AuthenticationCall().run(c, w, r, o));
        OmtpRunnable wrongLogin = probe(out, (c, w, r, o) -> {
            // The server's password changes before this login, so the login fails.
            mailbox.password = "0000";
            return new AuthenticationCall().run(c, w, r, o);
        });
        OmtpRunnable uids = probe(out, (c, w, r, o) -> Arrays.asList(
                VoiceMailParser.getInstance(c).getUIDsFrom(w, r, 1L), VoiceMailParser.getInstance(c).getUIDsFrom(w, r, 5L)));

        // CloseNut runs first and sets nutClosed on the mailbox.
        assertEquals(ApiManager.ApiResult.SUCCESS, session(new CloseNut(), login, uids, wrongLogin));
        assertTrue(mailbox.nutClosed);
        assertEquals(Arrays.asList(OmtpRunnable.OmtpReturnCall.SUCCESS, Arrays.asList(Arrays.asList(2L, 3L), Arrays.asList()),
                OmtpRunnable.OmtpReturnCall.FAILURE), out);
    }

    @Test
    public void unansweredLoginsAndFailedSearchesAndFetchesEndTheirCalls() throws Exception {
        mailbox.addVoicemail("+32470111111", 1709630100000L, false, amr(10, 1));
        List<Object> out = new ArrayList<>();
        // the LOGIN never reaches the server, so no reply confirms it
        OmtpRunnable unanswered = probe(out, (c, w, r, o) -> new AuthenticationCall().run(c, new PrintWriter(new StringWriter()), r, o));
        // with no mailbox selected the server answers SEARCH and FETCH with BAD
        OmtpRunnable deselect = probe(out, (c, w, r, o) -> {
            // Selecting a box that does not exist fails; the NO line is returned as it arrives.
            w.println("06 SELECT NOPE");
            return r.readLine();
        });
        OmtpRunnable fetches = probe(out, (c, w, r, o) -> {
            Greeting greeting = new Greeting();
            greeting.setServerId("1");
            // updateMeta still returns the one greeting it was given, though the FETCH failed.
            return GreetingsParser.getInstance(c).updateMeta(Arrays.asList(greeting), w, r).size();
        });
        List<Boolean> finished = new ArrayList<>();
        DownloadNewMessages news = new DownloadNewMessages();
        news.addAmrListener((vm, ok) -> finished.add(ok));

        assertEquals(ApiManager.ApiResult.SUCCESS, session(unanswered, deselect, news, fetches));
        // UNKNOWN for the unanswered login, the raw NO line, and the 1 from updateMeta.
        assertEquals(Arrays.asList(OmtpRunnable.OmtpReturnCall.UNKNOWN, "06 NO no such mailbox", 1), out);
        // With SEARCH failing, DownloadNewMessages stores nothing and calls no listener.
        assertTrue(finished.isEmpty() && voiceMails().findAll().isEmpty());

        // a connection that closes during the DIGEST-MD5 login, or a rejection in other words
        PrintWriter none = new PrintWriter(new StringWriter());
        // An empty reader is at end of stream at once, and that yields UNKNOWN.
        assertEquals(OmtpRunnable.OmtpReturnCall.UNKNOWN, new AuthenticationMD5Call().run(app, none, new BufferedReader(new StringReader("")), null));
        // A base64 challenge with a nonce and qop, followed by a NO to the response: a rejection
        // gives FAILURE.
        String challenge = "+ " + android.util.Base64.encodeToString("nonce=\"abc\",qop=\"auth\"".getBytes(), android.util.Base64.NO_WRAP);
        assertEquals(OmtpRunnable.OmtpReturnCall.FAILURE, new AuthenticationMD5Call().run(app, none,
                new BufferedReader(new StringReader(challenge + "\r\n01 NO denied\r\n")), null));
    }

    @Test
    public void sessionResultsWithoutConfigNetworkOrRightPassword() throws Exception {
        List<String> notCalled = new ArrayList<>();
        OmtpRunnable call = new DownloadAllMessages();
        ((DownloadAllMessages) call).setFinishedListener(ok -> notCalled.add("finished " + ok));

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        // With no network the session ends as NOT_ON_MOBILE_DATA_CONNECTION, and the queued call's
        // finished listener gets false.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(ApiManager.ApiResult.NOT_ON_MOBILE_DATA_CONNECTION, session(call));
        assertEquals(Arrays.asList("finished false"), notCalled);
        shadowOf(cm).setActiveNetworkInfo(network);

        // A wrong password counts one retry, makes the app wait for new credentials, sends a
        // STATUS SMS and logs the failure as an analytics event.
        mailbox.password = "4321";
        assertEquals(ApiManager.ApiResult.FAILURE_AUTHENTICATION, session(new UpdateFlags()));
        assertEquals(1, PreferencesManager.getInstance(app).getAuthenticationRetryCount());
        assertTrue(PreferencesManager.getInstance(app).isAuthenticationWaitingForCredentials());
        // This SmsManager is the platform's, not the app's manager that start clears.
        assertEquals("STATUS", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        List<String> events = FirebaseAnalytics.getInstance(app).events;
        assertTrue(events.get(events.size() - 1).contains("FAILURE_AUTHENTICATION"));

        ConfigManager.getInstance(app).clearConfig();
        assertFalse(ConfigManager.getInstance(app).hasConfig());
        // Once the config is cleared, the session ends as INVALID_CONFIG.
        assertEquals(ApiManager.ApiResult.INVALID_CONFIG, session(new UpdateFlags()));
    }
}
