/*
 * Turns each action call into one Volley POST and hands back a typed result on the main thread,
 * opening and renewing the server session around it. request enters send, which parks the call in
 * pending while there is no session or authenticate is running. authenticate's answer then replays
 * the parked calls or fails them all, with a detour through the AuthenticationResolver when the
 * stored login token is refused. post builds the HTTP request, and parse or errorResult turn every
 * outcome, no connection included, into a result object, so listeners never see an exception.
 * sessionId and token are each mirrored in StorageService through setSession and setToken.
 */
package com.zenradex.core.web;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.zenradex.core.SettingsManager;
import com.zenradex.core.StorageService;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The wire, in one place. Each action is a POST to {apiUrl}/{action} with the params as a JSON
 * object; the session travels in the X-Session header. The answer is a JSON object read onto the
 * result class ({"successful":..., "error":{"code":..,"faults":..}, fields...}), or raw bytes
 * (any other content type) for a BinaryResult. Dates travel as epoch milliseconds, byte arrays
 * as base64 strings. A session is opened with "Authenticate" (client id/secret, the stored login
 * token, the language) before the first action; any AuthenticationResult that carries a
 * sessionId (log in, sign up, log out) replaces the session and the login token.
 */
public class WebService {
    static final String SESSION_HEADER = "X-Session";
    private static final String SESSION_KEY = "web_session";
    private static final String TOKEN_KEY = "web_token";
    private static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * Shared and unchanged after creation; the two adapters below decide how Date and byte[]
     * fields look on the wire, both in params and in results.
     */
    private static final Gson gson = new GsonBuilder()
            .registerTypeAdapter(Date.class, new TypeAdapter<Date>() {
                @Override
                public void write(JsonWriter out, Date value) throws IOException {
                    // A null date is written as JSON null rather than skipped; getTime gives epoch
                    // milliseconds, so a date 1000 ms after the epoch travels as 1000.
                    if (value == null) out.nullValue();
                    else out.value(value.getTime());
                }

                @Override
                public Date read(JsonReader in) throws IOException {
                    // The null token must be consumed with nextNull; calling nextLong on it would
                    // throw and turn the whole answer into a parse error.
                    if (in.peek() == JsonToken.NULL) {
                        in.nextNull();
                        return null;
                    }
                    return new Date(in.nextLong());
                }
            })
            .registerTypeAdapter(byte[].class, new TypeAdapter<byte[]>() {
                @Override
                public void write(JsonWriter out, byte[] value) throws IOException {
                    // NO_WRAP keeps the base64 text on one line, without the line breaks the
                    // default flag would put inside the JSON string.
                    if (value == null) out.nullValue();
                    else out.value(Base64.encodeToString(value, Base64.NO_WRAP));
                }

                @Override
                public byte[] read(JsonReader in) throws IOException {
                    // Same null handling as the date reader: the null is consumed and a null array
                    // is returned.
                    if (in.peek() == JsonToken.NULL) {
                        in.nextNull();
                        return null;
                    }
                    return Base64.decode(in.nextString(), Base64.DEFAULT);
                }
            })
            .create();

    /**
     * A parked call: run(null) sends it again once a session exists, and run(error) fails it with
     * that error.
     */
    private interface Pending {
        void run(ServiceError error);
    }

    private final Context context;
    private final StorageService storage;
    private final SettingsManager settings;
    private final String clientId;
    private final String clientSecret;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Pending> pending = new ArrayList<>();
    private RequestQueue queue;
    private AuthenticationResolver authenticationResolver;
    private String sessionId;
    private String token;
    /**
     * Set from the moment an Authenticate is posted until its answer arrives; while set, send
     * parks calls instead of posting them, and authenticate posts no second one.
     */
    private boolean isAuthenticating;
    private Response.Listener<AuthenticationResult> takeOverListener;

    public WebService(Context context, StorageService storage, SettingsManager settings, String clientId, String clientSecret) {
        // The application context is kept where there is one, so the Volley queue does not hold on
        // to an activity.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.storage = storage;
        this.settings = settings;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        // Restored from storage, so after a restart requests reuse the stored session, and if the
        // server refuses it they authenticate again with the stored token.
        sessionId = storage.getString(SESSION_KEY, null);
        token = storage.getString(TOKEN_KEY, null);
    }

