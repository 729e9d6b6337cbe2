/*
 * Keeps a presence subscription for one contact on the presence server and turns its replies into
 * PresenceCache updates. subscribe opens a PushChannel if none exists, then either creates the
 * subscription with a POST or, once a sequence is known, polls it with a GET carrying the sequence
 * and the push token. Each presence reply stores the new sequence, schedules a renewal poll
 * shortly before its expiry and hands its contacts to the cache; push messages and ping failures
 * also trigger a poll. All timers run on one Handler, and unsubscribe only clears a flag that
 * stops later polls.
 */
package com.solmetro.launcher.presence;

import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;

import com.solmetro.gd.push.PushChannel;
import com.solmetro.gd.push.PushChannelListener;
import com.solmetro.launcher.models.APIError;
import com.solmetro.launcher.models.Contact;
import com.solmetro.launcher.models.Presence;
import com.solmetro.launcher.network.HttpClientManager;
import com.solmetro.launcher.message.ContentType;
import com.solmetro.launcher.message.MessageBody;
import com.solmetro.launcher.message.Request;
import com.solmetro.launcher.api.response.Response;
import com.solmetro.launcher.api.response.ResponseCallback;
import com.solmetro.launcher.api.retry.ResponseRetryPolicy;
import com.solmetro.launcher.api.retry.RetryCondition;
import com.solmetro.launcher.api.retry.RetryPolicy;
import com.solmetro.launcher.util.Logger;
import com.solmetro.launcher.util.UrlUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PresenceSubscriber implements PushChannelListener, ResponseCallback {

    /**
     * Renewal delay used after error code 3002; 60 seconds minus the 10-second lead in
     * scheduleRenewal makes the poll fire after 50.
     */
    private static final long RENEWAL_INTERVAL_SECONDS = TimeUnit.MINUTES.toSeconds(1);
    private static final long ERROR_RETRY_MS = TimeUnit.SECONDS.toMillis(10);
    private final RetryPolicy<Response> retryPolicy;

    private String contactUri;
    private PushChannel pushChannel;

    /**
     * -1 means no subscription reply has arrived yet; each presence reply replaces it with the
     * server's sequence.
     */
    protected long sequence = -1;
    private String pushToken;
    /**
     * Static, so every instance in the process shares one client id, generated by the first
     * constructor.
     */
    private static String clientId;
    private int errorCount = 0;
    private Handler handler;
    /**
     * Tags renewal posts so they can be cancelled without removing the channel-retry posts.
     */
    private final Object renewalToken = new Object();
    /**
     * Checked only by refreshSubscription; requestSubscription sends regardless.
     */
    private boolean subscribed = false;

    PresenceSubscriber() {
        handler = new Handler();

        if (clientId == null) {
            generateClientId();
        }

        // Up to 3 retries 10 seconds apart, with a condition that accepts every response.
        retryPolicy = ResponseRetryPolicy.builder()
                .setMaxRetries(3)
                .setDelay(10, TimeUnit.SECONDS)
                .setCondition(
                        new RetryCondition<Response>() {
                            @Override
                            public boolean test(Response response) {
                                return true;
                            }
                        }
                )
                .build();
    }

    /**
     * Only one renewal is pending at a time; an earlier renewal is dropped, while a pending push
     * channel retry is kept. Renewal runs 10 seconds before expiry, so an expiry under 10 seconds
     * gives a non-positive delay and fires at once.
     */
    private void scheduleRenewal(long seconds) {
        // E.g. an expiry of 60 seconds gives a poll 50 seconds from now, replacing any renewal
        // already pending.
        handler.removeCallbacksAndMessages(renewalToken);
        handler.postAtTime(
                new Runnable() {
                    @Override
                    public void run() {
                        refreshSubscription();
                    }
                },
                renewalToken,
                SystemClock.uptimeMillis() + TimeUnit.SECONDS.toMillis(seconds - 10)
        );
    }

    void subscribe(String contactUri)  {
        Logger.info(
                this,
                "Presence Service",
                "updateSubscription for " + Logger.mask(contactUri)
        );

        subscribed = true;
        this.contactUri = contactUri;

        // The channel is created once and reused across subscribe calls; only reconnects replace
        // it.
        if (pushChannel == null) {
            connectPushChannel();
        }

        // The first call creates the subscription; later calls poll with the stored sequence, e.g.
        // after a reply with sequence 42 the GET asks for sequence=42.
        if (sequence == -1)  {
            requestSubscription();
        } else {
            refreshSubscription();
        }
    }

    void unsubscribe() {
        Logger.info(this, "Presence Service", "shutdown Presence update");

        // Pending renewals and the push channel stay alive; their polls stop only because
        // refreshSubscription checks this flag.
        subscribed = false;
    }

    private void requestSubscription() {
        Logger.info(
                this,
                "Presence Service",
                "requestSubscription"
        );

        // Create JSON request body
        JSONObject body = new JSONObject();
        try {
            body.put("userid", UrlUtils.currentUserId());
            body.put("notify", clientId);
            // Only the single current contact is sent.
            body.put("contacts", new JSONArray().put(contactUri));
            body.put("expiry", -1);
        } catch (JSONException e)  {
            Logger.info(
                    this,
                    "Presence Service",
                    "JSONException occured when updating presence subscription."
            );
        }

        Request req = Request.post(
                "com.solmetro.gdservice.enterprise.presence",
                "/presence/subscriptions",
                new Request.HeaderBuilder(),
                new MessageBody(
                        ContentType.JSON,
                        body
                )
        );

        // The reply is handled in onResponse, the same as a poll's.
        HttpClientManager.getInstance().send(req, retryPolicy, this);
    }

    private void refreshSubscription() {
        if (!subscribed) {
            return;
        }
        Logger.info(
                this,
                "Presence Service",
                "getSubscription"
        );
        Request.HeaderBuilder headerBuilder = new Request.HeaderBuilder();
        // Before the push channel opens there is no token, and the poll is sent without that
        // header.
        if(pushToken != null)
        {
            headerBuilder.add("X-Good-GNP-Token", pushToken);
        }
       // The client id was URL-encoded when generated, so it goes into the path as is.
       Request request = Request.get(
                "com.solmetro.gdservice.enterprise.presence",
                String.format("/presence/subscriptions/%s?sequence=%d", clientId, sequence),
                headerBuilder
                );

        HttpClientManager.getInstance().send(request, retryPolicy, this);
    }

    @Override
    public void onResponse(Response response, Request request) {
        // Failed responses stop here; only an SSL error also clears the cached presence and passes
        // null to listeners.
        if (!response.isSuccessful()) {
            if (response.isSslError()) {
                // Clear cached presence on SSL errors
                PresenceCache.getInstance().clearPresence();
            }
            return;
        }

        // A body that parses as an error takes priority over a presence body.
        APIError apiError = response.getBodyAs(APIError.class);
        if (apiError != null) {
            handleError(apiError.getErrorCode());
        } else {
            Presence presence = response.getBodyAs(Presence.class);
            if (presence != null) {
                handlePresence(presence);
            }
        }
    }

    private void handleError(int errorCode) {
        switch (errorCode) {
            // 2001 creates a new subscription; 3002 replaces the push channel and polls 50 seconds
            // later. Any other code is ignored.
            case 2001:
                requestSubscription();
                break;
            case 3002:
                connectPushChannel();
                scheduleRenewal(RENEWAL_INTERVAL_SECONDS);
                break;
        }
    }

    private void handlePresence(Presence presence) {
        // The sequence is stored before scheduling, so the renewal poll uses this reply's
        // sequence.
        sequence = presence.getSequence();
        scheduleRenewal(presence.getExpiry());

        handleContacts(presence.getContactList());
    }

    private void handleContacts(List<Contact> contacts) {
        // Contacts whose isNullError() returns false are removed from the list and skipped; only
        // the rest reach the cache.
        Iterator<Contact> iterator = contacts.iterator();
        while (iterator.hasNext()) {
            Contact contact = iterator.next();
            if (!contact.isNullError()) {
                iterator.remove();
                continue;
            }

            PresenceCache.getInstance().updatePresence(contact);
        }
    }

    private void generateClientId() {
        // Random long, model and manufacturer joined by underscores, then URL-encoded because it
        // is placed in a request path; if encoding throws, a plain random number is used.
        String id = UUID.randomUUID().getMostSignificantBits() + "_" + Build.MODEL + "_" + Build.MANUFACTURER;

        try {
            clientId = URLEncoder.encode(id, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            clientId = String.valueOf(UUID.randomUUID().getMostSignificantBits());
        }
    }

    private void connectPushChannel() {
        //Try to connect new channel
        pushToken = null;
        // The token was cleared just before, so polls send no token until onChannelOpen supplies
        // the new channel's one.
        pushChannel = new PushChannel();
        pushChannel.setListener(this);
        pushChannel.connect();
    }

    @Override
    public void onChannelOpen(String token) {
        Logger.info(this, "PushChannel: onChannelOpen");
        pushToken = token;
        // A successful open resets the error count used by the retry timer.
        errorCount = 0;
    }

    @Override
    public void onChannelClose(String token) {
        Logger.info(this, "PushChannel: onChannelClose");

        // Reconnect when the current channel closes
        if (TextUtils.equals(pushToken, token)) {
            // A close from a replaced channel carries a different token and is ignored.
            connectPushChannel();
        }
    }

    @Override
    public void onChannelError(int error) {
        Logger.error(this, "PushChannel: onChannelError");
        // Each error schedules its own attempt 10 seconds later, and the count is read when it
        // runs; e.g. the first nine errors each reconnect, and when the tenth runs the count is
        // 10, so it resets to 0 and stops.
        errorCount += 1;
        // Retry after a delay, giving up after 10 attempts
        handler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        if (errorCount < 10) {
                            Logger.info(this, "PushChannel: onChannelError - retry count:" + errorCount);
                            connectPushChannel();
                        } else {
                            errorCount = 0;
                            Logger.error(this, "PushChannel: onChannelError - stop trying to establish push channel");
                        }
                    }
                },
                ERROR_RETRY_MS
        );
    }

    @Override
    public void onChannelMessage(String pushMessage) {
        // Received a message on this channel.
        Logger.info(this, "PushChannel: onChannelMessage");
        // Any push message triggers a poll; its content is not read.
        refreshSubscription();
    }

    @Override
    public void onChannelPingFail(int error) {
        Logger.error(this, "PushChannel: onChannelPingFail ");
        // A ping failure polls the same way; the channel is not reconnected here.
        refreshSubscription();
    }
}
