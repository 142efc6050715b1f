/*
 * Holds one recorded request with its response, and keeps a shared bounded log of them that is fed
 * from JSON messages and read as copies for analysis. Every static method locks both the class and
 * LOG, so add, clear, snapshot and size do not interleave.
 */
package com.alsanex.activate;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * يمثل طلب واحد اتسجل أثناء وضع التعلم — الطلب + استجابته + رابط الصفحة اللي جاء منها.
 * بيوصل كـ JSON ويتخزن في سجل بحد أقصى MAX.
 */
public class Capture {
    public String kind = "";
    public String method = "";
    public String url = "";
    public String reqHeaders = "{}";
    public String reqBody = "";
    public String respBody = "";
    public String respHeaders = "";
    public String pageUrl = "";
    public String err = "";
    public int status = 0;
    /**
     * Milliseconds; add falls back to the arrival time when the message has no "t".
     */
    public long t = 0;

    private static final List<Capture> LOG = new ArrayList<Capture>();
    /**
     * At most 400 entries; when full, the oldest entry is removed before the new one is appended.
     */
    private static final int MAX = 400;

    /**
     * Method is uppercased so Analyzer's "GET"/"HEAD" checks match. A message that is not valid
     * JSON is silently dropped.
     */
    public static synchronized void add(String json) {
        try {
            JSONObject o = new JSONObject(json);
            Capture c = new Capture();
            c.kind = o.optString("kind", "");
            c.method = o.optString("method", "").toUpperCase();
            c.url = o.optString("url", "");
            c.reqHeaders = o.optString("reqHeaders", "{}");
            c.reqBody = o.optString("reqBody", "");
            c.respBody = o.optString("respBody", "");
            c.respHeaders = o.optString("respHeaders", "");
            c.pageUrl = o.optString("pageUrl", "");
            c.err = o.optString("err", "");
            c.status = o.optInt("status", 0);
            c.t = o.optLong("t", System.currentTimeMillis());
            if (c.url == null) c.url = "";
            synchronized (LOG) {
                if (LOG.size() >= MAX) LOG.remove(0);
                LOG.add(c);
            }
        } catch (Exception e) { /* رسالة مش JSON */ }
    }

    public static synchronized void clear() { synchronized (LOG) { LOG.clear(); } }

    /**
     * Copies the list so callers can iterate while new captures arrive; the Capture objects
     * themselves are shared.
     */
    public static synchronized List<Capture> snapshot() {
        synchronized (LOG) { return new ArrayList<Capture>(LOG); }
    }

    public static synchronized int size() { synchronized (LOG) { return LOG.size(); } }

    /** رابط مختصر للعرض */
    public String shortUrl() {
        String u = url;
        try {
            int s = u.indexOf("://");
            if (s > 0) {
                int p = u.indexOf('/', s + 3);
                u = p > 0 ? u.substring(p) : "/";
            }
        } catch (Exception e) { /* تجاهل */ }
        if (u.length() > 90) u = u.substring(0, 90) + "…";
        return u;
    }
}