    /** The Gson that reads and writes the wire format; also fit for caching results. */
    public static Gson getGson() {
        return gson;
    }

    public void setAuthenticationResolver(AuthenticationResolver resolver) {
        authenticationResolver = resolver;
    }

    /** Hears first of each session taken over from a sibling app (UserManager takes its user). */
    public void setTakeOverListener(Response.Listener<AuthenticationResult> listener) {
        takeOverListener = listener;
    }

    /** The current session, which a sibling app may ask for; null before the first. */
    public String getSessionId() {
        return sessionId;
    }

    /** Drops the session; the next request opens a new one (same login, current language). */
    public void forceAuthentication() {
        // With sessionId null, the next send parks its call and runs authenticate, which sends the
        // stored token and the language that authParams reads at that moment.
        setSession(null);
    }

    /** Takes over a session handed over by a sibling app; the answer carries its user. */
    public void forceAuthentication(String foreignSessionId, final Response.Listener<AuthenticationResult> listener) {
        // The app's own session is dropped first; the Authenticate below goes out without
        // X-Session and carries the foreign id instead of a token.
        setSession(null);
        post(AuthenticationResult.class, "Authenticate", authParams().add("sessionId", foreignSessionId), null,
                new Response.Listener<AuthenticationResult>() {
                    @Override
                    public void onResponse(AuthenticationResult response) {
                        // adopt installs the answer's session and token only on success with a
                        // sessionId; both listeners are told either way, the take-over listener
                        // first.
                        adopt(response);
                        if (takeOverListener != null) takeOverListener.onResponse(response);
                        if (listener != null) listener.onResponse(response);
                    }
                });
    }

    public <T extends ServiceResult> void request(Class<T> type, String action, ParamMap params, Response.Listener<T> listener) {
        // canRetry true allows a single resend after a session error.
        send(type, action, params, listener, true);
    }

    private <T extends ServiceResult> void send(final Class<T> type, final String action, final ParamMap params,
                                                final Response.Listener<T> listener, final boolean canRetry) {
        // Without a session, or while one is being opened, the call is captured with all its
        // arguments and replayed later; authenticate returns at once if an Authenticate is already
        // out.
        if (sessionId == null || isAuthenticating) {
            pending.add(new Pending() {
                @Override
                public void run(ServiceError error) {
                    // The replay goes back through send, so it sees the session as it is then; on
                    // failure the listener gets a result of its own type, built by failure.
                    if (error == null)
                        send(type, action, params, listener, canRetry);
                    else if (listener != null)
                        listener.onResponse(failure(type, error));
                }
            });
            authenticate();
            return;
        }
        // The session used for this post is captured so that the answer can tell whether it is
        // still the current one.
        final String session = sessionId;
        post(type, action, params, session, new Response.Listener<T>() {
            @Override
            public void onResponse(T response) {
                // A session error is retried once: the resend passes canRetry false, so a second
                // session error reaches the listener unchanged. parse gives every unsuccessful
                // JSON answer an error, which lets this line read its code.
                if (!response.isSuccessful() && response.getError().code == ServiceError.CODE_SESSION && canRetry) {
                    // Only the refused session is cleared; if another answer has already installed
                    // a new one, it is kept and the resend uses it.
                    if (session.equals(sessionId))
                        setSession(null);
                    // If the session was cleared just above, this resend is parked and starts an
                    // Authenticate.
                    send(type, action, params, listener, false);
                    return;
                }
                // adopt runs before the listener, so a follow-up call made from the listener
                // already uses any new session.
                adopt(response);
                if (listener != null) listener.onResponse(response);
            }
        });
    }

    private ParamMap authParams() {
        // Built fresh on each call, so the language sent is the one set at that moment.
        return ParamMap.create().add("clientId", clientId).add("clientSecret", clientSecret)
                .add("language", settings.getLanguage());
    }

