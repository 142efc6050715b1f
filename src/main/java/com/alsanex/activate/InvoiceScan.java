/*
 * Counts invoice-like records anywhere inside a JSON response and how many of them are unpaid and
 * past due. counts parses the body as an array or an object, and walk descends through nested
 * arrays and objects. looksInvoice judges array elements by their key names. isOverdue reads
 * payment flags, status text and the first due-like date through DateFmt. Only objects sitting
 * directly inside arrays are tested as records.
 */
package com.alsanex.activate;

import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/** Counts the invoice-like records in a JSON response and how many of them are overdue. */
public class InvoiceScan {

    // returns {matchCount, overdueCount}; matchCount == -1 means "couldn't read any invoices"
    public static int[] counts(String body) {
        // Bodies shorter than three characters cannot hold a record and report -1 for both counts.
        if (body == null || body.length() < 3) return new int[]{-1, -1};
        String t = body.trim();
        try {
            // The first character alone picks the parser; text that is neither a valid array nor a
            // valid object throws and ends in {-1, -1}.
            Object root = t.startsWith("[") ? new JSONArray(t) : new JSONObject(t);
            // c[0] and c[2] are always incremented together, so they end equal; c[2] serves as the
            // any-seen check.
            int[] c = new int[]{0, 0, 0}; // 0=total records, 1=overdue, 2=invoice-shaped seen
            walk(root, c);
            // An empty array, or one with no matching keys, reports -1 rather than 0, so callers
            // can tell unreadable from zero invoices.
            if (c[2] == 0) return new int[]{-1, -1}; // saw no invoice rows at all
            return new int[]{c[0], c[1]};
        } catch (Exception e) { return new int[]{-1, -1}; }
    }

    static void walk(Object node, int[] c) {
        if (node instanceof JSONArray) {
            JSONArray a = (JSONArray) node;
            for (int i = 0; i < a.length(); i++) {
                Object e = a.opt(i);
                if (e instanceof JSONObject) {
                    JSONObject r = (JSONObject) e;
                    // A matched record is not descended into, so records nested inside it are not
                    // counted; a non-matching object is walked for nested arrays.
                    if (looksInvoice(r)) { c[2]++; c[0]++; if (isOverdue(r)) c[1]++; }
                    else walk(r, c);
                } else if (e instanceof JSONArray || e instanceof JSONObject) walk(e, c);
            }
        } else if (node instanceof JSONObject) {
            JSONObject o = (JSONObject) node;
            Iterator<String> it = o.keys();
            // Object keys are not tested as records themselves; only array or object values are
            // walked, so a lone invoice object at the root counts nothing.
            while (it.hasNext()) { Object v = o.opt(it.next()); if (v instanceof JSONArray || v instanceof JSONObject) walk(v, c); }
        }
    }

    static boolean looksInvoice(JSONObject r) {
        boolean due = false, money = false;
        Iterator<String> it = r.keys();
        while (it.hasNext()) {
            String k = it.next().toLowerCase();
            // Matching is by substring of the lowercased key; an invoice needs both a date-like and
            // a money-like key, so a record with only "updated_at" does not count.
            if (k.contains("due") || k.contains("date") || k.contains("expire") || k.contains("end")) due = true;
            if (k.contains("amount") || k.contains("price") || k.contains("total") || k.contains("paid")
                    || k.contains("value") || k.contains("remaining")) money = true;
        }
        return due && money;
    }

    static boolean isOverdue(JSONObject r) {
        boolean paid = false; String dueVal = null;
        Iterator<String> it = r.keys();
        while (it.hasNext()) {
            String k = it.next(); String kl = k.toLowerCase(); Object v = r.opt(k);
            // Only these exact keys set the flag, a later one overwrites an earlier one, and only
            // the text "true" or "1" counts as paid.
            if (kl.equals("paid") || kl.equals("is_paid") || kl.equals("payed"))
                paid = "true".equals(String.valueOf(v)) || "1".equals(String.valueOf(v));
            if (kl.contains("status") || kl.contains("state")) {
                String sval = String.valueOf(v);
                // One fixed phrase without a second fixed word marks the record paid, and any of
                // three other phrases marks it unpaid; the second test runs last, so it wins for
                // the same value.
                if (sval.contains("مدفوع") && !sval.contains("غير")) paid = true;
                if (sval.contains("غير مدفوع") || sval.contains("متأخر") || sval.contains("معلق")) paid = false;
            }
            // Only the first due-like key in iteration order is kept, and unlike looksInvoice a
            // bare "date" key does not qualify.
            if (dueVal == null && (kl.contains("due") || kl.contains("expire") || kl.contains("end"))) dueVal = String.valueOf(v);
        }
        if (paid) return false;
        if (dueVal != null) {
            String tk = DateFmt.findDateToken(dueVal);
            // findDateToken may return null, and parse then returns null, so a due value without a
            // readable date falls through to overdue.
            Date d = DateFmt.parse(tk, DateFmt.patternFor(tk));
            // Overdue means strictly before now; "2024-01-05" parses to local midnight, so it is
            // overdue once that moment has passed.
            if (d != null) return d.getTime() < System.currentTimeMillis();
        }
        // unpaid invoice with no readable due date counts as overdue
        return true;
    }
}
