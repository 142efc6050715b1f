package com.alsanex.activate;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.openqa.selenium.By;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeDriverService;
import org.openqa.selenium.chrome.ChromeOptions;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * Test helper: the stand-in panel (stubs/panel) in a child process and headless Chromium on it.
 * The app's page scripts run in Chromium; what they answer is handed to the app's own WebView
 * bridge under Robolectric, the way the real WebView would.
 */
class Harness implements AutoCloseable {
    final Process panel;
    final ChromeDriver chrome;
    final String base;

    Harness(String... flags) throws Exception {
        ServerSocket free = new ServerSocket(0);
        int port = free.getLocalPort();
        free.close();
        List<String> cmd = new ArrayList<String>();
        cmd.add(System.getProperty("java.home") + "/bin/java"); cmd.add("stubs/panel/Panel.java"); cmd.add("" + port);
        for (String f : flags) cmd.add(f);
        panel = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(panel.getInputStream())).readLine();
        assertTrue(line, line != null && line.startsWith("panel on"));
        base = "http://localhost:" + port;

        ChromeOptions o = new ChromeOptions();
        o.setBinary("/usr/bin/chromium");
        o.addArguments("--headless=new", "--no-sandbox", "--disable-gpu", "--disable-dev-shm-usage", "--no-first-run",
                "--user-data-dir=" + Files.createTempDirectory("chrome").toString());
        chrome = new ChromeDriver(new ChromeDriverService.Builder()
                .usingDriverExecutable(new File("/usr/bin/chromedriver")).usingAnyFreePort().build(), o);
        chrome.manage().timeouts().scriptTimeout(Duration.ofSeconds(30));
    }

    static String asset(String name) throws Exception {
        return new String(Files.readAllBytes(Paths.get("src/main/assets", name)), "UTF-8");
    }

    void login() {
        chrome.get(base + "/admin");
        chrome.findElement(By.name("username")).sendKeys("admin");
        chrome.findElement(By.name("password")).sendKeys("admin123");
        chrome.findElement(By.tagName("button")).click();
        waitFor("return document.querySelectorAll('#subs tbody tr').length > 0");
    }

    void waitFor(String condition) {
        for (int i = 0; i < 100; i++) {
            if (Boolean.TRUE.equals(chrome.executeScript(condition))) return;
            sleep(100);
        }
        fail("timed out: " + condition);
    }

    /** learn.js at every page start, as PanelActivity does, with LNApp.record kept in sessionStorage. */
    void recordLearning() throws Exception {
        Map<String, Object> p = new HashMap<String, Object>();
        p.put("source", "window.LNApp={record:function(j){var a=JSON.parse(sessionStorage.getItem('ln')||'[]');"
                + "a.push(j);sessionStorage.setItem('ln',JSON.stringify(a));}};\n" + asset("learn.js"));
        chrome.executeCdpCommand("Page.addScriptToEvaluateOnNewDocument", p);
    }

    List<String> records() throws Exception {
        JSONArray a = new JSONArray(String.valueOf(chrome.executeScript("return sessionStorage.getItem('ln')||'[]'")));
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < a.length(); i++) out.add(a.getString(i));
        return out;
    }

    /** A manual activation: open the subscriber, change the due date, save. */
    void activateByHand(String id, String date) throws Exception {
        chrome.findElement(By.cssSelector("a[href='/admin/subscribers/" + id + "']")).click();
        waitFor("return !!document.querySelector('input[type=date]')");
        eval(asset("learn.js")); // injected again when the page finishes; installs once
        sleep(1700); // the page snapshot is taken 1.5 s after load
        chrome.findElement(By.xpath("//button[text()='الفواتير']")).click();
        chrome.executeScript("document.querySelector('input[type=date]').value=arguments[0]", date);
        chrome.findElement(By.xpath("//button[text()='البيانات']")).click();
        chrome.findElement(By.xpath("//button[text()='حفظ']")).click();
        waitFor("return document.getElementById('msg').textContent=='اتحفظ'");
        sleep(300);
    }

    /** The panel typed on the main screen. */
    void saveLogin() {
        new Store(RuntimeEnvironment.getApplication()).save("localhost", base.substring(base.lastIndexOf(':') + 1), "admin", "admin123");
    }

    /** PanelActivity in learn mode, handed what learn.js recorded in Chromium. */
    PanelActivity learnInApp() throws Exception {
        saveLogin();
        Intent i = new Intent(RuntimeEnvironment.getApplication(), PanelActivity.class).putExtra("mode", "learn");
        PanelActivity p = Robolectric.buildActivity(PanelActivity.class, i).setup().get();
        PanelActivity.Bridge bridge = (PanelActivity.Bridge) shadowOf(p.web).getJavascriptInterface("LNApp");
        for (String r : records()) bridge.record(r);
        ShadowLooper.idleMainLooper();
        return p;
    }

    /** Learns an activation of subscriber 1003 to the given date, ends learning and accepts. */
    Example learnExample(String date) throws Exception {
        recordLearning();
        login();
        activateByHand("1003", date);
        PanelActivity p = learnInApp();
        p.findViewById(R.id.actionBtn).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("المثال جاهز", shadowOf(d).getTitle().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(p.isFinishing());
        return Example.from(new Store(p).example());
    }

    /** Runs a script the app evaluated, in the Chromium page, returning its value. */
    Object eval(String js) { return chrome.executeScript("return eval(arguments[0])", js); }

    /** Runs a helper call the app evaluated and waits for its LNApp.result: [id, status, text]. */
    List<?> call(String js) throws Exception {
        for (String a : new String[]{"replay.js", "livewire.js", "inspect.js"}) eval(asset(a));
        return (List<?>) chrome.executeAsyncScript("var done=arguments[arguments.length-1];"
                + "window.LNApp={record:function(){},result:function(i,s,t){done([i,s,t]);}};eval(arguments[0]);", js);
    }

    /**
     * Plays the hidden WebView for BulkActivity: page finishes, extraction and every helper call
     * are run in Chromium and answered through the activity's bridge, until nothing new is asked.
     */
    String handled;
    Object handledCb;

    void pump(BulkActivity a) throws Exception {
        ShadowWebView w = shadowOf(a.web);
        Object bridge = w.getJavascriptInterface("LNApp");
        for (int quiet = 0; quiet < 3; ) {
            ShadowLooper.idleMainLooper(1600, java.util.concurrent.TimeUnit.MILLISECONDS);
            String js = w.getLastEvaluatedJavascript();
            if (js == null || (js.equals(handled) && w.getLastEvaluatedJavascriptCallback() == handledCb)) { quiet++; continue; }
            quiet = 0; handled = js; handledCb = w.getLastEvaluatedJavascriptCallback();
            if (js.startsWith("window.__ln")) {
                List<?> r = call(js);
                ((BulkActivity.Bridge) bridge).result((String) r.get(0), ((Number) r.get(1)).intValue(), (String) r.get(2));
            } else if (js.equals(asset("extract.js"))) {
                @SuppressWarnings("unchecked") ValueCallback<String> cb = (ValueCallback<String>) w.getLastEvaluatedJavascriptCallback();
                cb.onReceiveValue(JSONObject.quote(String.valueOf(eval(js))));
            }
        }
    }

    /** The hidden WebView's load, finished in Chromium. */
    void finishLoad(BulkActivity a) throws Exception {
        WebView web = a.web;
        String url = shadowOf(web).getLastLoadedUrl();
        chrome.get(url);
        waitFor("return document.querySelectorAll('#subs tbody tr').length > 0");
        // Past the 6 s backup trigger, so only the page-finished trigger extracts.
        ShadowLooper.idleMainLooper(6100, java.util.concurrent.TimeUnit.MILLISECONDS);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
    }

    JSONObject subscriber(String id) throws Exception {
        JSONArray d = new JSONObject(String.valueOf(chrome.executeAsyncScript("var done=arguments[arguments.length-1];"
                + "fetch('/admin/api/subscribers').then(function(r){return r.text();}).then(done);"))).getJSONArray("data");
        for (int i = 0; i < d.length(); i++) if (id.equals(d.getJSONObject(i).optString("id"))) return d.getJSONObject(i);
        return null;
    }

    static void sleep(long ms) { try { Thread.sleep(ms); } catch (InterruptedException e) { throw new RuntimeException(e); } }

    public void close() {
        try { chrome.quit(); } finally { panel.destroy(); }
    }
}
