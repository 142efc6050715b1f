package com.alsanex.activate;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Launch, main screen and update check, as the user runs them. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    static final String EXAMPLE = "{\"listUrl\":\"http://p/admin/api/subscribers\",\"writeUrl\":\"http://p/save\","
            + "\"idToken\":\"1001\",\"dateToken\":\"2027-01-01\",\"datePattern\":\"yyyy-MM-dd\",\"savedAt\":1}";

    @Test public void splashOpensMainWhichForwardsToBulkOnce() {
        new Store(RuntimeEnvironment.getApplication()).setExample(EXAMPLE);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1900, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(splash).getNextStartedActivity());
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("fromSplash", false));
        assertTrue(splash.isFinishing());

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        assertEquals(BulkActivity.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
        main.pause().resume();
        assertNull(shadowOf(main.get()).getNextStartedActivity());
    }

    @Test public void mainScreenSavesFieldsAndRunsItsButtons() {
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        m.findViewById(R.id.bulkBtn).performClick();
        assertEquals("اعمل خطوة «تعلّم التفعيل» الأول", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(m).getNextStartedActivity());

        ((EditText) m.findViewById(R.id.host)).setText("https://panel.example.net");
        ((EditText) m.findViewById(R.id.port)).setText("8443");
        ((EditText) m.findViewById(R.id.user)).setText("admin");
        ((EditText) m.findViewById(R.id.pass)).setText("secret");
        m.findViewById(R.id.openBtn).performClick();
        Intent panel = shadowOf(m).getNextStartedActivity();
        assertEquals("browse", panel.getStringExtra("mode"));
        Store store = new Store(m);
        assertEquals("https://panel.example.net:8443", store.base());
        assertEquals("secret", store.pass());
        m.refresh();
        assertEquals("الجلسة: https://panel.example.net:8443/admin", ((TextView) m.findViewById(R.id.session)).getText().toString());

        m.findViewById(R.id.aboutBtn).performClick();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("الإصدار 1.0.7"));

        store.setExample(EXAMPLE);
        m.refresh();
        assertTrue(((TextView) m.findViewById(R.id.exampleStatus)).getText().toString().startsWith("مثال محفوظ"));
        m.findViewById(R.id.reportBtn).performClick();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("حفظ: POST http://p/save"));
        m.findViewById(R.id.clearBtn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("", store.example());
        assertEquals(m.getString(R.string.no_example), ((TextView) m.findViewById(R.id.exampleStatus)).getText().toString());
    }

    @Test public void updateCheckOffersOnlyANewerVersion() throws Exception {
        final String[] feed = {""};
        int port = new URL(RuntimeEnvironment.getApplication().getString(R.string.update_url)).getPort();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", new HttpHandler() { public void handle(HttpExchange ex) throws java.io.IOException {
            byte[] b = feed[0].getBytes("UTF-8");
            ex.sendResponseHeaders(200, b.length); ex.getResponseBody().write(b); ex.close();
        }});
        server.start();
        try {
            feed[0] = "{\"versionCode\":8,\"versionName\":\"1.0.8\",\"url\":\"http://localhost/a.apk\",\"notes\":\"جديد\"}";
            JSONObject info = check();
            assertEquals("1.0.8", info.getString("versionName"));
            MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
            Update.prompt(m, info);
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(shadowOf(d).getMessage().toString().contains("جديد"));
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            Intent view = shadowOf(m).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals("http://localhost/a.apk", view.getDataString());

            feed[0] = "{\"versionCode\":7,\"versionName\":\"1.0.7\",\"url\":\"x\",\"notes\":\"\"}";
            assertNull(check());
            feed[0] = "not json";
            assertNull(check());
        } finally { server.stop(0); }
    }

    static JSONObject check() throws Exception {
        final Object[] got = {null, false};
        Update.check(RuntimeEnvironment.getApplication(), new Update.Cb() {
            public void onResult(JSONObject info) { got[0] = info; got[1] = true; }
        });
        for (int i = 0; i < 200 && !(Boolean) got[1]; i++) { Thread.sleep(50); ShadowLooper.idleMainLooper(); }
        assertTrue((Boolean) got[1]);
        return (JSONObject) got[0];
    }
}
