/*
 * Wraps a JSON web API for channels, promos, TV shows, episodes, search, account sign-in and
 * sign-up, phone-number activation and purchase state. Most public methods first check a static
 * in-memory cache shared by every instance, then build a URL through makeGetApiCall or
 * makePostApiCall, which hand off to httpJson and then httpRequest. httpJson falls back to the
 * offline cache, keyed by the full URL, when the network request fails, and stores every
 * successful non-empty GET body there. Show lists are also upserted into the local database so the
 * "watching" list can be rebuilt from viewing history. Failures surface as LanrarixException, and
 * profile throws LoggedOutException when no user can be loaded.
 */
package com.lanrarix.android.app.http;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.google.common.base.Strings;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.io.ByteStreams;
import com.lanrarix.android.app.LanrarixApplication;
import com.lanrarix.android.app.R;
import com.lanrarix.android.app.cache.LanrarixCache;
import com.lanrarix.android.app.db.LanrarixDatabase;
import com.lanrarix.android.app.exception.LanrarixException;
import com.lanrarix.android.app.exception.LoggedOutException;
import com.lanrarix.android.app.model.AnonymousUser;
import com.lanrarix.android.app.model.Channel;
import com.lanrarix.android.app.model.Episode;
import com.lanrarix.android.app.model.EpisodeView;
import com.lanrarix.android.app.model.GenericResponse;
import com.lanrarix.android.app.model.Msisdn;
import com.lanrarix.android.app.model.Promo;
import com.lanrarix.android.app.model.Token;
import com.lanrarix.android.app.model.TvShow;
import com.lanrarix.android.app.model.User;
import com.lanrarix.android.app.security.Account;
import com.lanrarix.android.app.security.AccountStore;
import com.lanrarix.android.app.util.LanrarixLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NoHttpResponseException;
import org.apache.http.ProtocolException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;
import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LanrarixClient {

    private static final LanrarixLogger logger = new LanrarixLogger(LanrarixClient.class);
    /**
     * One cache serves every instance and every method, so channel names, show ids, episode ids
     * and account tokens all share a single key space. Entries expire six hours after being
     * written, with at most 1000 entries kept. Callers cast values back to the type they stored.
     */
    private static final Cache<String, Object> cache = CacheBuilder.newBuilder().expireAfterWrite(6, TimeUnit.HOURS).maximumSize(1000).build();

    public static LanrarixClient newInstance(Context c) {
        return new LanrarixClient(c);
    }

    private final String apiKey;
    private final String baseUrlHttp;
    private final String baseUrlHttps;
    private final String basePublicUrl;
    private final SharedPreferences settings;
    private final LanrarixCache offlineCache;
    private final LanrarixDatabase db;
    private final AccountStore accountStore;
    private final String version;
    private final String packageName;

    /**
     * The application context must be a LanrarixApplication, otherwise the casts for the offline
     * cache and database throw ClassCastException. All URL templates and the key are read once
     * here.
     */
    LanrarixClient(Context c) {
        this.apiKey = c.getResources().getString(R.string.api_key);
        this.baseUrlHttp = c.getResources().getString(R.string.api_base_http);
        this.baseUrlHttps = c.getResources().getString(R.string.api_base_https);
        this.basePublicUrl = c.getResources().getString(R.string.api_public_base);
        this.settings = PreferenceManager.getDefaultSharedPreferences(c);
        this.offlineCache = ((LanrarixApplication) c.getApplicationContext()).getLanrarixCache();
        this.db = ((LanrarixApplication) c.getApplicationContext()).getLanrarixDatabase();
        this.accountStore = new AccountStore(c);
        this.version = getVersion(c);
        this.packageName = c.getPackageName();
    }

    /**
     * Returns the package versionName, or an empty string if the lookup fails; it is only used to
     * build the User-Agent header.
     */
    private String getVersion(Context c) {
        PackageInfo pInfo;
        String version = "";
        try {
            pInfo = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return version;
    }

    /**
     * On a cache miss, fetches the public "channels" endpoint, expects an array at data.items and
     * caches the result under the literal key "channels". If the JSON has a different shape, a
     * LanrarixException is thrown and nothing is cached.
     */
    public List<Channel> channels() {
        try {
            List<Channel> channels = (List<Channel>) cache.getIfPresent("channels");
            if (channels == null) {
                JSONObject json = makeGetApiCall("channels", true);
                JSONArray items = json.getJSONObject("data").getJSONArray("items");
                channels = Lists.newArrayList();
                for (int i = 0; i < items.length(); i++) {
                    channels.add(new Channel(items.getJSONObject(i)));
                }
                cache.put("channels", channels);
            }
            return channels;
        } catch (JSONException e) {
            throw new LanrarixException(e);
        }
    }

    public List<Promo> promos() {
        try {
            List<Promo> promos = (List<Promo>) cache.getIfPresent("promos");
            if (promos == null) {
                JSONObject json = makeGetApiCall("promos", true);
                JSONArray items = json.getJSONObject("data").getJSONArray("items");
                promos = Lists.newArrayList();
                for (int i = 0; i < items.length(); i++) {
                    promos.add(new Promo(items.getJSONObject(i)));
                }
                cache.put("promos", promos);
            }
            return promos;
        } catch (JSONException e) {
            throw new LanrarixException(e);
        }
    }

    /**
     * "watching" is built locally rather than fetched: episode views are walked in database order,
     * and a linked set keeps the first occurrence of each show. For example, views for shows A, B,
     * A give [A, B]. Each show comes from the database, or from tvShow if it is not stored there,
     * and this list is never cached.
     */
    public List<TvShow> tvShows(String channel) {
        try {
            List<TvShow> shows;
            if ("watching".equals(channel)) {
                shows = Lists.newArrayList();
                Set<String> tvshows = Sets.newLinkedHashSet();
                for (EpisodeView v : db.getEpisodeViews()) {
                    if (!tvshows.contains(v.tvshowId)) {
                        tvshows.add(v.tvshowId);
                        TvShow show = db.getTvShow(v.tvshowId);
                        if (show == null) {
                            show = tvShow(v.tvshowId);
                        }
                        if (show != null) {
                            shows.add(show);
                        }
                    }
                }
            } else {
                // Every other channel is cached under its own name, so a show id equal to a
                // channel name would collide with it.
                shows = (List<TvShow>) cache.getIfPresent(channel);
                if (shows == null) {
                    // Requests up to 100 shows from the public endpoint; each show is stored in
                    // the database so later "watching" lookups can skip the network.
                    JSONObject json = makeGetApiCall("channels/" + channel, true, false, ImmutableMap.of("count", "100"));
                    JSONArray items = json.getJSONObject("data").getJSONArray("items");
                    shows = Lists.newArrayList();
                    // All upserts run in one transaction instead of one per show.
                    db.beginTransaction();
                    try {
                        for (int i = 0; i < items.length(); i++) {
                            TvShow tvshow = new TvShow(items.getJSONObject(i));
                            db.upsertTvShow(tvshow);
                            shows.add(tvshow);
                        }
                    } finally {
                        db.setTransactionSuccessful();
                        db.endTransaction();
                    }
                    cache.put(channel, shows);
                }
            }
            return shows;
        } catch (JSONException e) {
            throw new LanrarixException(e);
        }
    }

    /**
     * Fetches one show by id, writes it to the database and caches it under the bare id. episode
     * relies on this to find a show's episodes.
     */
    public TvShow tvShow(String id) {
        try {
            TvShow tvShow = (TvShow) cache.getIfPresent(id);
            if (tvShow == null) {
                JSONObject json = makeGetApiCall("tv_shows/" + id, true);
                JSONObject tvShowJson = json.getJSONObject("data");
                tvShow = new TvShow(tvShowJson);
                db.upsertTvShow(tvShow);
                cache.put(id, tvShow);
            }
            return tvShow;
        } catch (JSONException e) {
            throw new LanrarixException(e);
        }
    }

    /**
     * Sends the credentials as a JSON body over HTTPS with no extra query parameters. The returned
     * Token is built from the whole response, errors included.
     */
    public Token signin(String email, String password) {
        JSONObject json = makePostApiCall("v1/tokens", new HashMap<String, String>(), new JSONObject(ImmutableMap.of("email", email, "password", password)).toString(), "application/json", false);
        return new Token(json);
    }

    /**
     * Non-public GET over the plain-HTTP base URL; makeGetApiCall appends the auth token when an
     * account exists.
     */
    public Msisdn detectMsisdn(String operatorId) {
        JSONObject json = makeGetApiCall("v1/users/detect_msisdn", false, false, ImmutableMap.of("operator",operatorId));
        logger.d("detectMsisdn:" + json);
        return new Msisdn(json);
    }

    /**
     * Turns the logged-out case into an AnonymousUser built from empty JSON, so callers always
     * receive a User.
     */
    public User profileSafe() {
        User user;
        try {
            user = profile();
        } catch (LoggedOutException e) {
            user = new AnonymousUser(new JSONObject());
        }
        return user;
    }

    /**
     * The user is cached under the account token. A response containing an "error" key leaves user
     * null, and so does having no account; both end in LoggedOutException. An empty body parses to
     * an empty object, and the missing "data" key then raises LanrarixException instead.
     */
    public User profile() {
        Account a = accountStore.getAccount();
        User user = null;
        if (a != null) {
            user = (User) cache.getIfPresent(a.getToken());
            if (user == null) {
                JSONObject json = makeGetApiCall("v1/users/me", false, true, null);
                boolean isError = json.has("error");
                if (!isError) {
                    try {
                        user = new User(json.getJSONObject("data"));
                    } catch (JSONException e) {
                        throw new LanrarixException(e);
                    }
                    cache.put(a.getToken(), user);
                }
            }
        }

        if (user == null) {
            throw new LoggedOutException();
        }

        return user;
    }

    /**
     * Invalidating the token's entry forces profile to make a network call instead of returning
     * the cached user.
     */
    public User refreshProfile() {
        Account a = accountStore.getAccount();
        if (a != null) {
            cache.invalidate(a.getToken());
        }
        return profile();
    }

    /**
     * The payment provider is sent both as payment_provider and as operator_id. The expiry date is
     * written as an ISO 8601 date-time by Joda's ISODateTimeFormat.dateTime().
     */
    public void purchaseChange(String paymentProvider, String planId, Date planExpireAt, boolean plusActive, String txnId, String txnType, String txnMessage) {
        JSONObject stateChange = new JSONObject();
        try {
            stateChange.put("payment_provider", paymentProvider);
            stateChange.put("operator_id", paymentProvider);
            stateChange.put("plan_expire_at", new DateTime(planExpireAt).toString(ISODateTimeFormat.dateTime()));
            stateChange.put("plus_active", plusActive);
            stateChange.put("plan_id", planId);
            stateChange.put("txn_id", txnId);
            stateChange.put("txn_type", txnType);
            stateChange.put("txn_message", txnMessage);
        } catch (JSONException e) {
            logger.e("unable to create user json", e);
        }

        // The request is sent only when an account exists; the user returned in "data" replaces
        // the cached profile for that token.
        Account a = accountStore.getAccount();
        if (a != null) {
            JSONObject json = makePostApiCall("v1/users/purchase_state", new HashMap<String, String>(), stateChange.toString(), "application/json", false);
            try {
                User user = new User(json.getJSONObject("data"));
                cache.put(a.getToken(), user);
            } catch (JSONException e) {
                throw new LanrarixException(e);
            }
        }
    }

    /**
     * The new account's fields go in a JSON body over HTTPS; the response is read as a Token.
     */
    public Token signup(String firstName, String lastName, String email, String password) {
        JSONObject user = new JSONObject();
        try {
            user.put("first_name", firstName);
            user.put("last_name", lastName);
            user.put("email", email);
            user.put("password", password);
        } catch (JSONException e) {
            logger.e("unable to create user json", e);
        }
        JSONObject json = makePostApiCall("v1/users", new HashMap<String, String>(), user.toString(), "application/json", false);
        return new Token(json);
    }

    /**
     * Provider name and provider token travel as query parameters with no body.
     */
    public Token providerSignin(String provider, String token) {
        JSONObject json = makePostApiCall("v1/tokens", ImmutableMap.of("provider", provider, "token", token), null, null, false);
        return new Token(json);
    }

    public GenericResponse sendActivation(String msisdn, String operatorId) {
        JSONObject json = makePostApiCall("v1/users/send_activation", ImmutableMap.of("msisdn", msisdn, "operator", operatorId), null, null, false);
        return new GenericResponse(json);
    }

    /**
     * On success the server returns the updated user, which is cached under the current account's
     * token so profile sees the change without a refetch.
     */
    public GenericResponse verifyActivation(String code) {
        JSONObject json = makePostApiCall("v1/users/verify_activation", ImmutableMap.of("code", code), null, null, false);
        GenericResponse response = new GenericResponse(json);
        Account a = accountStore.getAccount();
        if (!response.isError()) {
            try {
                User user = new User(json.getJSONObject("data"));
                cache.put(a.getToken(), user);
            } catch (JSONException e) {
                throw new LanrarixException(e);
            }
        }
        return response;
    }

    /**
     * Same flow as verifyActivation, but posted to the plain-HTTP base URL.
     */
    public GenericResponse msisdnSubscribe(String operatorId) {
        JSONObject json = makePostApiCall("v1/users/msisdn_subscribe", false, ImmutableMap.of("operator", operatorId), null, null, false);
        GenericResponse response = new GenericResponse(json);
        Account a = accountStore.getAccount();
        if (!response.isError()) {
            try {
                User user = new User(json.getJSONObject("data"));
                cache.put(a.getToken(), user);
            } catch (JSONException e) {
                throw new LanrarixException(e);
            }
        }
        return response;
    }

    /**
     * The show id is the episode id up to its last hyphen: "abc-12-3" gives "abc-12". An id
     * without a hyphen makes lastIndexOf return -1 and substring throw. Returns null when the show
     * has no matching episode; only found episodes are cached.
     */
    public Episode episode(String id) {
        Episode episode = (Episode) cache.getIfPresent(id);
        if (episode == null) {
            String tvShowId = id.substring(0, id.lastIndexOf("-"));
            TvShow tvShow = tvShow(tvShowId);
            for(Episode e : tvShow.getEpisodes()) {
                if (e.getId().equals(id)) {
                    episode = e;
                    cache.put(id, episode);
                    break;
                }
            }
        }
        return episode;
    }

    /**
     * Results are not cached in memory, but as a GET the response body still goes into the offline
     * cache under its URL.
     */
    public List<TvShow> search(String query) {
        try {
            JSONObject json = makeGetApiCall("tv_shows/search", true, false, ImmutableMap.of("q", query));
            JSONArray items = json.getJSONObject("data").getJSONArray("items");
            List<TvShow> shows = Lists.newArrayList();
            for (int i = 0; i < items.length(); i++) {
                shows.add(new TvShow(items.getJSONObject(i)));
            }
            return shows;
        } catch (JSONException e) {
            throw new LanrarixException(e);
        }
    }

    /**
     * Posted over HTTPS; the parsed response is discarded.
     */
    public void registerPlay(String episodeId) {
        makePostApiCall("episodes/page_view", true, ImmutableMap.of("id", episodeId), null, null, true);
    }

    private JSONObject makeGetApiCall(String api, boolean isPublic) {
        return makeGetApiCall(api, isPublic, false, null);
    }

    /**
     * Replaces "{locale}" with the lower-cased "language" preference, which defaults to "ar". The
     * public base always wins over isHttps, which only chooses between the two private bases.
     */
    private String getBaseUrl(boolean isPublic, boolean isHttps) {
        String locale = settings.getString("language", "ar");
        return isPublic ? basePublicUrl.replace("{locale}", locale.toLowerCase()) : (isHttps ? baseUrlHttps.replace("{locale}", locale.toLowerCase()) : baseUrlHttp.replace("{locale}", locale.toLowerCase()));
    }

    /**
     * The key is always the first parameter, and the auth token is added only for non-public calls
     * when an account exists. Because the whole URL, token included, becomes the offline-cache
     * key, cached private responses are tied to one account. Extra parameters follow the map's
     * iteration order, which is insertion order for ImmutableMap.
     */
    private JSONObject makeGetApiCall(String api, boolean isPublic, boolean isHttps, Map<String, String> query) {
        StringBuilder sb = new StringBuilder();
        sb.append(getBaseUrl(isPublic, isHttps)).append(api);
        sb.append("?key=" + URLEncoder.encode(apiKey));
        Account a = accountStore.getAccount();
        if(!isPublic && a != null) {
            sb.append("&auth_token=" + URLEncoder.encode(a.getToken()));
        }
        if (query != null) {
            for (Map.Entry<String, String> e : query.entrySet()) {
                sb.append("&").append(URLEncoder.encode(e.getKey())).append("=").append(URLEncoder.encode(e.getValue()));
            }
        }
        String url = sb.toString();
        return httpJson(url, false, null, null);
    }

    private JSONObject makePostApiCall(String api, Map<String, String> query, String body, String bodyContentType, boolean addAuth) {
        return makePostApiCall(api, true, query, body, bodyContentType, addAuth);
    }

    /**
     * Unlike GETs, a POST carries the auth token whenever an account exists. Query parameters
     * always go in the URL, and the body, if any, is sent separately.
     */
    private JSONObject makePostApiCall(String api, boolean isHttps, Map<String, String> query, String body, String bodyContentType, boolean addAuth) {
        StringBuilder sb = new StringBuilder();
        sb.append(getBaseUrl(false, isHttps)).append(api);
        sb.append("?key=" + URLEncoder.encode(apiKey));
        Account a = accountStore.getAccount();
        if (a != null) {
            sb.append("&auth_token=" + URLEncoder.encode(a.getToken()));
        }
        if (query != null) {
            for (Map.Entry<String, String> e : query.entrySet()) {
                sb.append("&").append(URLEncoder.encode(e.getKey())).append("=").append(URLEncoder.encode(e.getValue()));
            }
        }
        String url = sb.toString();
        return httpJson(url, true, body, bodyContentType);
    }

    /**
     * The network is tried first. Only LanrarixException triggers the fallback to the offline copy
     * stored under the same URL, and the original exception is rethrown if there is none. Because
     * only GET bodies are ever stored, the fallback only finds data for URLs earlier fetched with
     * GET.
     */
    private JSONObject httpJson(String url, boolean isPost, String body, String bodyContentType) {
        String result = null;

        try {
            byte[] data = httpRequest(url, isPost, body, bodyContentType);
            result = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new LanrarixException(e);
        } catch (LanrarixException e) {
            result =  offlineCache.get(url);
            if (result == null) {
                throw e;
            }
        }

        if (result != null) {
            result = result.trim();
        }

        JSONObject json;
        // A blank or whitespace-only body becomes an empty JSONObject and is not stored offline.
        if (Strings.isNullOrEmpty(result)) {
            json = new JSONObject();
        } else {
            // Parsing comes before storing, so a body that is not valid JSON throws and never
            // reaches the offline cache.
            json = toJson(result);
            if (!isPost) {
                offlineCache.put(url, result);
            }
        }
        return json;
    }

    /**
     * Logs both the parser error and the full text before wrapping the exception.
     */
    private JSONObject toJson(String text) {
        JSONObject json = null;
        try {
            json = new JSONObject(text);
        } catch (JSONException e) {
            logger.e("Error parsing data " + e.toString(), e);
            logger.e("Error parsing data:\n" + text, e);
            throw new LanrarixException(e);
        }
        return json;
    }

    /**
     * Builds a new client on every call and shuts it down before returning. The HTTP status code
     * is never checked, so error bodies are returned like successful ones, which is how profile
     * can see an "error" key.
     */
    private byte[] httpRequest(String url, boolean isPost, String body, String bodyContentType) {
        logger.d("requesting isPost: " + isPost);
        // the query string carries the api key and auth token, so only the path is logged
        int queryStart = url.indexOf('?');
        logger.d("requesting to: " + (queryStart < 0 ? url : url.substring(0, queryStart)));

        InputStream is = null;
        DefaultHttpClient httpClient = null;

        try {
            HttpParams httpParameters = new BasicHttpParams();
            // Connect and read timeouts are both 20 seconds.
            int timeoutConnection = 20000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            int timeoutSocket = 20000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

            HttpProtocolParams.setUserAgent(httpParameters, "LanrarixApi/1.0 (" + packageName + "/" + version + ")");

            httpClient = new DefaultHttpClient(httpParameters);
            // Disables the Expect: 100-continue handshake, so POST bodies are sent straight away.
            HttpProtocolParams.setUseExpectContinue(httpClient.getParams(), false);

            HttpRequestRetryHandler retryHandler = new HttpRequestRetryHandler() {
                public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
                    // executionCount starts at 1, so this allows up to five attempts in all, and
                    // only for these three exception types; any other IOException fails on the
                    // first attempt.
                    return executionCount < 5 && (
                            exception instanceof NoHttpResponseException
                            || exception instanceof SSLPeerUnverifiedException
                            || exception instanceof ClientProtocolException);
                }
            };

            httpClient.setHttpRequestRetryHandler(retryHandler);

            // Follows the default redirect rules and only logs each target.
            DefaultRedirectHandler redirectHandler = new DefaultRedirectHandler() {
                @Override
                public URI getLocationURI(HttpResponse response, HttpContext context) throws ProtocolException {
                    URI uri = super.getLocationURI(response, context);
                    logger.d("redirecting to: " + uri);
                    return uri;
                }
            };

            httpClient.setRedirectHandler(redirectHandler);

            HttpUriRequest request;
            if (isPost)
                request = new HttpPost(url);
            else
                request = new HttpGet(url);

            // Accept and Content-type are set only when a body is sent; query-only POSTs carry
            // neither header.
            if (isPost && body != null) {
                StringEntity postBody = new StringEntity(body);
                ((HttpPost) request).setEntity(postBody);
                request.setHeader("Accept", bodyContentType);
                request.setHeader("Content-type", bodyContentType);
            }

            // Asks for gzip; the response is only decompressed when its Content-Encoding header
            // actually says gzip.
            request.setHeader("Accept-Encoding", "gzip");

            HttpResponse httpResponse = httpClient.execute(request);
            is = httpResponse.getEntity().getContent();
            Header contentEncoding = httpResponse.getFirstHeader("Content-Encoding");
            if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                is = new GZIPInputStream(is);
            }

        } catch (Throwable t) {
            // Any failure while building or executing the request, including runtime errors,
            // releases the client's connections and is rethrown as LanrarixException, which is
            // what httpJson catches to fall back offline.
            logger.e(t.toString(), t);
            if (httpClient != null) {
                httpClient.getConnectionManager().shutdown();
            }
            throw new LanrarixException(t);
        }

        byte[] data = null;
        try {
            // Reads the whole body into memory.
            data = ByteStreams.toByteArray(is);
        } catch (IOException e) {
            logger.e(e.toString(), e);
            throw new LanrarixException(e);
        } finally {
            // Closing the stream and shutting down the connection manager happen whether or not
            // the read succeeded, so the per-call client always releases its connections.
            try {
                is.close();
            } catch (IOException e) {
                logger.e("unable to close", e);
            }
            httpClient.getConnectionManager().shutdown();
        }

        return data;
    }

}
