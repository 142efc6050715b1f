package com.alsanex.activate;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import java.time.LocalDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The bulk screen's jobs, its page scripts run in Chromium against the stand-in panel. */
@RunWith(RobolectricTestRunner.class)
public class BulkTest {

    static String text(BulkActivity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    static BulkActivity.Sub sub(BulkActivity a, String id) {
        for (BulkActivity.Sub s : a.subs) if (s.id.equals(id)) return s;
        return null;
    }

    static void confirm(String button) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(button.equals("neutral") ? AlertDialog.BUTTON_NEUTRAL : AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** An example as learning the stand-in's classic save gives it, for the error paths. */
    static void classicExample(Harness h) {
        h.saveLogin();
        Example ex = new Example();
        ex.listUrl = h.base + "/admin/api/subscribers"; ex.listPageUrl = h.base + "/admin/subscribers";
        ex.listHeaders = "{\"Accept\":\"application/json\",\"X-Requested-With\":\"XMLHttpRequest\"}";
        ex.writeUrl = h.base + "/admin/subscribers/update-due";
        ex.writeHeaders = "{\"Content-Type\":\"application/x-www-form-urlencoded; charset=UTF-8\"}";
        ex.writeBody = "_token=old&subscriber_id=1003&due_date=2027-01-01";
        ex.idToken = "1003"; ex.dateToken = "2027-01-01"; ex.datePattern = "yyyy-MM-dd";
        new Store(org.robolectric.RuntimeEnvironment.getApplication()).setExample(ex.toJson());
    }

    @Test public void loadsScansChoosesAndActivatesClassic() throws Exception {
        try (Harness h = new Harness()) {
            h.learnExample(LocalDate.now().plusDays(40).toString());
            BulkActivity a = Robolectric.buildActivity(BulkActivity.class).setup().get();
            h.finishLoad(a);
            h.chrome.executeScript("document.querySelector('#subs tbody').insertAdjacentHTML('beforeend',"
                    + "'<tr><td>-</td><td class=\"name\">بدون رقم</td><td>باقة</td><td>2026-01-01</td><td>معلق مؤقت</td></tr>')");
            h.pump(a);
            // 1003 was activated while learning; the row without an id is left out.
            assertEquals(6, a.subs.size());
            assertNull(sub(a, "1003"));
            assertTrue(a.diag.contains("صفوف من غير رقم: 1"));
            assertEquals("6 مشترك معلق", text(a, R.id.listHead));
            assertTrue(text(a, R.id.summary).startsWith("خلص الفحص: 6 مشترك معلق"));
            BulkActivity.Sub first = sub(a, "1001");
            assertEquals("فواتير: 3 · متأخرة: 1", first.invChip.getText().toString());
            assertEquals("باقة: باقة 20 ميجا", first.pkgView.getText().toString());

            // Choose: exclude one, exclude and include the ended ones, days and from-due.
            first.cb.setChecked(true);
            assertEquals("تفعيل الكل (5)", text(a, R.id.allBtn));
            a.findViewById(R.id.expBtn).performClick();
            assertEquals("متأخرين: 6 · مستثنى: 4", text(a, R.id.listCounts));
            a.findViewById(R.id.expBtn).performClick();
            assertEquals("تفعيل الكل (5)", text(a, R.id.allBtn));
            a.days.setText("5000"); a.findViewById(R.id.plusBtn).performClick();
            assertEquals("3650", a.days.getText().toString());
            a.days.setText("1"); a.findViewById(R.id.minusBtn).performClick();
            assertEquals("1", a.days.getText().toString());
            a.days.setText("10");
            String fromToday = LocalDate.now().plusDays(10).toString();
            String fromDue = LocalDate.parse(first.due).plusDays(10).toString();
            TextView preview = (TextView) first.card.findViewById(R.id.preview);
            assertTrue(preview.getText().toString().contains(fromToday));
            a.fromDue.setChecked(true);
            assertTrue(preview.getText().toString().contains(fromDue));
            a.fromDue.setChecked(false);

            // Try one: the first row that is not excluded.
            a.findViewById(R.id.oneBtn).performClick();
            confirm("positive");
            h.pump(a);
            assertEquals(fromToday, h.subscriber("1004").getString("due_date"));
            assertTrue(sub(a, "1004").stateView.getText().toString().startsWith("تم ✅"));
            assertTrue(text(a, R.id.summary).startsWith("خلصنا: نجح 1 · فشل 0  (تجربة على واحد)"));

            // Tap one row, then activate all that are not excluded.
            sub(a, "1006").card.performClick();
            confirm("positive");
            h.pump(a);
            assertEquals(fromToday, h.subscriber("1006").getString("due_date"));
            a.findViewById(R.id.allBtn).performClick();
            confirm("positive");
            h.pump(a);
            assertTrue(text(a, R.id.summary).startsWith("خلصنا: نجح 5 · فشل 0"));
            for (String id : new String[]{"1004", "1006", "1007", "1009", "1010"})
                assertEquals(id, "فعال", h.subscriber(id).getString("status"));
            assertEquals("معلق مؤقت", h.subscriber("1001").getString("status"));

            // A stale CSRF token: the panel answers 419 and the row says why.
            h.chrome.executeScript("document.querySelector('meta[name=csrf-token]').content='stale'");
            first.card.performClick();
            confirm("positive");
            h.pump(a);
            assertTrue(first.stateView.getText().toString().startsWith("فشل ✕ الجلسة انتهت (CSRF)"));

            // Reload: only the excluded one is left, and its invoice counts come from the cache.
            a.findViewById(R.id.loadBtn).performClick();
            h.finishLoad(a);
            h.pump(a);
            assertEquals(1, a.subs.size());
            assertEquals("cache", a.subs.get(0).invHow);
        }
    }

    @Test public void emptyPageShowsDiagnosticsAndUsesTheListRequest() throws Exception {
        try (Harness h = new Harness()) {
            classicExample(h);
            h.login();
            BulkActivity a = Robolectric.buildActivity(BulkActivity.class).setup().get();
            h.finishLoad(a);
            h.chrome.executeScript("document.querySelector('#subs tbody').innerHTML=''");
            h.pump(a);
            assertEquals("تشخيص قراءة القائمة", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
            assertEquals(7, a.subs.size());
            assertTrue(text(a, R.id.summary).startsWith("خلص الفحص: 7 مشترك معلق"));
        }
    }

    @Test public void rateLimitStopsTheScanAndTheChipSaysWhy() throws Exception {
        try (Harness h = new Harness("--rate", "9")) {
            classicExample(h);
            h.login();
            BulkActivity a = Robolectric.buildActivity(BulkActivity.class).setup().get();
            h.finishLoad(a);
            h.pump(a);
            assertEquals(7, a.subs.size());
            assertTrue(text(a, R.id.summary).startsWith("اللوحة بتحد الطلبات (429)، فوقفت الفحص عند"));
            BulkActivity.Sub last = a.subs.get(a.scanIndex - 1);
            assertEquals("rate", last.invWhy);
            last.invChip.performClick();
            assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("اللوحة بتحد الطلبات (429)"));
        }
    }

    @Test public void activatesOnALivewirePanelAndOpensThePanel() throws Exception {
        try (Harness h = new Harness("--livewire")) {
            h.learnExample(LocalDate.now().plusDays(30).toString());
            BulkActivity a = Robolectric.buildActivity(BulkActivity.class).setup().get();
            h.finishLoad(a);
            h.pump(a);
            assertEquals(6, a.subs.size());
            a.findViewById(R.id.oneBtn).performClick();
            confirm("positive");
            h.pump(a);
            String nd = LocalDate.now().plusDays(30).toString();
            assertEquals(nd, h.subscriber("1001").getString("due_date"));
            assertTrue(sub(a, "1001").stateView.getText().toString().startsWith("تم ✅"));

            a.findViewById(R.id.showPanel).performClick();
            Intent i = shadowOf(a).getNextStartedActivity();
            assertEquals(PanelActivity.class.getName(), i.getComponent().getClassName());
            assertEquals("browse", i.getStringExtra("mode"));
        }
    }
}
