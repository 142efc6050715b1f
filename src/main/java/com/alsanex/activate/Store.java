package com.alsanex.activate;

import android.content.Context;
import android.content.SharedPreferences;

/** Persists panel credentials and the learned subscription example (JSON string). */
public class Store {
    private final SharedPreferences sp;

    public Store(Context c) {
        sp = c.getSharedPreferences("alsanex_activate", Context.MODE_PRIVATE);
    }

    /**
     * Each getter returns an empty string when nothing has been saved.
     */
    public String host() { return sp.getString("host", ""); }
    public String port() { return sp.getString("port", ""); }
    public String user() { return sp.getString("user", ""); }
    public String pass() { return sp.getString("pass", ""); }

    public void save(String host, String port, String user, String pass) {
        sp.edit().putString("host", host).putString("port", port)
          .putString("user", user).putString("pass", pass).putBoolean("https", host.startsWith("https://")).apply();
    }

    /** Builds the panel base url: scheme://host:port, or scheme://host when no port is set. */
    public String base() {
        String h = host().trim();
        if (h.startsWith("http://")) h = h.substring(7);
        if (h.startsWith("https://")) h = h.substring(8);
        while (h.endsWith("/")) h = h.substring(0, h.length() - 1);
        String p = port().trim();
        String scheme = sp.getBoolean("https", false) ? "https://" : "http://";
        return scheme + h + (p.isEmpty() ? "" : (":" + p));
    }

    /** Learned example persisted as JSON. */
    public String example() { return sp.getString("example", ""); }
    public void setExample(String json) { sp.edit().putString("example", json).apply(); }
    public void clearExample() { sp.edit().remove("example").apply(); }
}
