package com.wellaren.manager;

import com.wellaren.entity.forum.Account;
import com.wellaren.entity.forum.ForumStatistics;
import com.wellaren.helper.ErrorLogger;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

/**
 * The app's client of a forum module's server, at the module's URL in the app data. Each call is a
 * form POST to URL + call name, answered by {"success": ..., "message": ..., "data": ...}.
 * One pair of credentials is in use at a time; each forum module keeps its own Account.
 */
public final class ForumManager {

    /** A forum's answer: data when it succeeded, else the forum's message. */
    public static final class ServiceResult<T> {
        public boolean success;
        public T data;
        public String message;

        ServiceResult(JSONObject answer) {
            success = answer.optBoolean("success");
            message = answer.optString("message", null);
        }
    }

    public volatile String username;
    public volatile String password;
    private final DataManager dataManager;
    private final Map<Long, Account> accounts = new HashMap<Long, Account>();

    public ForumManager(DataManager dataManager) {
        this.dataManager = dataManager;
    }

    public synchronized Account getAccount(long moduleId) {
        Account account = accounts.get(moduleId);
        if (account == null) {
            account = new Account(moduleId);
            accounts.put(moduleId, account);
        }
        return account;
    }

    public boolean hasCredentials() {
        return username != null && password != null;
    }

    public void setCredentials(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public ServiceResult<Account.Config> loadForumConfig(long moduleId) throws IOException, JSONException {
        JSONObject answer = call(moduleId, "config");
        ServiceResult<Account.Config> result = new ServiceResult<Account.Config>(answer);
        if (result.success) {
            JSONObject data = answer.getJSONObject("data");
            Account.Config config = new Account.Config();
            config.guestViewPeople = data.optString("guestViewPeople", null);
            config.signUpAllowed = data.optString("signUpAllowed", null);
            config.guestSearch = data.optString("guestSearch", null);
            config.disabled = data.optString("disabled", null);
            config.messageEnabled = data.optString("messageEnabled", null);
            config.conversationEnabled = data.optString("conversationEnabled", null);
            getAccount(moduleId).config = result.data = config;
        }
        return result;
    }

    /** Opens a session: the signed-in user's when credentials are set, else a guest's. */
    public ServiceResult<String> login(long moduleId) throws IOException, JSONException {
        JSONObject answer = hasCredentials()
                ? call(moduleId, "login", "username", username, "password", password)
                : call(moduleId, "login");
        ServiceResult<String> result = new ServiceResult<String>(answer);
        if (result.success)
            getAccount(moduleId).session = result.data = answer.getJSONObject("data").getString("session");
        return result;
    }

    /** Signs in with the credentials and loads their user into the account. */
    public ServiceResult<Account.User> loadUser(long moduleId) throws IOException, JSONException {
        if (!hasCredentials())
            return new ServiceResult<Account.User>(new JSONObject().put("message", "No credentials"));
        ServiceResult<String> login = login(moduleId);
        if (!login.success)
            return new ServiceResult<Account.User>(new JSONObject().put("message", login.message));
        JSONObject answer = call(moduleId, "user", "session", login.data);
        ServiceResult<Account.User> result = new ServiceResult<Account.User>(answer);
        if (result.success) {
            JSONObject data = answer.getJSONObject("data");
            Account.User user = new Account.User();
            user.userId = data.getLong("userId");
            user.userName = data.getString("userName");
            user.avatarUrl = data.optString("avatarUrl", null);
            getAccount(moduleId).user = result.data = user;
        }
        return result;
    }

    /** Ends the account's session; true when the forum accepts. */
    public boolean signOut(long moduleId) {
        Account account = getAccount(moduleId);
        try {
            boolean success = new ServiceResult<Void>(call(moduleId, "signout", "session", account.session)).success;
            account.session = null;
            return success;
        } catch (Exception ex) {
            ErrorLogger.logError(ex);
            return false;
        }
    }

    public ServiceResult<ForumStatistics> getStatistics(long moduleId) throws IOException, JSONException {
        JSONObject answer = call(moduleId, "statistics", "session", getAccount(moduleId).session);
        ServiceResult<ForumStatistics> result = new ServiceResult<ForumStatistics>(answer);
        if (result.success) {
            JSONObject data = answer.getJSONObject("data");
            ForumStatistics statistics = new ForumStatistics();
            statistics.totalThreads = optLong(data, "totalThreads");
            statistics.totalPosts = optLong(data, "totalPosts");
            statistics.totalMembers = optLong(data, "totalMembers");
            statistics.activeMembers = optLong(data, "activeMembers");
            statistics.totalOnline = optLong(data, "totalOnline");
            statistics.guestOnline = optLong(data, "guestOnline");
            result.data = statistics;
        }
        return result;
    }

    private static Long optLong(JSONObject data, String name) throws JSONException {
        return data.isNull(name) ? null : data.getLong(name);
    }

    /** Posts the named values (null ones left out) and reads the forum's JSON answer. */
    private JSONObject call(long moduleId, String name, String... values) throws IOException, JSONException {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < values.length; i += 2) {
            if (values[i + 1] != null)
                form.append(form.length() > 0 ? "&" : "").append(values[i]).append('=')
                        .append(URLEncoder.encode(values[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(dataManager.getModule(moduleId).getUrl() + name).openConnection();
        try {
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.toString().getBytes("UTF-8"));
            }
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            try (Scanner scanner = new Scanner(in, "UTF-8")) {
                return new JSONObject(scanner.useDelimiter("\\A").next());
            }
        } finally {
            connection.disconnect();
        }
    }
}
