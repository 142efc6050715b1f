/*
 * Holds one recorded set of list, write and invoice requests, plus the tokens learned from them,
 * and round-trips it through a flat JSON object. toJson writes every field under its own name, and
 * from reads each back with the same default the field starts with, so a missing key restores the
 * initial value. complete reports whether the parts needed for activation were captured.
 */
package com.alsanex.activate;

import org.json.JSONObject;

/** The recorded example requests (list, write, invoice) and the tokens found in them,
 *  stored as JSON. */
public class Example {
    /**
     * Header fields hold a JSON object serialised as text, "{}" when empty, not a parsed map.
     */
    public String listMethod = "GET", listUrl = "", listHeaders = "{}", listBody = "", listPageUrl = "";
    public String listKind = "html";            // list response kind, "html" by default
    public String writeMethod = "POST", writeUrl = "", writeHeaders = "{}", writeBody = "";
    public String invoiceMethod = "GET", invoiceUrl = "", invoiceHeaders = "{}", invoiceBody = "";
    public String updatesTemplate = ""; // Livewire updates template
    public String csrfToken = "";
    public boolean livewire = false;
    public String idToken = "", dateToken = "", datePattern = "", base = "";
    /**
     * Milliseconds since the epoch when saved; 0 means it was never set.
     */
    public long savedAt = 0;

    /**
     * Only the list URL, write URL, id token and date token are required; the invoice request,
     * CSRF token and updates template may stay empty.
     */
    public boolean complete() {
        return listUrl.length() > 0 && writeUrl.length() > 0 && idToken.length() > 0 && dateToken.length() > 0;
    }

    public String toJson() {
        // Any JSON failure yields "{}", which from turns into an Example with every field at its
        // default.
        try {
            JSONObject o = new JSONObject();
            o.put("listMethod", listMethod); o.put("listUrl", listUrl); o.put("listHeaders", listHeaders);
            o.put("listBody", listBody); o.put("listPageUrl", listPageUrl); o.put("listKind", listKind);
            o.put("writeMethod", writeMethod); o.put("writeUrl", writeUrl); o.put("writeHeaders", writeHeaders);
            o.put("writeBody", writeBody);
            o.put("invoiceMethod", invoiceMethod); o.put("invoiceUrl", invoiceUrl); o.put("invoiceHeaders", invoiceHeaders);
            o.put("invoiceBody", invoiceBody);
            o.put("livewire", livewire); o.put("updatesTemplate", updatesTemplate); o.put("csrfToken", csrfToken);
            o.put("idToken", idToken); o.put("dateToken", dateToken); o.put("datePattern", datePattern);
            o.put("base", base); o.put("savedAt", savedAt);
            return o.toString();
        } catch (Exception e) { return "{}"; }
    }

    public static Example from(String s) {
        // Null or strings shorter than two characters cannot hold a JSON object and give null, as
        // does invalid JSON, so callers must check for null.
        if (s == null || s.length() < 2) return null;
        try {
            JSONObject o = new JSONObject(s); Example e = new Example();
            e.listMethod = o.optString("listMethod", "GET"); e.listUrl = o.optString("listUrl", "");
            e.listHeaders = o.optString("listHeaders", "{}"); e.listBody = o.optString("listBody", "");
            e.listPageUrl = o.optString("listPageUrl", ""); e.listKind = o.optString("listKind", "html");
            e.writeMethod = o.optString("writeMethod", "POST"); e.writeUrl = o.optString("writeUrl", "");
            e.writeHeaders = o.optString("writeHeaders", "{}"); e.writeBody = o.optString("writeBody", "");
            e.invoiceMethod = o.optString("invoiceMethod", "GET"); e.invoiceUrl = o.optString("invoiceUrl", "");
            e.invoiceHeaders = o.optString("invoiceHeaders", "{}"); e.invoiceBody = o.optString("invoiceBody", "");
            e.livewire = o.optBoolean("livewire", false); e.updatesTemplate = o.optString("updatesTemplate", "");
            e.csrfToken = o.optString("csrfToken", "");
            e.idToken = o.optString("idToken", ""); e.dateToken = o.optString("dateToken", "");
            e.datePattern = o.optString("datePattern", ""); e.base = o.optString("base", "");
            // optLong falls back to 0 when the value is missing or not numeric.
            e.savedAt = o.optLong("savedAt", 0); return e;
        } catch (Exception e) { return null; }
    }
}
