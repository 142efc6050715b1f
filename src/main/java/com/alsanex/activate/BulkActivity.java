/*
 * Drives bulk reactivation of suspended subscribers through a hidden WebView that shares the
 * signed-in panel session. Loading opens the subscribers page, injects asset scripts after every
 * finished load, and reads pending rows with extract.js. When that finds nothing, it falls back to
 * a learned list request whose JSON is walked for suspended-looking records. Each subscriber found
 * is then inspected one at a time for invoice counts, using a six-hour preferences cache and
 * stopping after three rate-limit answers in a row. Activation replays the learned write request
 * per subscriber, or calls the Livewire helper, with 1.5 s between calls; every page call goes
 * through ask, whose single pending id and callback are completed by Bridge.result or a 45-second
 * timeout.
 */
package com.alsanex.activate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

// تفعيل الجماعي — يقرأ صفحة المشتركين جوّه الويب، يستخرج المشتركين المعلقين تلقائياً،
// ويسمح باستثناء المنتهيين/المخلصة أو أي حد مش عايزه، وبعدين يفعّلهم بنفسه
// بنفس حقل التاريخ ونفس الطريقة المتعلّمة.
public class BulkActivity extends Activity {

    /**
     * The store and the learned example parsed from it. ex is null when no example was saved,
     * which is why onCreate wires the controls only when it exists.
     */
    Store store;
    Example ex;

    TextView summary, allBtn;
    LinearLayout listView;
    ProgressBar progress;
    WebView web;

    /**
     * Every delayed step is posted on this handler: extraction, the next scan, the next activation
     * and the request timeout. As a result, all state below is read and written only on the UI
     * thread.
     */
    Handler h = new Handler();
    List<Sub> subs = new ArrayList<Sub>();
    /**
     * busy marks a request or extraction in flight, and scanning marks the invoice pass; either
     * one blocks load, try-one, confirm-all and single activation. tested becomes true after a
     * successful single-subscriber run and only changes the warning in the confirm-all dialog.
     */
    boolean busy = false;
    boolean tested = false;

    TextView loadBtn, oneBtn, expBtn;
    /**
     * Current state of the ended-subscriber exclusion; toggleExpired flips it on each press.
     */
    boolean expOn = false;

    EditText days;
    CheckBox fromDue;

    // جسر لإرسال الطلبات
    boolean pageReady = false;
    /**
     * pendingId names the one request allowed to complete, and a Bridge result with any other id
     * is dropped. pendingText and pendingStatus hold the latest answer and are read by the
     * callback right after it runs, so only one call can be in flight at a time.
     */
    String pendingId = null, pendingText = null;
    int pendingStatus = 0;
    Runnable pendingCb = null;
    /**
     * Holds "list" while the subscribers page loads, so onPageFinished knows to schedule
     * extraction; it is cleared when extraction answers.
     */
    String loading = "";
    /**
     * Diagnostic text rebuilt by parseExtract and shown when no pending rows are read.
     */
    String diag = "";
    boolean extracting = false;
    boolean scanning = false;
    /**
     * scanIndex is the next subscriber to inspect. rateHits counts consecutive "rate" answers and
     * resets on any other result.
     */
    int scanIndex = 0, rateHits = 0;
    /**
     * Per-run tallies, reset in run and reported when step passes the end of the list.
     */
    int doneCount = 0, failCount = 0;
    /**
     * Incremented before each call, so request ids run r1, r2, … and never repeat within the
     * activity.
     */
    int seq = 0;
    /**
     * Set when a Livewire activation fails with csrf or login, which switches the final summary to
     * a sign-in-again hint.
     */
    boolean sessionDead = false;

    /**
     * One subscriber row: the fields read from the page or JSON, the exclusion flag, the invoice
     * results, and the views that render binds to it.
     */
    class Sub {
        String id = "", name = "", due = "", status = "";
        boolean excluded = false;
        TextView stateView;
        String state = "";
        /**
         * -1 means the invoice count is unknown. invWhy holds the failure reason code and invHow
         * how the count was obtained, which is "cache" when it came from preferences.
         */
        int invTotal = -1, invOverdue = -1; String invWhy = "", invHow = ""; String pkg = "";

        View card; TextView metaView, pkgView; TextView statusChip, invChip;
        CheckBox cb;
    }

