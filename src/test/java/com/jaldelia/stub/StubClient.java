package com.jaldelia.stub;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * A second client of the stub server that speaks exactly as the app does (RequestHelper +
 * MasqHttpClient): the same query order, the same HMAC, POST values encoded twice.
 * Answers are the raw JSON strings. The fields are public so a test can sign as the app's own session.
 */
public class StubClient {
    public final String base;
    public String key = randomHex(), sesKey = "";
    public int userId;

    /** base: the API base, e.g. "http://127.0.0.1:8080/". */
    public StubClient(String base) {
        this.base = base;
    }

    /** Logs in as the Facebook token at a fixed spot (Amsterdam); returns the user id, 0 if refused. */
    public int login(String token) {
        userId = 0; // the app logs in without a user id (it keeps the last ses_key)
        String json = post("facebook/api_login", "token", token, "key", key, "uuid", "uuid-" + token,
                "lat", "52.37", "lon", "4.89", "lang", "en");
        String ses = field(json, "ses_key");
        if (ses != null && !ses.isEmpty()) sesKey = ses;
        if ("true".equals(field(json, "success"))) userId = Integer.parseInt(field(json, "user_id"));
        return userId;
    }

    /** GET path with params (name, value, ...), signed when logged in. */
    public String get(String path, String... params) {
        StringBuilder q = new StringBuilder();
        for (int i = 0; i < params.length; i += 2) q.append('&').append(enc(params[i])).append('=').append(enc(params[i + 1]));
        String url = query(path) + q;
        return send("GET", base + sign(url, url), null, null);
    }

    /** POST path with params (name, value, ...) as a form body, encoded twice like the app. */
    public String post(String path, String... params) {
        TreeMap<String, String> sorted = sorted(params);
        StringBuilder signed = new StringBuilder(), body = new StringBuilder();
        for (String k : sorted.keySet()) {
            signed.append('&').append(k).append('=').append(sorted.get(k));
            body.append(body.length() == 0 ? "" : "&").append(enc(k)).append('=').append(enc(sorted.get(k)));
        }
        String url = query(path);
        return send("POST", base + sign(url, url + signed), "application/x-www-form-urlencoded",
                body.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The first value named name in the JSON (strings unquoted, without unescaping), or null. */
    public static String field(String json, String name) {
        List<String> all = fields(json, name);
        return all.isEmpty() ? null : all.get(0);
    }

    /** Every value named name in the JSON, in order (nested ones included). */
    public static List<String> fields(String json, String name) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\":(\"((?:[^\"\\\\]|\\\\.)*)\"|[-\\w.]+)").matcher(json);
        List<String> out = new ArrayList<>();
        while (m.find()) out.add(m.group(2) != null ? m.group(2) : m.group(1));
        return out;
    }

    // ---- as RequestHelper does it ----

    private String query(String path) {
        return path + "?app_type=android&app_version=1" + (sesKey.isEmpty() ? "" : "&ses_key=" + sesKey)
                + (userId != 0 ? "&user_id=" + userId : "") + "&ts=" + System.currentTimeMillis() / 1000;
    }

    private String sign(String url, String data) {
        if (userId == 0) return url;
        String ts = url.substring(url.indexOf("&ts=") + 4).split("&")[0];
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec((key + ts + userId).getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder(url).append("&request_information=");
            for (byte b : mac.doFinal(data.replace("/", "").getBytes(StandardCharsets.UTF_8)))
                hex.append(String.format(Locale.ROOT, "%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sorted by name with values URL-encoded once, as postQuery leaves them. */
    private static TreeMap<String, String> sorted(String... params) {
        TreeMap<String, String> m = new TreeMap<>();
        for (int i = 0; i < params.length; i += 2) m.put(params[i], enc(params[i + 1]));
        return m;
    }

    private static String send(String method, String url, String type, byte[] body) {
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
            con.setRequestMethod(method);
            if (body != null) {
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", type);
                try (OutputStream os = con.getOutputStream()) { os.write(body); }
            }
            try (InputStream in = con.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } finally {
                con.disconnect();
            }
        } catch (IOException e) {
            throw new IllegalStateException(method + " " + url, e);
        }
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String randomHex() {
        byte[] b = new byte[12];
        new SecureRandom().nextBytes(b);
        StringBuilder hex = new StringBuilder();
        for (byte x : b) hex.append(String.format(Locale.ROOT, "%02x", x));
        return hex.toString();
    }
}