    private void authenticate() {
        // At most one Authenticate is in flight; later callers only add to pending and share its
        // outcome.
        if (isAuthenticating) return;
        isAuthenticating = true;
        // Posted without a session header; once the token has been cleared, as in the branch
        // below, the session it opens is anonymous.
        post(AuthenticationResult.class, "Authenticate", authParams().add("token", token), null,
                new Response.Listener<AuthenticationResult>() {
                    @Override
                    public void onResponse(AuthenticationResult response) {
                        // Cleared first, so that calls replayed or sent from the branches below
                        // can be posted or can start a new Authenticate.
                        isAuthenticating = false;
                        if (response.isSuccessful()) {
                            adopt(response);
                            // flush(null) sends every parked call again, now with the new session.
                            flush(null);
                        } else if (response.getError().code == ServiceError.CODE_AUTHENTICATION && token != null) {
                            // The stored login no longer holds: go on without it. The held
                            // requests wait for the resolver, whose own requests open an
                            // anonymous session meanwhile. On 2 the refused login is tried
                            // again, in place of that session.
                            final String refused = token;
                            // Cleared in memory and in storage, so the next Authenticate goes
                            // without it and a restart does not offer it again.
                            setToken(null);
                            if (authenticationResolver == null) {
                                // Without a resolver the parked calls stay in pending and are
                                // replayed when this token-less Authenticate answers.
                                authenticate();
                                return;
                            }
                            // The parked calls are moved aside so that the flush after the
                            // anonymous session opens replays only the resolver's own requests.
                            final List<Pending> held = new ArrayList<>(pending);
                            pending.clear();
                            authenticationResolver.resolve(response, new AuthenticationResolver.Listener() {
                                @Override
                                public void onResult(int result) {
                                    if (result == 2) {
                                        // Dropping the anonymous session and restoring the refused
                                        // token means the parked calls wait in pending for this
                                        // new Authenticate.
                                        setSession(null);
                                        setToken(refused);
                                        pending.addAll(held);
                                        authenticate();
                                        return;
                                    }
                                    // Any other result replays the parked calls; each goes through
                                    // send and uses the session current then, or parks again and
                                    // starts an Authenticate.
                                    for (Pending p : held) p.run(null);
                                }
                            });
                        } else {
                            // Other failures, a refused Authenticate with no stored token among
                            // them, fail every parked call with this error; the session stays
                            // null, so the next request tries again.
                            flush(response.getError());
                        }
                    }
                });
    }

    private void flush(ServiceError error) {
        // A copy is run because a replayed call can park itself again through send, adding to
        // pending while this loop runs.
        List<Pending> list = new ArrayList<>(pending);
        pending.clear();
        for (Pending p : list) p.run(error);
    }

    private void adopt(ServiceResult result) {
        // Only a successful AuthenticationResult with a sessionId counts; its token is stored even
        // when null, and a null token removes the stored login.
        if (result instanceof AuthenticationResult && result.isSuccessful()
                && ((AuthenticationResult) result).sessionId != null) {
            setSession(((AuthenticationResult) result).sessionId);
            setToken(((AuthenticationResult) result).token);
        }
    }

    private void setSession(String value) {
        sessionId = value;
        // A null value removes the key, so the constructor reads null back after a restart.
        if (value == null) storage.remove(SESSION_KEY);
        else storage.setString(SESSION_KEY, value);
    }

    private void setToken(String value) {
        token = value;
        if (value == null) storage.remove(TOKEN_KEY);
        else storage.setString(TOKEN_KEY, value);
    }

    /**
     * Created lazily on the first post; synchronized so that two threads cannot create two queues.
     */
    private synchronized RequestQueue getQueue() {
        if (queue == null)
            queue = Volley.newRequestQueue(context);
        return queue;
    }

