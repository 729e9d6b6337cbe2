/*
 * Runs NetworkCalls as background tasks on a single worker thread and hands each result to the
 * delegate on the main thread. Each call becomes a RequestTask registered under its method and URL
 * before it starts, so a newer call to the same endpoint cancels an older pending one. The task
 * builds the HTTP request through the delegate, runs it with the client, and turns failures into a
 * Response instead of an exception. When the delegate's onResponse throws
 * RestartRequiredException, the carried call is resubmitted after the requested delay.
 */
package com.solmetro.launcher.request.client;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.solmetro.gd.apache.http.client.ResponseHandler;
import com.solmetro.gd.apache.http.client.methods.HttpUriRequest;
import com.solmetro.gd.net.GDHttpClient;
import com.solmetro.launcher.api.response.Response;
import com.solmetro.launcher.message.NetworkCall;
import com.solmetro.launcher.message.Request;
import com.solmetro.launcher.network.request.BaseRequestTask;
import com.solmetro.launcher.request.error.InvalidRequestException;
import com.solmetro.launcher.request.error.RestartRequiredException;
import com.solmetro.launcher.util.Logger;

import java.io.IOException;
import java.net.SocketException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class RequestDispatcher extends BaseRequestTask {
    /**
     * One worker thread, so tasks run one at a time in submission order.
     */
    private final Executor executor = Executors.newFixedThreadPool(1);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Keys are [method name, URL] lists, whose equals compares elements, so equal endpoints share
     * a key.
     */
    private final Map<List<String>, RequestTask> pending = new ConcurrentHashMap<>();
    private AtomicBoolean stopped = new AtomicBoolean();

    public RequestDispatcher(@NonNull GDHttpClient client,
                             @NonNull RequestDelegate delegate) {
        super(client, delegate);
    }

    @Override
    public void doExecute(final NetworkCall call) {
        if (stopped.get()) return;

        final RequestTask task = new RequestTask(call);
        register(call.getRequest(), task);
        task.executeOnExecutor(executor);
    }

    // A newer task for the same method and URL cancels the pending one.
    private void register(Request request, RequestTask task) {
        final RequestTask interrupted = pending.put(keyOf(request), task);
        if (interrupted != null) {
            // cancel(false) does not interrupt a running request, but a cancelled AsyncTask skips
            // onPostExecute, so its result never reaches the delegate.
            interrupted.cancel(false);
        }
    }

    private void retryLater(final NetworkCall call, long delay) {
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Posted on the main looper; a delay of 0 still waits behind messages already
                // queued.
                execute(call);
            }
        }, delay);
    }

    private List<String> keyOf(Request request) {
        return Arrays.asList(request.getMethod().name(), request.getUrl());
    }

    private class RequestTask extends AsyncTask<Void, Void, NetworkCall> {
        private final NetworkCall call;

        public RequestTask(NetworkCall call) {
            this.call = call;
        }

        @Override
        protected NetworkCall doInBackground(Void... params) {
            final ResponseHandler<Response> handler = getDelegate().createResponseHandler();

            Response response;
            try {
                response = executeRequest(getDelegate().createRequest(call), handler);
            } catch (InvalidRequestException e) {
                Logger.log(this, "Invalid request: " + e.getReason());
                // A call that createRequest rejects still gets delivered, as a requestInvalid
                // response.
                response = Response.requestInvalid(e.getReason());
            }

            call.setResponse(response);
            return call;
        }

        private Response executeRequest(HttpUriRequest request, ResponseHandler<Response> handler) {
            try {
                Response response = getClient().execute(request, handler);
                if (response != null) {
                    return response;
                }
            } catch (SocketException e) {
                Logger.log(this, "SocketException: " + e.getMessage() + " Invalidate caches");
                return Response.sslError(e.getMessage());
            } catch (IOException e) {
                Logger.log(this, "IOException: " + e.getMessage());
            }
            // Reached on a null response from the client or on any other IOException.
            return Response.requestFailed("Request failed.");

        }

        @Override
        protected void onPostExecute(NetworkCall call) {
            // Runs on the main thread; the endpoint key is released before the delegate sees the
            // call.
            pending.remove(keyOf(call.getRequest()));
            try {
                getDelegate().onResponse(call);
            } catch (RestartRequiredException e) {
                Logger.log(this, "Request needs to restart for " + e.getCall().getRequest().getUrl() + " after " + e.getRetryDelay() + "ms");
                retryLater(e.getCall(), e.getRetryDelay());
            }
        }
    }
}
