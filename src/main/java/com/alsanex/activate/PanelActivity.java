package com.alsanex.activate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.List;

/**
 * Admin panel inside a WebView.
 * Modes:
 *   default → plain panel, auto-login from saved credentials.
 *   "learn" → injects learn.js, collects requests reported through the bridge,
 *             analyzes them with Analyzer and saves the learned example.
 */
public class PanelActivity extends Activity {

    WebView web;
    Store store;
    boolean learn = false;
    String learnJs = "";
    TextView strip;   // live "captured N requests" info strip
    TextView title;
    TextView actionBtn;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_panel);

        store = new Store(this);
        web = findViewById(R.id.web);
        strip = findViewById(R.id.strip);
        actionBtn = findViewById(R.id.actionBtn);
        title = findViewById(R.id.title);

        learn = "learn".equals(getIntent().getStringExtra("mode"));
        learnJs = asset("learn.js");

        // ---- WebView settings ----
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setBuiltInZoomControls(true);
        s.setDisplayZoomControls(false);
        s.setJavaScriptCanOpenWindowsAutomatically(true);
        s.setSupportMultipleWindows(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            s.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cm.setAcceptThirdPartyCookies(web, true);
        }

        web.addJavascriptInterface(new Bridge(), "LNApp");
        web.setWebChromeClient(new WebChromeClient());

        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView v, String url, Bitmap fav) {
                if (learn) {
                    v.evaluateJavascript(learnJs, null);
                }
            }

            @Override
            public void onPageFinished(WebView v, String url) {
                if (learn) {
                    v.evaluateJavascript(learnJs, null);
                    strip.setVisibility(View.VISIBLE);
                    updateStrip();
                }
                autoFillLogin();
            }
        });

        // ---- Top bar wiring ----
        if (learn) {
            Capture.clear();
            actionBtn.setVisibility(View.VISIBLE);
            actionBtn.setText("إنهاء التعلم");
            title.setText("تعلّم التفعيل");
            strip.setVisibility(View.VISIBLE);
            strip.setText("سجّل مشترك واحد بيدك: افتحه ← تاب «الفواتير» ← عدّل تاريخ الاستحقاق ← حفظ");
        } else {
            actionBtn.setVisibility(View.GONE);
            title.setText("لوحة التحكم");
        }

        actionBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { finishLearning(); }
        });

        findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { finish(); }
        });

        findViewById(R.id.reloadBtn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { web.reload(); }
        });

        web.loadUrl(store.base() + "/admin");
    }

    /** Updates the strip with a live capture count + hint. */
    void updateStrip() {
        strip.setText("عدد الطلبات المسجّلة: " + Capture.size()
                + " — اعمل مشترك واحد بس، وبعدين «إنهاء التعلم»");
    }

    /** Fills login form if there's a password field on a page of the configured panel. */
    void autoFillLogin() {
        String u = store.user(), p = store.pass();
        if (u.isEmpty() && p.isEmpty()) return;
        if (!sameOrigin(web.getUrl(), store.base())) return;
        String js =
            "(function(){var pw=document.querySelector('input[type=password]');"
          + "if(!pw) return '0';"
          + "var form=pw.form||document;"
          + "var us=form.querySelector('input[type=text],input[type=email],input[name*=user],input[name*=name]');"
          + "if(us&&!us.value){us.value=" + quote(u) + ";us.dispatchEvent(new Event('input',{bubbles:true}));}"
          + "if(!pw.value){pw.value=" + quote(p) + ";pw.dispatchEvent(new Event('input',{bubbles:true}));}"
          + "return '1';})()";
        web.evaluateJavascript(js, null);
    }

    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static boolean sameOrigin(String a, String b) {
        if (a == null || b == null) return false;
        Uri x = Uri.parse(a), y = Uri.parse(b);
        String sx = x.getScheme(), sy = y.getScheme(), hx = x.getHost(), hy = y.getHost();
        if (sx == null || sy == null || hx == null || hy == null) return false;
        return sx.equalsIgnoreCase(sy) && hx.equalsIgnoreCase(hy) && portOf(x) == portOf(y);
    }

    private static int portOf(Uri u) {
        int p = u.getPort();
        if (p != -1) return p;
        return "https".equalsIgnoreCase(u.getScheme()) ? 443 : 80;
    }

    /** Runs analysis, saves the example, and shows next steps. */
    void finishLearning() {
        Analyzer.Result r = Analyzer.analyze(Capture.snapshot(), store.base());
        if (r.ok) {
            store.setExample(r.example.toJson());
            StringBuilder msg = new StringBuilder();
            msg.append("تم تسجيل المثال ✅\n\n");
            for (String g : r.good) msg.append("• ").append(g).append("\n");
            msg.append("\nرقم المشترك: ").append(r.example.idToken)
               .append("\nصيغة التاريخ: ").append(r.example.dateToken)
               .append(" (").append(r.example.datePattern).append(")");
            new AlertDialog.Builder(this)
                .setTitle("المثال جاهز")
                .setMessage(msg.toString())
                .setPositiveButton("تمام", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) { finish(); }
                })
                .setNegativeButton("رجوع للصفحة", null)
                .show();
        } else {
            StringBuilder msg = new StringBuilder();
            msg.append("المثال لسه ناقص، والتطبيق مش هيخمّن.\n\n");
            for (String n : r.notes) msg.append("• ").append(n).append("\n");
            if (!r.good.isEmpty()) {
                msg.append("\nاللي اتسجل:\n");
                for (String g : r.good) msg.append("• ").append(g).append("\n");
            }
            List<Capture> all = Capture.snapshot();
            if (!all.isEmpty()) {
                msg.append("\nآخر الطلبات:\n");
                int from = Math.max(0, all.size() - 8);
                for (int i = from; i < all.size(); i++) {
                    Capture c = all.get(i);
                    msg.append("• ").append(c.method).append(" ")
                       .append(c.shortUrl()).append(" [").append(c.status).append("]\n");
                }
            }
            new AlertDialog.Builder(this)
                .setTitle("التعلم محتاج خطوة كمان")
                .setMessage(msg.toString())
                .setPositiveButton("رجوع للصفحة", null)
                .setNegativeButton("مسح التسجيل", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        Capture.clear();
                        updateStrip();
                    }
                })
                .show();
        }
    }

    /** Reads an asset into a String. */
    String asset(String name) {
        try {
            InputStream in = getAssets().open(name);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
            in.close();
            return bos.toString("UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /** Bridge exposed to page scripts as "LNApp". */
    class Bridge {
        @JavascriptInterface
        public void record(final String json) {
            Capture.add(json);
            runOnUiThread(new Runnable() {
                public void run() {
                    if (learn) updateStrip();
                }
            });
        }

        @JavascriptInterface
        public void result(String id, int status, String text) {
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && web.canGoBack() && !learn) {
            web.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        CookieManager.getInstance().flush();
    }
}