    /** One HTTP exchange; the listener always runs on the main thread. */
    private <T extends ServiceResult> void post(final Class<T> type, String action, ParamMap params,
                                                final String session, final Response.Listener<T> listener) {
        String base = settings.getApiUrl();
        // A missing API URL counts as no connection; the failure is posted to the main-thread
        // handler, so the listener runs later and on the main thread, as it would for a real
        // exchange.
        if (base == null || base.trim().isEmpty()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onResponse(failure(type, ServiceError.NO_CONNECTION));
                }
            });
            return;
        }
        // The params are serialized now, on the calling thread, so later changes to the map do not
        // reach this request; null params send {}.
        final byte[] body = gson.toJson(params == null ? Collections.emptyMap() : params.values).getBytes(UTF8);
        // Trailing slashes of the base are removed before the action is added, so a base ending in
        // "/api//" with the action "Authenticate" gives ".../api/Authenticate".
        Request<T> request = new Request<T>(Request.Method.POST, base.trim().replaceAll("/+$", "") + "/" + action,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Volley errors become ordinary results through errorResult, so the
                        // listener is the only callback.
                        listener.onResponse(errorResult(type, error));
                    }
                }) {
            @Override
            public byte[] getBody() {
                return body;
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public Map<String, String> getHeaders() {
                // Authenticate is posted with a null session and therefore without the header.
                return session == null ? Collections.<String, String>emptyMap()
                        : Collections.singletonMap(SESSION_HEADER, session);
            }

            @Override
            protected Response<T> parseNetworkResponse(NetworkResponse response) {
                try {
                    // Runs on a Volley worker thread; any exception, such as malformed JSON or an
                    // unknown content type, becomes a ParseError, which errorResult reports as a
                    // server error. No cache entry is given, matching setShouldCache(false).
                    return Response.success(parse(type, response), null);
                } catch (Exception e) {
                    return Response.error(new ParseError(e));
                }
            }

            @Override
            protected void deliverResponse(T response) {
                // Volley delivers on the main thread, which is what gives post its main-thread
                // promise.
                listener.onResponse(response);
            }
        };
        request.setShouldCache(false);
        // A 15 s timeout and no retries: Volley never resends a POST, and the only resend is the
        // one send makes after a session error.
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 1f));
        getQueue().add(request);
    }

    private static <T extends ServiceResult> T parse(Class<T> type, NetworkResponse response) throws Exception {
        // The header is looked up under this exact spelling; a missing header is handled like a
        // non-JSON answer.
        String contentType = response.headers == null ? null : response.headers.get("Content-Type");
        T result;
        // startsWith also accepts a charset suffix, as in "application/json; charset=utf-8".
        if (contentType != null && contentType.startsWith("application/json")) {
            result = gson.fromJson(new String(response.data, UTF8), type);
            // An empty body parses to null and is rejected, so callers never receive a null
            // result.
            if (result == null) throw new IOException("empty answer");
            // An unsuccessful answer without an error object gets a server error, so callers such
            // as send can read error.code directly.
            if (!result.successful && result.error == null)
                result.error = new ServiceError(ServiceError.CODE_SERVER, 0);
        } else if (BinaryResult.class.isAssignableFrom(type)) {
            // Binary result classes need a no-argument constructor; the raw body is taken as it is
            // and counts as success.
            result = type.newInstance();
            ((BinaryResult) result).body = response.data;
            result.successful = true;
        } else {
            throw new IOException("unexpected content type " + contentType);
        }
        return result;
    }

    private static <T extends ServiceResult> T errorResult(Class<T> type, VolleyError error) {
        // An error status with a JSON body is the server's answer; no response at all means no
        // connection.
        if (error.networkResponse != null) {
            // An error status such as 4xx or 5xx can still carry a JSON body; if it parses to an
            // unsuccessful result, that answer is returned with its own error code.
            try {
                T result = parse(type, error.networkResponse);
                if (!result.successful) return result;
            } catch (Exception ignored) {
            }
        }
        // Otherwise, no response at all (a timeout, no network) gives NO_CONNECTION. A parse
        // failure, or an error status whose body is unreadable or claims success, gives
        // CODE_SERVER.
        return failure(type, error.networkResponse == null && !(error instanceof ParseError)
                ? ServiceError.NO_CONNECTION : new ServiceError(ServiceError.CODE_SERVER, 0));
    }

    static <T extends ServiceResult> T failure(Class<T> type, ServiceError error) {
        try {
            // Needs a public no-argument constructor; the package-private fields are set directly.
            T result = type.newInstance();
            result.successful = false;
            result.error = error;
            return result;
        } catch (Exception e) {
            // A result type that cannot be created surfaces as an IllegalArgumentException naming
            // the class.
            throw new IllegalArgumentException(type.getName(), e);
        }
    }
}
