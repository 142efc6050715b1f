package com.alsanex.activate;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import java.time.LocalDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.openqa.selenium.By;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** The panel screen against the stand-in panel: browsing with auto-login, and learning. */
@RunWith(RobolectricTestRunner.class)
public class PanelTest {

    @Test public void browseOpensTheAdminPageAndFillsTheLogin() throws Exception {
        try (Harness h = new Harness()) {
            h.saveLogin();
            Intent i = new Intent(RuntimeEnvironment.getApplication(), PanelActivity.class).putExtra("mode", "browse");
            PanelActivity p = Robolectric.buildActivity(PanelActivity.class, i).setup().get();
            ShadowWebView w = shadowOf(p.web);
            assertEquals(h.base + "/admin", w.getLastLoadedUrl());
            h.chrome.get(h.base + "/admin");
            w.getWebViewClient().onPageFinished(p.web, h.base + "/admin");
            assertEquals("1", h.eval(w.getLastEvaluatedJavascript()));
            assertEquals("admin", h.chrome.findElement(By.name("username")).getAttribute("value"));
            h.chrome.findElement(By.tagName("button")).click();
            h.waitFor("return location.pathname=='/admin/subscribers'");
        }
    }

    @Test public void learnsAClassicActivationAndShowsItOnTheMainScreen() throws Exception {
        String date = LocalDate.now().plusDays(40).toString();
        try (Harness h = new Harness()) {
            Example ex = h.learnExample(date);
            assertEquals(h.base + "/admin/subscribers/update-due", ex.writeUrl);
            assertEquals(h.base + "/admin/api/subscribers", ex.listUrl);
            assertEquals("1003", ex.idToken);
            assertEquals(date, ex.dateToken);
            assertFalse(ex.livewire);
            assertEquals(date, h.subscriber("1003").getString("due_date"));
            int saves = 0;
            for (String r : h.records()) if (r.contains("\"url\":\"" + h.base + "/admin/subscribers/update-due\"")) saves++;
            assertEquals(1, saves);
        }
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        String shown = ((TextView) m.findViewById(R.id.exampleStatus)).getText().toString();
        assertTrue(shown, shown.startsWith("مثال محفوظ") && shown.contains("1003") && shown.contains("yyyy-MM-dd"));
    }

    @Test public void learnsALivewireActivation() throws Exception {
        String date = LocalDate.now().plusDays(30).toString();
        try (Harness h = new Harness("--livewire")) {
            Example ex = h.learnExample(date);
            assertTrue(ex.livewire);
            assertEquals(h.base + "/livewire/update", ex.writeUrl);
            assertEquals("1003", ex.idToken);
            assertEquals("{\"due_date\":\"" + date + "\"}", ex.updatesTemplate);
            assertEquals(date, ex.dateToken);
        }
    }

    @Test public void withoutASaveTheNotesSayWhatIsMissingAndTheLogClears() throws Exception {
        try (Harness h = new Harness()) {
            h.recordLearning();
            h.login();
            Harness.sleep(1700);
            PanelActivity p = h.learnInApp();
            assertTrue(Capture.size() > 0);
            p.findViewById(R.id.actionBtn).performClick();
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("التعلم محتاج خطوة كمان", shadowOf(d).getTitle().toString());
            assertTrue(shadowOf(d).getMessage().toString().contains("مفيش طلب حفظ اتسجل"));
            d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(0, Capture.size());
            assertEquals("", new Store(p).example());
        }
    }
}