    /**
     * Builds the screen and configures the hidden WebView. Only when a learned example exists does
     * it wire the controls and start loading at once.
     */
    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_bulk);

        store = new Store(this);
        String json = store.example();
        // When Example.from gives null, the branch below shows a message and leaves every button
        // unwired.
        ex = Example.from(json);

        listView = findViewById(R.id.list);
        summary = findViewById(R.id.summary);
        loadBtn = findViewById(R.id.loadBtn);
        oneBtn = findViewById(R.id.oneBtn);

        allBtn = findViewById(R.id.allBtn);
        days = findViewById(R.id.days);
        fromDue = findViewById(R.id.fromDue);
        progress = findViewById(R.id.progress);

        // الوِيب المخفي اللي هنستخدم منه الجلسة (الكوكيز) لطلبات الـAPI + قراءة الصفحة
        web = findViewById(R.id.hiddenWeb);
        WebSettings s = web.getSettings();
        // JavaScript and DOM storage are required for the injected helper scripts and the panel
        // page to run. Mixed content is allowed only on API 21+, where the setting exists.
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            s.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        // Exposes Bridge to page scripts as window.LNApp; calls into it arrive on a background
        // thread, not the UI thread.
        web.addJavascriptInterface(new Bridge(), "LNApp");
        web.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView v, String url) {
                // The scripts are re-injected after every finished load because navigating
                // discards the functions evaluated before, such as __lnDo, __lnLW and __lnInspect.
                pageReady = true;
                v.evaluateJavascript(asset("replay.js"), null);
                v.evaluateJavascript(asset("livewire.js"), null);
                v.evaluateJavascript(asset("inspect.js"), null);
                // Only a load started by startLoad triggers extraction, after a 2.6 s delay that
                // gives the page time to render its rows.
                if ("list".equals(loading)) {
                    h.postDelayed(new Runnable() { public void run() { extractList(); } }, 2600);
                }
            }
        });

        // Without an example no listener is set, so the buttons do nothing and expBtn stays null.
        if (ex == null) { summary.setText("مفيش مثال محفوظ. اعمل «تعلّم التفعيل» الأول."); }
        else {
            findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener() { public void onClick(View x) { finish(); } });
            findViewById(R.id.showPanel).setOnClickListener(new View.OnClickListener() { public void onClick(View x) { showPage(); } });
            loadBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View x) { startLoad(); } });
            oneBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View x) { runOne(); } });
            allBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View x) { confirmAll(); } });
            expBtn = findViewById(R.id.expBtn);
            expBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View x) { toggleExpired(); } });
            // The plus and minus views may be absent from the layout, hence the null checks.
            View plus = findViewById(R.id.plusBtn), minus = findViewById(R.id.minusBtn);
            if (plus != null) plus.setOnClickListener(new View.OnClickListener() { public void onClick(View x) { bumpDays(1); } });
            if (minus != null) minus.setOnClickListener(new View.OnClickListener() { public void onClick(View x) { bumpDays(-1); } });
            // Changing the start option or the day count recomputes every row's preview date.
            fromDue.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() { public void onCheckedChanged(CompoundButton b2, boolean on) { renderPreview(); } });
            days.addTextChangedListener(new TextWatcher() { public void beforeTextChanged(CharSequence a, int a2, int a3, int a4){} public void onTextChanged(CharSequence a, int a2, int a3, int a4){} public void afterTextChanged(Editable a) { renderPreview(); } });

            summary.setText("المثال: " + ex.idToken + " · " + ex.datePattern
                    + "\nاضغط «تحميل قائمة المعلقين».");
            // Loading starts immediately, so the list appears without a press.
            startLoad();
        }
    }

    // ═══ 1) الضغط على "تحميل" يفتح صفحة المشتركين في الويب المخفي ويستخرج القائمة ═══
    void startLoad() {
        // Ignored while busy or scanning. Clearing pageReady makes any request before the new page
        // finishes fail fast with reason "page".
        if (busy || scanning) return;
        subs.clear();
        listView.removeAllViews();
        pageReady = false;
        extracting = false;
        loading = "list";
        // لو رابط صفحة القائمة المحفوظ مش صفحة المشتركين، نفتح صفحة المشتركين الافتراضية
        String base = (ex.listPageUrl != null) ? ex.listPageUrl : "";
        if (!base.contains("/subscribers")) base = store.base() + "/admin/subscribers";
        summary.setText("بيفتح صفحة المشتركين…\n" + base);
        web.loadUrl(base);
        // Backup trigger 6 s after loading, which extracts only if the page has finished and no
        // extraction has answered yet. A call arriving while extraction is still running is
        // dropped by the guard in extractList.
        h.postDelayed(new Runnable() { public void run() { if (pageReady && "list".equals(loading)) extractList(); } }, 6000);
    }

    // يستخرج المشتركين المعلقين من الصفحة بسكريبت extract.js،
    // ولو مطلعش حاجة يجرّب طلب القائمة المتعلّم (fetchListJson).
    void extractList() {
        // Both flags stay set until the script answers, so the onPageFinished trigger and the 6 s
        // backup cannot run extraction at the same time.
        if (busy || extracting) return;
        extracting = true; busy = true;
        String js = asset("extract.js");
        // evaluateJavascript returns the script's value JSON-encoded, so a string result arrives
        // quoted and parseExtract unquotes it first.
        web.evaluateJavascript(js, new ValueCallback<String>() {
            public void onReceiveValue(String raw) {
                busy = false; extracting = false; loading = "";
                List<Sub> found = parseExtract(raw);
                if (found.isEmpty()) {
                    summary.setText("مفيش مشتركين معلقين اتقروا من الصفحة.\n\n" + diag);
                    showDiag("مفيش مشتركين معلقين اتقروا");
                    // An empty page result shows the diagnostics dialog and also falls back to the
                    // learned list request.
                    fetchListJson(); // جرّب القائمة اللي بترد بكل المشتركين بحالاتهم
                    return;
                }
                setSubs(found, "من الصفحة");
            }
        });
    }

    /**
     * Shows the diagnostics from the last extraction, or a placeholder when none were recorded;
     * both buttons just close the dialog.
     */
    void showDiag(String title) {
        new AlertDialog.Builder(this)
            .setTitle("تشخيص قراءة القائمة")
            .setMessage(diag.length() == 0 ? "مفيش بيانات تشخيص." : diag)
            .setPositiveButton("رجوع للصفحة", null)
            .setNegativeButton("إغلاق", null).show();
    }

    /**
     * Parses the extract.js result. It rebuilds diag from rows, wire, noId, marksSeen and samples,
     * then turns each item into a Sub. Any parse error returns the subscribers read so far, or an
     * empty list.
     */
    List<Sub> parseExtract(String raw) {
        List<Sub> out = new ArrayList<Sub>();
        try {
            // الرد هيه نص JSON معمول له quote، فنفكه
            String json = unquote(raw);
            JSONObject o = new JSONObject(json);
            int rows = o.optInt("rows", 0);
            boolean wire = o.optBoolean("wire", false);
            int noId = o.optInt("noId", 0);
            JSONArray marks = o.optJSONArray("marksSeen");
            StringBuilder ms = new StringBuilder();
            if (marks != null) for (int i = 0; i < marks.length(); i++) ms.append(marks.optString(i)).append(" ");
            JSONArray smp = o.optJSONArray("samples");
            StringBuilder sb2 = new StringBuilder();
            if (smp != null) for (int i = 0; i < smp.length(); i++) sb2.append("• ").append(smp.optString(i)).append("\n");
            // diag is rebuilt before the items are read, so even an answer with no items leaves
            // diagnostics for showDiag.
            diag = "الصفحة: " + o.optString("pageUrl", "")
                + "\nعدد البلوكات/الصفوف: " + rows
                + "\nLivewire: " + (wire ? "أيوه" : "لأ")
                + "\nحالات ظاهرة: " + (ms.length() == 0 ? "مفيش" : ms.toString())
                + "\nصفوف من غير رقم: " + noId + "\n"
                + (sb2.length() > 0 ? "أمثلة:\n" + sb2 : "");
            JSONArray arr = o.optJSONArray("items");
            if (arr == null) return out;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject it = arr.getJSONObject(i);
                Sub s = new Sub();
                s.id = it.optString("id", ""); s.name = it.optString("name", "");
                s.due = it.optString("due", ""); s.status = it.optString("text", "");
                s.pkg = it.optString("pkg", "");
                // Rows without an id are skipped because the id is what replaces idToken in the
                // write request.
                if (s.id.length() > 0) out.add(s);
            }
        } catch (Exception e) { /* يرجع اللي اتقرأ لحد دلوقتي */ }
        return out;
    }

    // ═══ خطة ثانية: نجيب القائمة من طلب القائمة المتعلّم (listUrl) ═══
    // بيرد JSON فيه أسماء المشتركين + حالاتهم + تواريخهم. بنرشّح اللي حالاتهم موقوفة/معلقة.
    void fetchListJson() {
        // Without a learned list URL there is no second source, so it stops with a hint.
        if (ex.listUrl == null || ex.listUrl.length() == 0) {
            summary.setText("مفيش قائمة. افتح «اللوحة» وتأكد إن صفحة المشتركين بتفتح.");
            return;
        }
        busy = true;
        pendingId = "list";
        // When the page is not ready, runJs answers synchronously with {"why":"page"}. That object
        // holds no subscriber records, so the list comes back empty and the hint below is shown.
        runJs("GET", ex.listUrl, ex.listHeaders, "", new Runnable() {
            public void run() {
                busy = false;
                List<Sub> f = parseJsonList(pendingText);
                if (f.isEmpty()) {
                    summary.setText("مش لاقي المشتركين المعلقين. افتح «اللوحة» وشوف الصفحة، وبعدين جرّب تعلّم تاني.");
                } else setSubs(f, "من طلب القائمة");
            }
        });
    }

    // يفك JSON قائمة المشتركين ويرشّح المعلقين (حالتهم معلقة/منتهية/موقوفة…)
    List<Sub> parseJsonList(String raw) {
        List<Sub> out = new ArrayList<Sub>();
        if (raw == null) return out;
        try {
            // أحياناً الرد مش JSON صافي (صفحة HTML) — نثبت إنه مصفوفة/كائن
            Object root;
            // Tries an object first, then an array. If both fail, as with an HTML page, the outer
            // catch swallows the error and an empty list is returned.
            try { root = new JSONObject(raw); } catch (Exception e) { root = new JSONArray(raw); }
            collectJson(root, out);
        } catch (Exception ignore) {}
        return out;
    }

    // يمشي على الرد ويدور على عناصر عندها رقم+اسم+حالة معلقة
    void collectJson(Object node, List<Sub> out) {
        try {
            if (node instanceof JSONArray) {
                JSONArray a = (JSONArray) node;
                for (int i = 0; i < a.length(); i++) {
                    Object el = a.opt(i);
                    if (el instanceof JSONObject) {
                        Sub s = subFromJson((JSONObject) el);
                        if (s != null) out.add(s); else collectJson(el, out);
                    } else if (el instanceof JSONArray || el instanceof JSONObject) {
                        collectJson(el, out);
                    }
                }
            } else if (node instanceof JSONObject) {
                JSONObject o = (JSONObject) node;
                Iterator<String> it = o.keys();
                while (it.hasNext()) {
                    Object v = o.opt(it.next());
                    if (v instanceof JSONArray || v instanceof JSONObject) collectJson(v, out);
                }
            }
        } catch (Exception ignore) {}
    }

    // يحوّل عنصر JSON لمشترك لو شكله زي اشتراك معلق. يرجع null لغير كده.
    Sub subFromJson(JSONObject el) {
        // لازم يكون فيه رقم مشترك
        String id = "", status = "", name = "", due = "";
        // Scans every key once, and the first key matching each role wins. An id must be 1–24
        // letters, digits, underscores or hyphens, so "A-102" qualifies but "12 34" does not. A
        // due value needs at least 8 characters.
        Iterator<String> it = el.keys();
        while (it.hasNext()) {
            String k = it.next(); String kl = k.toLowerCase(); String v = el.optString(k, "");
            if (id.isEmpty() && Analyzer.idKey(kl) && v.length() > 0 && v.length() <= 24 && v.matches("[0-9A-Za-z_-]+")) id = v;
            if (name.isEmpty() && Analyzer.nameKey(kl) && v.length() > 0) name = v;
            if (status.isEmpty() && (kl.contains("status") || kl.contains("state")) && v.length() > 0) status = v;
            if (due.isEmpty() && (kl.contains("due") || kl.contains("expire") || kl.contains("end_date") || kl.contains("enddate")) && v.length() >= 8) due = v;
        }
        // An element without a usable id is not treated as a subscriber, whatever its status.
        if (id.isEmpty()) return null;
        // يحدد إنه معلق/موقوف من كلمات الحالة
        boolean suspended = status.contains("معلق")||status.contains("منتهي")||status.contains("منتهى")
            ||status.toLowerCase().contains("suspend")||status.toLowerCase().contains("expire")
            ||status.toLowerCase().contains("inactive")||status.toLowerCase().contains("block")||status.toLowerCase().contains("stop");
        // لو مفيش حالة صريحة، نستدل من الـactive flags أو من تاريخ الاستحقاق
        if (!suspended) {
            // A missing active or is_active flag counts as active; only an explicit false marks
            // the record suspended.
            boolean act = !el.has("active") || el.optBoolean("active", true);
            boolean actAlt = !el.has("is_active") || el.optBoolean("is_active", true);
            // لو التاريخ فات يبقى منتهي
            boolean expired=false;
            // A due value of 8+ characters is parsed with the pattern DateFmt picks for its date
            // token. A parsed time before now marks it expired; an unparseable date leaves it
            // counted as not expired.
            if (due.length()>=8){
                String dp=DateFmt.findDateToken(due); Date d=DateFmt.parse(dp,DateFmt.patternFor(dp));
                if(d!=null && d.getTime()<System.currentTimeMillis()) expired=true;
            }
            if (!(act && actAlt) || expired) suspended = true;
        }
        // Records that look active are dropped, so the returned list holds only suspended or
        // expired ones.
        if (!suspended) return null;
        // Only id, name, status and due are filled; pkg and the invoice fields keep their
        // defaults, with invoice counts at -1.
        Sub s = new Sub(); s.id = id; s.name = name; s.status = status; s.due = due;
        return s;
    }

    /**
     * Replaces the list, redraws it and immediately starts the invoice scan, which keeps the
     * action buttons disabled until it ends.
     */
    void setSubs(List<Sub> found, String from) {
        subs = found;
        render();
        summary.setText("لقيت " + subs.size() + " مشترك معلق " + from + ".");
        startScan();
    }

    // يرسم القائمة من جديد (استبعاد/عودة)
    void render() {
        // Rebuilds every row from scratch and rebinds its views onto each Sub. Exclusion flags
        // survive because they live on Sub, not on the views.
        listView.removeAllViews();
        LayoutInflater inf = LayoutInflater.from(this);
        for (final Sub s : subs) {
            // Inflated without attaching, so the row takes the list's layout params; it is added
            // by addView below once it is filled in.
            View row = inf.inflate(R.layout.row_sub, listView, false);
            s.card = row.findViewById(R.id.card);
            ((TextView) row.findViewById(R.id.name)).setText(s.name.length() > 0 ? s.name : "مشترك " + s.id);
            s.metaView = row.findViewById(R.id.meta);
            s.statusChip = row.findViewById(R.id.statusChip);
            s.invChip = row.findViewById(R.id.invChip);
            s.pkgView = row.findViewById(R.id.pkg);
            if (s.pkgView != null) {
                if (s.pkg.length() > 0) { s.pkgView.setText("باقة: " + s.pkg); s.pkgView.setVisibility(View.VISIBLE); }
                else s.pkgView.setVisibility(View.GONE);
            }
            s.stateView = row.findViewById(R.id.state);
            // The state line starts hidden and appears only when the row is excluded or an
            // activation reports on it.
            s.stateView.setText(""); s.stateView.setVisibility(View.GONE);
            CheckBox cb = row.findViewById(R.id.exclude);
            s.cb = cb;
            // The saved state is applied before the listener is attached, so restoring it does not
            // fire the listener for every row.
            cb.setChecked(s.excluded);
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                // Checking the box drops the row from selected(), dims its card to 55% and shows
                // the excluded note; unchecking reverses all three.
                public void onCheckedChanged(CompoundButton b, boolean on) { s.excluded = on;
                    if (s.stateView != null) { s.stateView.setText(on ? "مستثنى — مش هيتفعل" : ""); s.stateView.setVisibility(on ? View.VISIBLE : View.GONE); }
                    if (s.card != null) s.card.setAlpha(on ? 0.55f : 1f);
                    updateCounts();
                }
            });
            if (s.invChip != null) s.invChip.setOnClickListener(new View.OnClickListener() { public void onClick(View x) {
                // Only failed reads carry a reason, so a row with counts, or one not yet scanned,
                // ignores the tap.
                if (s.invWhy.length() == 0) return;
                new AlertDialog.Builder(BulkActivity.this)
                    .setTitle("عدد الفواتير")
                    .setMessage((s.name.length() > 0 ? s.name : s.id) + ": " + whyAr(s.invWhy, 0))
                    .setPositiveButton("تمام", null).show();
            }});
            if (s.card != null) {
                s.card.setAlpha(s.excluded ? 0.55f : 1f);
                s.card.setOnClickListener(new View.OnClickListener() { public void onClick(View x) {
                    // Tapping a card activates that subscriber alone after confirmation, even when
                    // it is excluded.
                    runSingle(s);
                }});
            }
            listView.addView(row);
            invLabel(s);
        }
        // Previews and counters are refreshed after all rows exist, because renderPreview finds
        // each row through stateView's parent.
        renderPreview();
        updateCounts();
    }

    /**
     * Maps the raw status text to one of four labels, checking the more specific "time ended"
     * phrase first; any unmatched text is shown as suspended.
     */
    String statusLabel(Sub s) {
        String t = s.status == null ? "" : s.status;
        if (t.contains("منتهي الوقت") || t.contains("منتهى الوقت")) return "منتهي الوقت";
        if (t.contains("منتهي") || t.contains("منتهى") || t.contains("مخلصة") || t.contains("الكوتة") || t.contains("الكوته")) return "منتهي";
        if (t.contains("معلق")) return "معلق مؤقتًا";
        return "معلق";
    }

    // يرسم سطر البيانات والحالة والفواتير على بطاقة المشترك
    void invLabel(Sub s) {
        if (s.metaView != null) {
            String meta = "رقم: " + Text.ltr(s.id) + (s.due.length() > 0 ? " · استحقاق: " + Text.ltr(s.due) : "");
            s.metaView.setText(meta);
            s.metaView.setTextColor(Color.parseColor("#8C9AB8"));
        }
        if (s.statusChip != null) {
            String st = statusLabel(s);
            s.statusChip.setText(st);
            boolean bad = isEnded(s);
            s.statusChip.setBackgroundResource(bad ? R.drawable.bg_chip_bad : R.drawable.bg_chip);
            s.statusChip.setTextColor(Color.parseColor(bad ? "#FF9AA0" : "#C9D6F0"));
        }
        if (s.invChip != null) {
            // An invTotal below zero means unknown and shows a question mark in the neutral style;
            // otherwise the total and overdue counts appear in the warning style.
            if (s.invTotal < 0) {
                s.invChip.setText("فواتير: ؟");
                s.invChip.setBackgroundResource(R.drawable.bg_chip);
                s.invChip.setTextColor(Color.parseColor("#8C9AB8"));
            } else {
                s.invChip.setText("فواتير: " + s.invTotal + " · متأخرة: " + s.invOverdue);
                s.invChip.setBackgroundResource(R.drawable.bg_chip_warn);
                s.invChip.setTextColor(Color.parseColor("#F5B93B"));
            }
        }
    }

    // كاش عدد الفواتير لمدة ٦ ساعات، فالمشترك اللي اتقرأ ميتعدش تاني
    int[] cacheGet(String id) {
        // Entries are stored as "total|overdue|millis". An entry older than six hours (21,600,000
        // ms), or a malformed one, is treated as absent. For example, "5|2|T" read at T plus one
        // hour returns {5,2}.
        String v = getSharedPreferences("alsanex_inv", MODE_PRIVATE).getString(id, "");
        if (v == null || v.length() == 0) return null;
        try {
            String[] p = v.split("\\|"); long when = Long.parseLong(p[2]);
            if (System.currentTimeMillis() - when > 6L * 60 * 60 * 1000) return null;
            return new int[]{ Integer.parseInt(p[0]), Integer.parseInt(p[1]) };
        } catch (Exception e) { return null; }
    }
    void cachePut(String id, int total, int overdue) {
        // apply writes asynchronously, and the value format must match the split in cacheGet.
        getSharedPreferences("alsanex_inv", MODE_PRIVATE).edit().putString(id, total + "|" + overdue + "|" + System.currentTimeMillis()).apply();
    }
    void cacheDrop(String id) {
        // Dropped after a successful activation, so the next scan re-reads that subscriber's
        // invoices instead of showing stale counts.
        getSharedPreferences("alsanex_inv", MODE_PRIVATE).edit().remove(id).apply();
    }

    /**
     * Starts the invoice pass at the first subscriber, resetting the rate-limit streak and
     * disabling the action buttons until the pass ends.
     */
    void startScan() {
        if (ex == null) return;
        scanning = true; scanIndex = 0; rateHits = 0;
        setButtonsEnabled(false);
        scanNext();
    }

    // يقرأ حالة الفواتير من رد فحص الواجهة (inspect.js)
    void applyInspect(Sub s, String raw) {
        // Reasons are cleared first, so a successful read leaves invWhy empty and the invoice-chip
        // tap does nothing.
        s.invWhy = "";
        s.invHow = "";
        try {
            JSONObject x = new JSONObject(raw == null ? "{}" : raw.trim());
            int total = x.optInt("total", -1);
            // A non-negative total is a successful read; without one, the reason defaults to
            // "noinvoices". Unparseable text becomes "net", while timeout and not-ready answers
            // carry their own reason in "why".
            if (total >= 0) {
                s.invTotal = total;
                s.invOverdue = x.optInt("overdue", 0);
                s.invHow = x.optString("how", "");
            } else {
                s.invTotal = -1; s.invOverdue = -1;
                s.invWhy = x.optString("why", "noinvoices");
            }
        } catch (Exception e) { s.invTotal = -1; s.invOverdue = -1; s.invWhy = "net"; }
    }

    // يمر على كل مشترك واحد واحد بهدوء (عشان مصادمش الـrate limit) ويقرأ عدد فواتيره
    void scanNext() {
        // Cached subscribers are filled in inside the loop with no request. The first uncached one
        // issues a single inspect call and returns, and its callback resumes scanNext 1.3 s later,
        // so requests stay strictly sequential.
        while (scanIndex < subs.size()) {
            final Sub s = subs.get(scanIndex);
            int[] cached = cacheGet(s.id);
            if (cached != null) {
                s.invTotal = cached[0]; s.invOverdue = cached[1]; s.invHow = "cache";
                invLabel(s); scanIndex++; continue;
            }
            final int idx = scanIndex;
            if (s.metaView != null) s.metaView.setText("رقم: " + Text.ltr(s.id) + (s.due.length() > 0 ? " · استحقاق: " + Text.ltr(s.due) : "") + "\nبيفحص الفواتير…");
            // The arguments are the panel base, the learned write URL (empty when none) and the
            // subscriber id, each JSON-quoted so it arrives as a JavaScript string literal.
            ask("__lnInspect", JSONObject.quote(store.base()) + "," + JSONObject.quote(ex.writeUrl != null ? ex.writeUrl : "") + "," + JSONObject.quote(s.id),
                new Runnable() { public void run() {
                    applyInspect(s, pendingText);
                    // Only successful counts are cached, so failed subscribers are asked again on
                    // the next scan.
                    if (s.invTotal >= 0) cachePut(s.id, s.invTotal, s.invOverdue);
                    invLabel(s);
                    // The captured idx sets the next position relative to the subscriber that was
                    // actually asked.
                    scanIndex = idx + 1;
                    // لو اتكرر 429 تلات مرات ورا بعض نوقف الفحص بدل ما نزود الحد
                    if ("rate".equals(s.invWhy)) rateHits++; else rateHits = 0;
                    // Three "rate" answers in a row stop the scan, while any other answer in
                    // between resets the streak. Counts already read are cached, so reloading
                    // skips those subscribers.
                    if (rateHits >= 3) {
                        scanning = false; setButtonsEnabled(true);
                        summary.setText("اللوحة بتحد الطلبات (429)، فوقفت الفحص عند " + scanIndex + " من " + subs.size()
                            + ".\nاستنى دقيقة واضغط «تحميل القائمة» تاني — اللي اتقر بيتحفظ ومش هيتعاد.");
                        updateCounts();
                        return;
                    }
                    if (scanIndex < subs.size())
                        summary.setText("بيفحص فواتير المشتركين… " + scanIndex + " / " + subs.size() + "\nبهدوء عشان اللوحة متحدّش الطلبات — استنى شوية.");
                    h.postDelayed(new Runnable() { public void run() { scanNext(); } }, 1300);
                }});
            return;
        }
        // Reached once every subscriber has been visited. It counts rows read, rows with overdue
        // invoices and unknown rows, and reports the reason of the first unknown one.
        scanning = false; setButtonsEnabled(true);
        int withInv = 0, over = 0, unknown = 0; String why = "";
        for (Sub s : subs) {
            if (s.invTotal >= 0) withInv++;
            if (s.invOverdue > 0) over++;
            if (s.invTotal < 0) { unknown++; if (why.length() == 0) why = s.invWhy; }
        }
        StringBuilder msg = new StringBuilder();
        msg.append("خلص الفحص: ").append(subs.size()).append(" مشترك معلق · منهم ").append(over)
           .append(" عليهم فواتير متأخرة (").append(withInv).append(" اتقروا).\n");
        if (unknown > 0) {
            msg.append(unknown).append(" مشترك عدد فواتيرهم مقروش: ").append(whyAr(why, 0)).append("\n");
        }
        msg.append("راجع الأسماء، علّم «استثناء» على اللي مش عايزه.\nدوس على أي اسم لتفعيله لوحده، أو «جرّب على واحد الأول»، أو «تفعيل الكل».");
        summary.setText(msg.toString());
        updateCounts();
    }

    // يتأكد إن المشترك منتهي من الحالة/الاسم نفسهم (مستقلة عن الفحص)
    boolean isEnded(Sub s) {
        // Checks status and name together, so a marker word in the name also counts as ended.
        // Drives both the red status chip and toggleExpired.
        String t = (s.status == null ? "" : s.status) + " " + (s.name != null ? s.name : "");
        return t.contains("منتهي") || t.contains("منتهى") || t.contains("مخلصة")
            || t.contains("الكوتة") || t.contains("الكوته") || t.contains("خلص")
            || t.toLowerCase().contains("expire") || t.toLowerCase().contains("quota")
            || t.toLowerCase().contains("used up");
    }

    // يستثني/يرجّع كل المنتهيين (منتهي الوقت/منتهي الكوتة/مخلصة الكوتة) من التفعيل
    void toggleExpired() {
        // Sets every ended row's exclusion to the new toggle state. setChecked fires each row's
        // listener when the state changes, which updates its note, dimming and the counts.
        if (scanning || busy) return;
        expOn = !expOn;
        int n = 0;
        for (Sub s : subs) if (isEnded(s)) { s.excluded = expOn; if (s.cb != null) s.cb.setChecked(expOn); n++; }
        expBtn.setText(expOn ? "إلغاء استثناء المنتهيين" : "استثناء المنتهيين");
        summary.setText(expOn ? "اتعمل استثناء لـ " + n + " مشترك منتهي/مخلص الكوتة. هما باقيين في القائمة ومش هيتفعلوا."
                : "اتشال استثناء المنتهيين.");
    }

    // ═══ حساب القيم الجديدة ═══
    int daysValue() {
        // Clamps the typed day count to 1–3650, and non-numeric or empty input gives 30. For
        // example, "0" → 1, "5000" → 3650 and "" → 30.
        try { int n = Integer.parseInt(days.getText().toString().trim()); return Math.max(1, Math.min(3650, n)); }
        catch (Exception e) { return 30; }
    }
    String newDateFor(Sub s) {
        // Falls back to yyyy-MM-dd when no date pattern was learned.
        String pattern = (ex.datePattern == null || ex.datePattern.length() == 0) ? "yyyy-MM-dd" : ex.datePattern;
        String start = null;
        // With "from due" checked, the start is the date token found in the subscriber's due text.
        // Otherwise start stays null and is passed to DateFmt.addDays as is, together with the
        // learned date token.
        if (fromDue.isChecked() && s.due != null && s.due.length() > 0) {
            String tk = DateFmt.findDateToken(s.due); if (tk != null) start = tk;
        }
        return DateFmt.addDays(ex.dateToken, pattern, daysValue(), start);
    }
    void renderPreview() {
        for (Sub s : subs) {
            if (s.stateView == null) continue;
            // The preview view is found through the state view's parent row, so rows not yet
            // rendered are skipped.
            View row = (View) s.stateView.getParent();
            if (row == null) continue;
            TextView p = row.findViewById(R.id.preview);
            if (p == null) continue;
            String nd = newDateFor(s);
            // The new date is parsed back with the same pattern to add a human-readable form; if
            // it does not parse, only the raw text is shown.
            Date d = DateFmt.parse(nd, ex.datePattern != null && ex.datePattern.length() != 0 ? ex.datePattern : "yyyy-MM-dd");
            p.setText("هيتفعل إلى: " + Text.ltr(nd) + (d != null ? "  (" + DateFmt.human(d) + ")" : ""));
        }
    }

    // ═══ تنفيذ التفعيل ═══
    List<Sub> selected() {
        List<Sub> out = new ArrayList<Sub>();
        // Excluded rows are left out of try-one and confirm-all, but runSingle can still activate
        // them.
        for (Sub s : subs) if (!s.excluded) out.add(s);
        return out;
    }

    // تفعيل مشترك واحد لوحده (بعد تأكيد بالتاريخ الجديد)
    void runSingle(final Sub s) {
        // Refused with a toast while a run or scan is active, because the single pending-request
        // slot is in use.
        if (busy || scanning) { toast("استنى لحد ما العملية الحالية تخلص"); return; }
        String nd = newDateFor(s);
        String msg = (s.name.length() > 0 ? s.name : "مشترك " + s.id) + " (رقم " + s.id + ")"
                + "\nهيتفعل إلى: " + nd
                + "\n\nالتغيير الوحيد هو تاريخ استحقاق الفاتورة.";
        // An excluded row can still be activated here, and this note makes that explicit in the
        // dialog.
        if (s.excluded) msg += "\n\n(الصف ده مستثنى من «تفعيل الكل» — ده تفعيل ليه لوحده.)";
        new AlertDialog.Builder(this)
            .setTitle("تفعيل المشترك ده لوحده")
            .setMessage(msg)
            .setNegativeButton("إلغاء", null)
            .setPositiveButton("فعّل", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d,int w){
                // Goes through the normal run path; a success sets tested because the list has
                // exactly one entry.
                ArrayList<Sub> single = new ArrayList<Sub>(); single.add(s); run(single, false);
            }}).show();
    }

    void runOne() {
        if (busy || scanning) return;
        List<Sub> sel = selected();
        if (sel.isEmpty()) { toast("مفيش مشتركين للتفعيل"); return; }
        // The test subject is the first non-excluded subscriber in list order.
        final Sub s = sel.get(0);
        String nd = newDateFor(s);
        new AlertDialog.Builder(this)
            .setTitle("تجربة على مشترك واحد")
            .setMessage("هنجرب على: " + (s.name.length() > 0 ? s.name : s.id) + " (رقم " + s.id + ")"
                + "\nهيتفعل إلى: " + nd
                + "\n\nالتغيير الوحيد هو تاريخ استحقاق الفاتورة.")
            .setNegativeButton("إلغاء", null)
            .setPositiveButton("جرّب", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d,int w){
                // isTest only adds a marker to the final summary and lets a success set tested.
                ArrayList<Sub> one = new ArrayList<Sub>(); one.add(s); run(one, true);
            }}).show();
    }

    void confirmAll() {
        if (busy || scanning) return;
        final List<Sub> sel = selected();
        if (sel.isEmpty()) { toast("مفيش مشتركين للتفعيل"); return; }
        StringBuilder list = new StringBuilder();
        // At most 14 names are listed. For example, 20 selected shows 14 names and then "and 6
        // others".
        int show = Math.min(sel.size(), 14);
        for (int i = 0; i < show; i++) {
            Sub s = sel.get(i);
            list.append("• ").append(s.name.length() > 0 ? s.name : s.id);
            if (s.invTotal >= 0) list.append("  (فواتير ").append(s.invTotal).append(" · متأخرة ").append(s.invOverdue).append(")");
            list.append("\n");
        }
        if (sel.size() > show) list.append("• و").append(sel.size() - show).append(" غيرهم\n");
        // Without a prior successful single run, the dialog opens with a warning suggesting a test
        // first.
        String head = (tested ? "" : "لسه مجربتش على واحد. يفضل تجرب الأول.\n\n");
        String msg = head + "هيتفعل " + sel.size() + " مشترك لمدة " + daysValue() + " يوم:\n\n" + list.toString();
        new AlertDialog.Builder(this)
            .setTitle("تأكيد التفعيل")
            .setMessage(msg)
            .setNeutralButton("إلغاء", null)
            .setNegativeButton("جرّب على واحد الأول", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d,int w){ runOne(); }})
            .setPositiveButton("تفعيل الكل", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d,int w){ run(sel, false); }})
            .show();
    }

    // ═══ التكرار: كل مشترك = طلب تحديث فيه التاريخ الجديد ═══
    void run(final List<Sub> list, final boolean isTest) {
        // Marks busy, resets the tallies, sizes the progress bar to the list and starts step at
        // index 0. Each step schedules the next, so the loop ends only when step passes the last
        // index.
        busy = true;
        doneCount = 0; failCount = 0; sessionDead = false;
        progress.setVisibility(View.VISIBLE);
        progress.setMax(list.size());
        progress.setProgress(0);
        setButtonsEnabled(false);
        step(list, 0, isTest);
    }

    void step(final List<Sub> list, final int i, final boolean isTest) {
        // Past the end of the list: restores the controls and reports the tallies. tested is set
        // only when something succeeded in a test or single-item run.
        if (i >= list.size()) {
            busy = false; setButtonsEnabled(true);
            progress.setVisibility(View.GONE);
            StringBuilder end = new StringBuilder();
            end.append("خلصنا: نجح ").append(doneCount).append(" · فشل ").append(failCount)
               .append(isTest ? "  (تجربة على واحد)" : "").append("\n");
            if (sessionDead) {
                end.append("الجلسة انتهت في النص: افتح «اللوحة» وسجّل الدخول تاني، وبعدها «تحميل القائمة» وشوف مين لسه معلق.\n");
            } else {
                end.append("راجع الحالة جنب كل اسم. لو فيه فشل، جرّب «تحميل القائمة» تاني وشوف مين لسه معلق.\n");
            }
            summary.setText(end.toString());
            if (doneCount > 0 && (isTest || list.size() == 1)) tested = true;
            return;
        }
        final Sub s = list.get(i);
        // تحديد التاريخ الجديد لكل مشترك على حدة (ليكون صحيح حتى لو في دفعة)
        final String nd = newDateFor(s);
        // The example's id token in the learned write URL and body is replaced by this
        // subscriber's id, then the date token by the new date. Every occurrence is replaced, in
        // both the URL and the body.
        String url = ex.writeUrl.replace(ex.idToken, s.id);
        String body = ex.writeBody != null ? ex.writeBody.replace(ex.idToken, s.id) : "";
        if (ex.dateToken != null && ex.dateToken.length() > 0) {
            url = url.replace(ex.dateToken, nd);
            body = body.replace(ex.dateToken, nd);
        }
        if (s.stateView != null) {
            s.stateView.setTextColor(Color.parseColor("#2EA8FF"));
            s.stateView.setText("بيبعت…");
        }
        // Livewire panels take a separate path that updates the same counters and schedules the
        // next step itself.
        if (ex.livewire) { runLivewire(s, nd, isTest, list, i); return; }
        runJs(ex.writeMethod, url, ex.writeHeaders, body, new Runnable() {
            public void run() {
                int st = pendingStatus;
                // Success needs a 2xx status, a non-null body, no error markers and no HTML
                // document; an HTML page returned with 200 counts as a failure.
                boolean ok = st >= 200 && st < 300 && !looksLikeError(pendingText)
                        && pendingText != null && !pendingText.toLowerCase().contains("<!doctype") && !pendingText.toLowerCase().contains("<html");
                // On success the invoice cache entry is dropped, so a later scan re-reads that
                // subscriber.
                if (ok) { doneCount++; cacheDrop(s.id); if (s.stateView != null) { s.stateView.setVisibility(View.VISIBLE); s.stateView.setTextColor(Color.parseColor("#3BE08B")); s.stateView.setText("تم ✅  (" + Text.ltr(nd) + ")"); } }
                else { failCount++;
                    if (s.stateView != null) { s.stateView.setVisibility(View.VISIBLE); s.stateView.setTextColor(Color.parseColor("#FF6B6B")); s.stateView.setText("فشل ✕ " + whyAr(whyFrom(pendingText, pendingStatus), pendingStatus)); } }
                progress.setProgress(i + 1);
                // The 1.5 s pause keeps consecutive write requests spaced out.
                h.postDelayed(new Runnable() { public void run() { step(list, i + 1, isTest); } }, 1500);
            }
        });
    }

    // تفعيل مشترك في لوحة Livewire عن طريق السكريبت __lnLW جوّه الصفحة
    void runLivewire(final Sub s, final String nd, final boolean isTest, final List<Sub> list, final int i) {
        // Six quoted arguments: the base, the write URL, the subscriber id, the updates template
        // (default "{}"), the date token and the new date.
        String args = JSONObject.quote(store.base()) + "," + JSONObject.quote(ex.writeUrl) + ","
                + JSONObject.quote(s.id) + "," + JSONObject.quote(ex.updatesTemplate == null ? "{}" : ex.updatesTemplate) + ","
                + JSONObject.quote(ex.dateToken == null ? "" : ex.dateToken) + "," + JSONObject.quote(nd);
        ask("__lnLW", args, new Runnable() {
            public void run() {
                boolean ok = false, verified = false; String why = "";
                try {
                    JSONObject jo = new JSONObject(pendingText == null ? "{}" : pendingText.trim());
                    ok = jo.optBoolean("ok", false); verified = jo.optBoolean("verified", false);
                    // An answer that is not ok and has no reason becomes "http". Unparseable text
                    // becomes "csrf" when the status is 419, and "net" otherwise.
                    why = jo.optString("why", ""); if (!ok && why.length() == 0) why = "http";
                } catch (Exception e) { ok = false; why = (pendingStatus == 419) ? "csrf" : "net"; }
                if (ok) { doneCount++; cacheDrop(s.id); if (s.stateView != null) {
                        s.stateView.setVisibility(View.VISIBLE);
                        // verified separates a confirmed change (green) from a request the panel
                        // only accepted (amber); both count as done.
                        if (verified) { s.stateView.setTextColor(Color.parseColor("#3BE08B")); s.stateView.setText("تم ✅  (" + Text.ltr(nd) + ")"); }
                        else { s.stateView.setTextColor(Color.parseColor("#F5B93B")); s.stateView.setText("اللوحة قبلت الطلب — اتأكد إن التاريخ اتغير"); }
                    } }
                else { failCount++; if (s.stateView != null) { s.stateView.setVisibility(View.VISIBLE); s.stateView.setTextColor(Color.parseColor("#FF6B6B")); s.stateView.setText("فشل ✕ " + whyAr(why, pendingStatus)); } if ("csrf".equals(why) || "login".equals(why)) sessionDead = true; }
                // A csrf or login failure has already marked the session dead for the summary, but
                // the run still continues with the next subscriber.
                progress.setProgress(i + 1);
                h.postDelayed(new Runnable() { public void run() { step(list, i + 1, isTest); } }, 1500);
            }
        });
    }

    // رد ٢٠٠ ممكن يكون فيه خطأ، فبندور على علامات الخطأ في النص
    boolean looksLikeError(String text) {
        // Treats a 2xx body as failed when it has an "error" key, the Arabic word for error, or
        // success/ok false written without spaces, or when it starts with "err ". The text is
        // lowercased first, so key case does not matter.
        if (text == null) return false;
        String t = text.toLowerCase();
        return t.contains("\"error\"") || t.contains("خطأ") || t.contains("\"success\":false")
            || t.contains("\"ok\":false") || t.startsWith("err ");
    }
    /**
     * Collapses runs of whitespace and trims to 60 characters plus an ellipsis; null gives "".
     */
    String shortText(String s) {
        if (s == null) return "";
        s = s.replaceAll("\\s+", " ").trim();
        return s.length() > 60 ? s.substring(0, 60) + "…" : s;
    }

    // ═══ جسر لإرسال الطلبات من الويب المخفي ═══
    void runJs(String method, String url, String headers, String body, final Runnable onDone) {
        // Without a ready page, the callback runs synchronously with status -1 and reason "page"
        // instead of calling the script.
        if (!pageReady) {
            pendingStatus = -1; pendingText = "{\"why\":\"page\"}"; onDone.run(); return;
        }
        // Method, URL, headers (default "{}") and body (default "") are quoted and passed to the
        // page's __lnDo helper.
        String args = JSONObject.quote(method) + "," + JSONObject.quote(url)
                + "," + JSONObject.quote(headers == null ? "{}" : headers)
                + "," + JSONObject.quote(body == null ? "" : body);
        ask("__lnDo", args, onDone);
    }

    void ask(String fn, String argsTail, final Runnable onDone) {
        if (!pageReady) {
            pendingStatus = -1; pendingText = "{\"why\":\"page\"}"; onDone.run(); return;
        }
        // Each call gets a new id and replaces the pending callback, so Bridge.result ignores any
        // answer for an older call.
        final String id = "r" + (++seq);
        pendingId = id; pendingCb = onDone; pendingStatus = 0; pendingText = "";
        // The window.fn && guard turns the call into a no-op when the helper is undefined; in that
        // case only the timeout completes it.
        String call = "window." + fn + " && " + fn + "(" + JSONObject.quote(id)
            + (argsTail == null || argsTail.length() == 0 ? "" : "," + argsTail) + ")";
        web.evaluateJavascript(call, null);
        // After 45 s, if this id is still pending, the callback runs with status -1 and reason
        // "timeout". Clearing pendingCb before the run makes a late Bridge result do nothing.
        h.postDelayed(new Runnable() { public void run() {
            if (id.equals(pendingId) && pendingCb != null) {
                pendingStatus = -1; pendingText = "{\"why\":\"timeout\"}";
                Runnable cb = pendingCb; pendingCb = null; cb.run();
            }
        }}, 45000);
    }

    // كلمة سبب الفشل: بنقراها من الرد، ولو مش لاقيينها بنخمّنها من رقم الحالة
    String whyFrom(String text, int status) {
        // A "why" field in a JSON body wins. Otherwise the status decides: 419 → csrf, 401 or 403
        // → login, 0 or below → net, anything else → http. Null or non-JSON text falls through to
        // those status rules.
        try {
            JSONObject j = new JSONObject(text.trim());
            String w = j.optString("why", "");
            if (w.length() > 0) return w;
        } catch (Exception ignore) {}
        if (status == 419) return "csrf";
        if (status == 401 || status == 403) return "login";
        if (status <= 0) return "net";
        return "http";
    }

    // السبب بلغة مفهومة، ولو مفيش سبب مفهوم يبينله حالة اللوحة
    String whyAr(String why, int status) {
        // Unknown reasons, including "http", produce the generic rejected message with the status
        // number.
        if (why == null) why = "";
        if ("csrf".equals(why)) return "الجلسة انتهت (CSRF) — ارجع للوحة وسجّل الدخول تاني";
        if ("login".equals(why)) return "الجلسة انتهت — سجّل الدخول تاني من «اللوحة»";
        if ("nosnap".equals(why)) return "صفحة المشترك مفيهاش بيانات تفعيل — أعد «تعلّم التفعيل»";
        if ("page".equals(why)) return "صفحة المشترك مردّتش (" + status + ")";
        if ("net".equals(why)) return "الشبكة قطعت أو الصفحة مش مفتوحة";
        if ("timeout".equals(why)) return "مفيش رد من اللوحة";
        if ("noinvoices".equals(why)) return "مش لاقي فواتير في صفحة المشترك";
        if ("rate".equals(why)) return "اللوحة بتحد الطلبات (429) — استنى شوية وجرّب تاني";
        return "اللوحة رفضت الطلب (" + status + ")";
    }

    void bumpDays(int delta) {
        // Adjusts from the already clamped value and clamps again; setting the text triggers
        // renderPreview through the watcher.
        int n = daysValue() + delta;
        if (n < 1) n = 1; if (n > 3650) n = 3650;
        days.setText(String.valueOf(n));
    }

    void updateCounts() {
        int over = 0, excl = 0;
        // Counts overdue and excluded rows. The activate-all label shows the same number
        // selected() would return.
        for (Sub s : subs) { if (s.invOverdue > 0) over++; if (s.excluded) excl++; }
        TextView head = findViewById(R.id.listHead);
        TextView counts = findViewById(R.id.listCounts);
        if (head != null) head.setText(subs.isEmpty() ? "قائمة المشتركين" : subs.size() + " مشترك معلق");
        if (counts != null) counts.setText("متأخرين: " + over + " · مستثنى: " + excl);
        if (allBtn != null) allBtn.setText("تفعيل الكل (" + (subs.size() - excl) + ")");
    }

    void setButtonsEnabled(boolean on) {
        // Only load, try-one and activate-all are toggled; row taps are guarded by the
        // busy/scanning check in runSingle instead.
        loadBtn.setEnabled(on); oneBtn.setEnabled(on); allBtn.setEnabled(on);
        loadBtn.setAlpha(on ? 1f : .5f); oneBtn.setAlpha(on ? 1f : .5f); allBtn.setAlpha(on ? 1f : .5f);
    }

    void showPage() {
        if (ex == null) return;
        // Opens the panel screen in browse mode so the user can look at the page, as the failure
        // messages suggest.
        Intent i = new Intent(this, PanelActivity.class);
        i.putExtra("mode", "browse");
        startActivity(i);
    }

    class Bridge {
        /**
         * Page calls to record are accepted and ignored.
         */
        @JavascriptInterface public void record(String json) {}
        /**
         * Called from page scripts off the UI thread, so the work is posted to the UI thread.
         * Mismatched ids are dropped there, and the callback is cleared before it runs so it fires
         * only once.
         */
        @JavascriptInterface public void result(final String id, final int status, final String text) {
            runOnUiThread(new Runnable() { public void run() {
                if (!id.equals(pendingId)) return;
                pendingStatus = status; pendingText = text;
                Runnable cb = pendingCb; pendingCb = null;
                if (cb != null) cb.run();
            }});
        }
    }

    /**
     * Decodes a JSON string literal by wrapping it in an array and reading element 0; for example
     * "\"{\\\"rows\\\":3}\"" becomes {"rows":3}. Unquoted input, or input that fails to decode, is
     * returned unchanged.
     */
    String unquote(String s) {
        if (s == null) return "";
        if (s.startsWith("\"") && s.endsWith("\"") && s.length() > 1) {
            try { JSONArray a = new JSONArray("[" + s + "]"); return a.optString(0); }
            catch (Exception e) { return s; }
        }
        return s;
    }

    /**
     * Reads a whole asset as UTF-8 text. If the asset cannot be opened or read, it returns "", so
     * evaluating it defines no helper functions.
     */
    String asset(String name) {
        try {
            InputStream is = getAssets().open(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192]; int n;
            while ((n = is.read(buf)) > 0) out.write(buf, 0, n);
            is.close();
            return out.toString("UTF-8");
        } catch (Exception e) { return ""; }
    }

    void toast(String m) { Toast.makeText(this, m, Toast.LENGTH_LONG).show(); }

    /**
     * Flushes the WebView cookies on pause so the session obtained in the hidden page is written
     * to storage.
     */
    @Override protected void onPause() { super.onPause(); CookieManager.getInstance().flush(); }

    /** Drops the posted steps and a waiting callback, and releases the hidden page, on leaving. */
    @Override protected void onDestroy() {
        h.removeCallbacksAndMessages(null); pendingCb = null; web.destroy();
        super.onDestroy();
    }
}
