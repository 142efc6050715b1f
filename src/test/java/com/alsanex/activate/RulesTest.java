package com.alsanex.activate;

import static org.junit.Assert.*;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.junit.Test;

/** The learning, invoice and date rules that the jobs rest on. */
public class RulesTest {

    static Capture cap(String kind, String method, String url, String body, int status, String resp, long t) {
        Capture c = new Capture();
        c.kind = kind; c.method = method; c.url = url; c.reqBody = body; c.status = status; c.respBody = resp; c.t = t;
        c.pageUrl = "http://server.example.net/admin/subscribers";
        return c;
    }

    static final String LIST = "{\"data\":[{\"id\":1001,\"name\":\"أحمد\",\"status\":\"معلق مؤقت\",\"user_status\":\"active\",\"paid\":true},"
            + "{\"id\":1003,\"name\":\"سارة\",\"status\":\"منتهي الوقت\",\"valid\":0}]}";

    @Test public void learnsTheSaveFromAPanelWhoseHostSaysServer() {
        List<Capture> all = new ArrayList<Capture>();
        all.add(cap("fetch", "GET", "http://server.example.net/admin/api/subscribers", "", 200, LIST, 1));
        all.add(cap("fetch", "POST", "http://server.example.net/admin/subscribers/update-due",
                "_token=abc&subscriber_id=1003&due_date=2027-02-01", 200, "{\"success\":true}", 2));
        Analyzer.Result r = Analyzer.analyze(all, "http://server.example.net");
        assertTrue(r.notes.toString(), r.ok);
        assertEquals("http://server.example.net/admin/subscribers/update-due", r.example.writeUrl);
        assertEquals("1003", r.example.idToken);
        assertEquals("yyyy-MM-dd", r.example.datePattern);
        // Settings pages are still skipped by their path.
        all.set(1, cap("fetch", "POST", "http://server.example.net/admin/settings/save",
                "subscriber_id=1003&due_date=2027-02-01", 200, "{}", 2));
        assertFalse(Analyzer.analyze(all, "http://server.example.net").ok);
    }

    @Test public void onlyRealIdKeysGiveSubscriberIds() {
        assertTrue(Analyzer.idKey("id") && Analyzer.idKey("subscriber_id") && Analyzer.idKey("uid") && Analyzer.idKey("userName"));
        assertFalse(Analyzer.idKey("paid") || Analyzer.idKey("valid") || Analyzer.idKey("user_status"));
        List<Capture> all = new ArrayList<Capture>();
        all.add(cap("fetch", "GET", "http://p/admin/api/subscribers", "", 200, LIST, 1));
        // "true" and "active" sit in the save body; neither may become the example's id.
        all.add(cap("fetch", "POST", "http://p/save", "flag=true&status=active&subscriber_id=1001&due_date=2027-02-01", 200, "{}", 2));
        assertEquals("1001", Analyzer.analyze(all, "http://p").example.idToken);
    }

    @Test public void learnsLivewireSaveWithIdFromTheOpenedPage() {
        List<Capture> all = new ArrayList<Capture>();
        all.add(cap("fetch", "GET", "http://p/admin/api/subscribers", "", 200, LIST, 1));
        all.add(cap("fetch", "GET", "http://p/admin/subscribers/1003", "", 200, "<html>", 2));
        all.add(cap("fetch", "POST", "http://p/livewire/update", "_token=tok&components%5B0%5D%5Bsnapshot%5D=%7B%22due_date%22%3A%222026-12-01%22%7D"
                + "&components%5B0%5D%5Bupdates%5D=%7B%22due_date%22%3A%222027-02-01%22%7D", 200, "{}", 3));
        Example ex = Analyzer.analyze(all, "http://p").example;
        assertTrue(ex.livewire);
        assertEquals("1003", ex.idToken);
        assertEquals("{\"due_date\":\"2027-02-01\"}", ex.updatesTemplate);
        assertEquals("2027-02-01", ex.dateToken);
        assertEquals("tok", ex.csrfToken);
    }

    @Test public void invoicesNeedADateAndAnAmount() {
        assertArrayEquals(new int[]{-1, -1}, InvoiceScan.counts("{\"data\":[{\"id\":1,\"updated_at\":\"2024-01-01\"}]}"));
        assertArrayEquals(new int[]{3, 2}, InvoiceScan.counts("{\"invoices\":[{\"amount\":100,\"due_date\":\"2020-01-01\",\"status\":\"غير مدفوع\"},"
                + "{\"amount\":100,\"due_date\":\"2020-01-01\",\"paid\":1},{\"amount\":100,\"due_date\":\"\"}]}"));
        assertArrayEquals(new int[]{1, 0}, InvoiceScan.counts("[{\"total\":5,\"due\":\"2999-01-01\",\"paid\":false}]"));
    }

    @Test public void datePatternsKeepTheTokensLayout() {
        assertEquals("yyyy-MM-dd'T'HH:mm", DateFmt.patternFor("2024-01-05T10:30"));
        assertEquals("2024-01-15T10:30", DateFmt.addDays("2024-01-05T10:30", "yyyy-MM-dd'T'HH:mm", 10, "2024-01-05T10:30"));
        assertEquals("yyyy-MM-dd HH:mm:ss", DateFmt.patternFor("2024-01-05 10:30:15"));
        assertEquals("dd/MM/yyyy", DateFmt.patternFor("25/03/2024"));
        assertEquals("MM/dd/yyyy", DateFmt.patternFor("03/25/2024"));
        assertEquals("05-02-2024", DateFmt.addDays("30-01-2024", "dd-MM-yyyy", 6, "30-01-2024"));
        assertEquals("1700086400", DateFmt.addDays("1700000000", "yyyy-MM-dd", 1, "1700000000"));
        // An unreadable start counts from today.
        Calendar c = Calendar.getInstance(); c.add(Calendar.DAY_OF_MONTH, 30);
        assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.getTime()), DateFmt.addDays("2024-01-01", "yyyy-MM-dd", 30, "junk"));
        assertNull(DateFmt.parse("2024-13-01", "yyyy-MM-dd"));
    }
}
