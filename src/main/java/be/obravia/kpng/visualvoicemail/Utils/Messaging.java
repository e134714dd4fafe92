/*
 * Sends SMS text through a fluent chain: with() returns a MessageBuilder over one shared
 * Messaging, to() and body() fill a Message, and byComposer() or byApp() pick how it leaves.
 * byComposer opens the system messaging app on an sms: URI, while byApp sends through SmsManager.
 * For app sending, each recipient gets a numeric id, its listeners are stored under that id in the
 * static sListeners array, and the id rides inside the sent and delivery PendingIntents so the two
 * receivers in AppMessageSender can find those listeners again. The receivers stay registered on
 * the application context until stopListening.
 */
package be.obravia.kpng.visualvoicemail.Utils;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresPermission;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

/**
 * Handles text messaging in application.
 * Configurable in two ways:
 * - Composing using the native message app.
 * - Sending in background using context receivers.
 * <p>
 * All events fire on the main thread.
 */
public class Messaging {

    /**
     * These action strings are used both for the PendingIntent broadcasts and for the receivers'
     * IntentFilters, so the two must match.
     */
    private static final String SENT = "SMS_SENT";
    private static final String DELIVERED = "SMS_DELIVERED";
    /**
     * Extra holding the message id; receivers treat a missing value, read as -1, as not theirs.
     */
    private static final String KEY_SMS_ID = "sms_id";
    private static Messaging instance;
    /**
     * Listener bundles keyed by message id, shared by all senders and created on the first app
     * send.
     */
    private static SparseArray<OutgoingMessageBundle> sListeners;
    private Context context;
    private AppMessageSender messageSender;

    /**
     * Start sending text message(s).
     */
    public static MessageBuilder with(@NonNull Context context) {
        // Double-checked creation: the context from the first call supplies the application
        // context and later contexts are ignored. Each call still returns a fresh builder with an
        // empty Message, so recipients never carry over between chains.
        if (instance == null) {
            synchronized (Messaging.class) {
                if (instance == null) {
                    instance = new Messaging(context);
                }
            }
        }
        return new MessageBuilder(instance);
    }

    private Messaging(@NonNull Context context) {
        // Keeping the application context means the singleton holds no activity, and receivers
        // registered on it outlive any one screen.
        this.context = context.getApplicationContext();
        this.messageSender = new AppMessageSender(this);
    }

    /**
     * Contains message attributes of unique recipient.
     */
    static class OutgoingMessageBundle {
        String recipient;
        String body;
        MessageSentListener sentListener;
        MessageDeliveredListener deliveredListener;
        MessageFailedListener failedListener;
    }

    /**
     * Should be implemented to listen for unique messaging errors.
     */
    public interface MessageFailedListener {
        /**
         * failType is an SmsManager error code from the sent result, or Activity.RESULT_CANCELED
         * from the delivery result.
         */
        void onMessageFailed(@NonNull String recipient, @NonNull String body, int failType);
    }

    /**
     * Should be implemented to listen for unique message delivery.
     */
    public interface MessageDeliveredListener {
        /**
         * pdu comes from the "pdu" extra of the delivery broadcast.
         */
        void onMessageDelivered(@NonNull String recipient, @NonNull String body, byte[] pdu);
    }

    /**
     * Should be implemented to listen for unique message sents.
     */
    public interface MessageSentListener {
        void onMessageSent(@NonNull String recipient, @NonNull String body);
    }

    /**
     * Holds messaging data.
     */
    public static class Message {
        /**
         * Duplicates are kept, so a number added twice is sent to twice.
         */
        private List<String> recipients = new Vector<>();
        private String body;

        public Message() {
        }

        public Message(@NonNull String recipient, @NonNull String body) {
            this.recipients.add(recipient);
            this.body = body;
        }

        public void addRecipient(@NonNull String recipient) {
            this.recipients.add(recipient);
        }

        public void addRecipients(@NonNull String... recipients) {
            this.recipients.addAll(Arrays.asList(recipients));

        }

        public void addRecipients(@NonNull List<String> recipients) {
            this.recipients.addAll(recipients);
        }

        public void setBody(@NonNull String body) {
            this.body = body;
        }
    }

    /**
     * Composes message in native message app before sending.
     */
    public static class ComposerMessageHandler {
        private Messaging mMessaging;
        private Message mMessage;

        ComposerMessageHandler(@NonNull Messaging messaging, @NonNull Message message) {
            mMessaging = messaging;
            mMessage = message;
        }

        /**
         * Returns intent to start native message app.
         */
        @NonNull
        public Intent getIntent() {
            // Recipients are joined with commas, so ["111","222"] gives "sms:111,222"; an empty
            // list gives "sms:" with no number.
            Uri messageUri = Uri.parse("sms:" + (mMessage.recipients != null ? TextUtils.join(",", mMessage.recipients) : ""));
            Intent compose = new Intent(Intent.ACTION_SENDTO, messageUri);
            if (mMessage.body != null)
                compose.putExtra("sms_body", mMessage.body);
            return compose;
        }

