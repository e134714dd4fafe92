/*
 * Drives Messaging's builder both ways it can send. byApp hands the text to SmsManager, and the
 * test then fires the captured sent and delivery PendingIntents by hand. byComposer starts a
 * compose activity instead. The sending test installs a stand-by "isms" binder so SmsManager can
 * run. It then checks which callbacks each intent result reaches, and that the results stay tied
 * to the message that created the intents.
 */
package be.obravia.kpng.visualvoicemail.Utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Binder;
import android.os.Looper;
import android.telephony.SmsManager;

import com.android.internal.telephony.ISms;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MessagingTest {

    @Test
    public void sendsInBackgroundWithSentDeliveredAndFailedCallbacks() throws Exception {
        // Clears the static instance so Messaging.with builds one on this test's Application; the
        // proxy below answers asBinder with a new Binder, any boolean method with false and every
        // other method with 0.
        ReflectionHelpers.setStaticField(Messaging.class, "instance", null);
        // Robolectric has no sms service, which divideMessage asks for the subscription.
        ShadowServiceManager.addBinderService("isms", ISms.class, (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(),
                new Class<?>[]{ISms.class}, (proxy, m, args) -> m.getName().equals("asBinder") ? new Binder() : m.getReturnType() == boolean.class ? (Object) false : 0));
        Application app = RuntimeEnvironment.getApplication();
        final List<String> heard = new ArrayList<>();
        Messaging.with(app).to("0471", "0472").body("hello").byApp()
                .onSent((to, body) -> heard.add("sent " + to + " " + body))
                .onDelivered((to, body, pdu) -> heard.add("delivered " + to))
                .onFailed((to, body, type) -> heard.add("failed " + to + " " + type))
                .send();

        // The shadow keeps only the last multipart send, so with two recipients it holds the one
        // to "0472"; "hello" fits in one part.
        ShadowSmsManager.TextMultipartParams last = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        assertEquals("0472", last.getDestinationAddress());
        assertEquals(List.of("hello"), last.getParts());
        // Results go in order: sent OK reaches onSent, delivery OK reaches onDelivered, sent with
        // RADIO_OFF and delivery with CANCELED both reach onFailed carrying that result code.
        last.getSentIntents().get(0).send(app, Activity.RESULT_OK, null);
        last.getDeliveryIntents().get(0).send(app, Activity.RESULT_OK, null);
        last.getSentIntents().get(0).send(app, SmsManager.RESULT_ERROR_RADIO_OFF, null);
        last.getDeliveryIntents().get(0).send(app, Activity.RESULT_CANCELED, null);
        // The PendingIntent results arrive as broadcasts on the main looper, so nothing is heard
        // until it idles.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("sent 0472 hello", "delivered 0472", "failed 0472 " + SmsManager.RESULT_ERROR_RADIO_OFF,
                "failed 0472 " + Activity.RESULT_CANCELED), heard);

        // A later message's ids do not take over the earlier message's results.
        List<String> later = new ArrayList<>();
        Messaging.with(app).to("0473", "0474").body("bye").byApp().onSent((to, body) -> later.add(to)).send();
        // Fires the first message's old sent intent again after the second send has registered its
        // own callbacks.
        last.getSentIntents().get(0).send(app, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        // The first message's onSent heard it again and the second message's did not.
        assertEquals("sent 0472 hello", heard.get(heard.size() - 1));
        assertEquals(5, heard.size()); // the second send() left one receiver, so the result came once
        assertEquals(List.of(), later);
    }

    @Test
    public void composesInMessagingApp() {
        // A plain Activity is enough because byComposer only starts an intent from it.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Messaging.with(activity).to("0471", "0472").body("hi").byComposer().start(activity);

        Intent compose = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, compose.getAction());
        // Recipients are joined with commas into one sms: URI, and the body travels in the
        // sms_body extra.
        assertEquals("sms:0471,0472", compose.getDataString());
        assertEquals("hi", compose.getStringExtra("sms_body"));
    }
}