        /**
         * Starts the composing activity of the native messaging app.
         *
         * @throws android.content.ActivityNotFoundException In case no native messaging app is found.
         */
        public void start(@NonNull Context context) throws ActivityNotFoundException {
            context.startActivity(getIntent());
        }
    }

    /*
     * Receives message sending status.
     */
    public static class AppMessageSender {
        private Messaging mMessaging;
        /**
         * Reads the id from the broadcast, looks up its bundle and dispatches on the result code
         * that SmsManager set; broadcasts with no id or an unknown id are dropped.
         */
        private BroadcastReceiver mSentReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                final int smsId = intent.getIntExtra(KEY_SMS_ID, -1);
                if (smsId == -1)
                    return;
                OutgoingMessageBundle bundle = sListeners.get(smsId);
                if (bundle == null)
                    return;
                int resultCode = getResultCode();
                // Only these four error codes and RESULT_OK are handled; any other code is ignored
                // without calling a listener.
                switch (resultCode) {
                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                    case SmsManager.RESULT_ERROR_NO_SERVICE:
                    case SmsManager.RESULT_ERROR_NULL_PDU:
                    case SmsManager.RESULT_ERROR_RADIO_OFF:
                        if (bundle.failedListener == null)
                            return;
                        bundle.failedListener.onMessageFailed(bundle.recipient, bundle.body, resultCode);
                        break;
                    case Activity.RESULT_OK:
                        if (bundle.sentListener == null)
                            return;
                        bundle.sentListener.onMessageSent(bundle.recipient, bundle.body);
                        break;
                }
            }
        };
        /**
         * A delivery report with RESULT_OK goes to the delivered listener with its PDU;
         * RESULT_CANCELED is reported to the failed listener with that code.
         */
        private BroadcastReceiver mDeliveryReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                final int smsId = intent.getIntExtra(KEY_SMS_ID, -1);
                if (smsId == -1)
                    return;
                OutgoingMessageBundle bundle = sListeners.get(smsId);
                if (bundle == null)
                    return;
                int resultCode = getResultCode();
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        if (bundle.deliveredListener == null)
                            return;
                        byte[] pdu = intent.getByteArrayExtra("pdu");
                        bundle.deliveredListener.onMessageDelivered(bundle.recipient, bundle.body, pdu);
                        break;
                    case Activity.RESULT_CANCELED:
                        if (bundle.failedListener == null)
                            return;
                        bundle.failedListener.onMessageFailed(bundle.recipient, bundle.body, resultCode);
                        break;
                }
            }
        };

        public AppMessageSender(@NonNull Messaging messaging) {
            mMessaging = messaging;
        }

        /**
         * Both receivers are registered on the application context, so they stay registered until
         * stopListening, not until an activity ends. A receiver that is already registered is
         * registered anew, not twice, so each result reaches it once.
         */
        private void registerSentReceiver() {
            unregisterSentReceiver();
            mMessaging.context.registerReceiver(mSentReceiver, new IntentFilter(SENT));
        }

        private void registerDeliveryReceiver() {
            unregisterDeliveryReceiver();
            mMessaging.context.registerReceiver(mDeliveryReceiver, new IntentFilter(DELIVERED));
        }

        /**
         * Unregistering a receiver that is not registered throws IllegalArgumentException, which
         * is caught so unregistering is harmless at any time.
         */
        private void unregisterSentReceiver() {

            try {
                mMessaging.context.unregisterReceiver(mSentReceiver);
            } catch (IllegalArgumentException e) {
                //was not registered
            }
        }

        private void unregisterDeliveryReceiver() {

            try {
                mMessaging.context.unregisterReceiver(mDeliveryReceiver);
            } catch (IllegalArgumentException e) {
                //was not registered
            }
        }
    }

    /**
     * Sends message in background without user interaction using context receivers.
     */
    public static class AppMessageHandler {

        /**
         * Static counter shared by all handlers, so ids stay distinct across sends: a first send
         * to two recipients uses ids 0 and 1, and the next send starts at 2.
         */
        private static int sNextId = 0;
        private Messaging mMessaging;
        private Message mMessage;
        private MessageSentListener mSentListener;
        private MessageDeliveredListener mDeliveredListener;
        private MessageFailedListener mFailedListener;

        AppMessageHandler(@NonNull Messaging messaging, @NonNull Message message) {
            mMessaging = messaging;
            mMessage = message;
        }

        /**
         * Call this to receive sent notification.
         */
        @NonNull
        public AppMessageHandler onSent(@NonNull MessageSentListener listener) {
            mSentListener = listener;
            return this;
        }

        /**
         * Call this to receive delivery notification.
         */
        @NonNull
        public AppMessageHandler onDelivered(@NonNull MessageDeliveredListener listener) {
            mDeliveredListener = listener;
            return this;
        }

        /**
         * Call this to receive error notification.
         */
        @NonNull
        public AppMessageHandler onFailed(@NonNull MessageFailedListener listener) {
            mFailedListener = listener;
            return this;
        }

        /**
         * Starts the sending of the message. Must have {@code SEND_SMS} permission granted.
         */
        @RequiresPermission(Manifest.permission.SEND_SMS)
        public void send() {
            // check if listeners are attached to sent and delivery intents
            boolean sentIntentNeeded = mSentListener != null || mFailedListener != null;
            // The failed listener needs both receivers, since a failure can come from either the
            // sent or the delivery result.
            boolean deliveryIntentNeeded = mDeliveredListener != null || mFailedListener != null;
            // Receivers are registered before any message goes out, so no early result broadcast
            // is missed.
            if (sentIntentNeeded)
                mMessaging.messageSender.registerSentReceiver();
            if (deliveryIntentNeeded)
                mMessaging.messageSender.registerDeliveryReceiver();
            // initialize the manager
            SmsManager smsManager = SmsManager.getDefault();
            // initialize shared listeners array
            if (sListeners == null)
                sListeners = new SparseArray<>();
            // send message to all recipients one-by-one
            for (String recipient : mMessage.recipients) {
                // Each recipient gets its own intents because each carries its own id.
                Intent sentIntent = sentIntentNeeded ? new Intent(SENT) : null;
                Intent deliveryIntent = deliveryIntentNeeded ? new Intent(DELIVERED) : null;
                int smsId = sNextId++;
                // create listener bundle
                OutgoingMessageBundle bundle = new OutgoingMessageBundle();
                bundle.sentListener = mSentListener;
                bundle.deliveredListener = mDeliveredListener;
                bundle.failedListener = mFailedListener;
                // store bundle unique with id
                bundle.recipient = recipient;
                bundle.body = mMessage.body;
                // The bundle is stored before sending so it already exists when the first result
                // arrives.
                sListeners.put(smsId, bundle);
                // link intent with message id
                if (sentIntent != null)
                    sentIntent.putExtra(KEY_SMS_ID, smsId);
                if (deliveryIntent != null)
                    deliveryIntent.putExtra(KEY_SMS_ID, smsId);
                // set up sending parts
                ArrayList<String> parts = smsManager.divideMessage(mMessage.body);
                // divideMessage splits a long body into parts; both PendingIntent lists get one
                // entry per part, null when no listener needs that result.
                int sentIntentsCount = parts.size();
                ArrayList<PendingIntent> sentIntents = new ArrayList<>();
                ArrayList<PendingIntent> deliveryIntents = new ArrayList<>();
                for (int i = 0; i < sentIntentsCount; i++) {
                    // The id is also the request code: PendingIntents compare intents without
                    // their extras, so with a shared code a later message would get the earlier
                    // PendingIntent and its old id. Every part for one recipient shares the same
                    // PendingIntent, so each part's result reaches the receiver with the same id.
                    sentIntents.add(sentIntent != null ? PendingIntent.getBroadcast(mMessaging.context, smsId, sentIntent, 0) : null);
                    deliveryIntents.add(deliveryIntent != null ? PendingIntent.getBroadcast(mMessaging.context, smsId, deliveryIntent, 0) : null);
                }
                // A null service center address lets the platform use its default one.
                smsManager.sendMultipartTextMessage(recipient, null, parts, sentIntents, deliveryIntents);
            }
        }
    }

    /**
     * The step where the transport is chosen; both handlers wrap the same Message object that the
     * builder filled.
     */
    public static class MessageHandlerDefiner {
        protected Messaging mMessaging;
        protected Message mMessage;

        MessageHandlerDefiner(@NonNull Messaging messaging, @NonNull Message message) {
            mMessaging = messaging;
            mMessage = message;
        }

        /**
         * Handle sending with native message app.
         */
        @NonNull
        public ComposerMessageHandler byComposer() {
            return new ComposerMessageHandler(mMessaging, mMessage);
        }

        /**
         * Handle sending with the application's message receivers.
         */
        @NonNull
        public AppMessageHandler byApp() {
            return new AppMessageHandler(mMessaging, mMessage);
        }
    }

    /**
     * Sets message attributes.
     */
    public static class MessageBuilder extends MessageHandlerDefiner {

        MessageBuilder(@NonNull Messaging messaging) {
            super(messaging, new Message());
        }

        /**
         * Unregisters the sent and delivery receivers.
         */
        public void stopListening() {
            // The receivers belong to the shared singleton, so this stops results for every
            // pending app send, not only this builder's.
            mMessaging.messageSender.unregisterSentReceiver();
            mMessaging.messageSender.unregisterDeliveryReceiver();
        }

        /**
         * Adds recipient.
         */
        @NonNull
        public MessageBuilder to(@NonNull String recipient) {
            mMessage.addRecipient(recipient);
            return this;
        }

        /**
         * Adds recipients.
         */
        @NonNull
        public MessageBuilder to(@NonNull String... recipients) {
            mMessage.addRecipients(recipients);
            return this;
        }

        /**
         * Adds recipients.
         */
        @NonNull
        public MessageBuilder to(@NonNull List<String> recipients) {
            mMessage.addRecipients(recipients);
            return this;
        }

        /**
         * Sets message body.
         */
        @NonNull
        public MessageBuilder body(@NonNull String body) {
            // Replaces any earlier body; send splits this text as it is, so it should be set
            // before byApp().send().
            mMessage.setBody(body);
            return this;
        }
    }
}
