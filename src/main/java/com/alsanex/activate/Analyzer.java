/*
 * Scores the requests and pages recorded in learning mode to find the request or page that lists
 * subscribers, the request that saves a due date and, if present, the request that loads one
 * subscriber's invoices. It copies their method, URL, headers and body into an Example. analyze
 * runs numbered stages in a fixed order. The list stage also collects candidate subscriber ids
 * from JSON and HTML into one set, and the id stage looks for those ids inside the chosen save
 * request. Later stages need bestSave and ex.idToken from earlier ones. Failures become user hints
 * in notes, findings go to good, and ok comes from Example.complete().
 */
package com.alsanex.activate;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * يحلّل كل اللي اتسجل في وضع التعلم ويستخرج المثال (Example).
 * يفهم أي JSON format: مصفوفة، أو
 * {data:[...]}، أو {subscribers:[...]}، أو {result:{rows:[...]}} ... إلخ.
 */
public class Analyzer {

    /**
     * Outcome of one analyze call: ok is set only at the very end, and notes and good are filled
     * stage by stage in order.
     */
    public static class Result {
        public Example example = new Example();
        public boolean ok = false;
        public List<String> notes = new ArrayList<String>();
        public List<String> good = new ArrayList<String>();
    }

    // أنماط رقم المشترك في URL و HTML
    static final Pattern P_SUB_PATH = Pattern.compile(
            "/(?:subscribers?|users?|customers?|clients?)/(\\d{1,12})");
    static final Pattern P_DATA_ID = Pattern.compile(
            "data-(?:id|subscriber-id|subscriber|user-id)=\"(\\d{1,12})\"");
    static final Pattern P_ONCLICK = Pattern.compile(
            "onclick=\"[^\"]{0,60}?(\\d{2,12})");
    static final Pattern P_KEY = Pattern.compile(
            "[\"']?([A-Za-z_]{2,24})[\"']?\\s*[:=]\\s*[\"']?([^\"'&,}]{1,40})");

    // ===== مساعدات على الـ JSON =====
    static boolean idKey(String k) {
        k = k.toLowerCase();
        // Only real id keys count, so keys that merely end in "id", such as "paid", do not, nor
        // status fields such as "user_status" ("subscri" alone is not taken as a status here).
        return k.equals("id") || k.endsWith("_id")
                || k.equals("uid") || k.equals("sid")
                || ((k.contains("subscriber") || k.contains("customer") || k.contains("user"))
                        && !statusKey(k.replace("subscri", "")));
    }

    static boolean nameKey(String k) {
        k = k.toLowerCase();
        return k.contains("name") || k.equals("title") || k.equals("fullname");
    }

    static boolean statusKey(String k) {
        k = k.toLowerCase();
        return k.contains("status") || k.contains("state") || k.contains("active")
                || k.contains("suspend") || k.contains("expire") || k.contains("block")
                || k.contains("enable") || k.contains("subscri");
    }

    /** يقيّم كائن JSON حسب مفاتيحه (رقم/اسم/حالة) عشان نلاقي صفوف المشتركين */
    static int jsonScore(JSONObject o) {
        Iterator<String> ks = o.keys();
        int s = 0;
        while (ks.hasNext()) {
            String k = ks.next();
            if (idKey(k)) s += 2;
            if (nameKey(k)) s += 1;
            if (statusKey(k)) s += 1;
        }
        return s;
    }

    /** يمشي على الـ JSON ويجمع عدد الكائنات ونقاطها والأرقام اللي فيها */
    static void walk(Object node, int[] bestLen, int[] bestScore, Set<String> ids) {
        if (node instanceof JSONArray) {
            JSONArray arr = (JSONArray) node;
            boolean hasObj = false;
            for (int i = 0; i < arr.length(); i++) {
                Object c = arr.opt(i);
                if (c instanceof JSONObject) {
                    hasObj = true;
                    bestLen[0]++;
                    JSONObject o = (JSONObject) c;
                    bestScore[0] += jsonScore(o);
                    collectIds(o, ids);
                } else if (c instanceof JSONArray) {
                    walk(c, bestLen, bestScore, ids);
                }
            }
            // The bonus counts every element, not only objects, and is capped at 20, so long
            // tables cannot outweigh their rows' key scores by more than 20.
            if (hasObj) bestScore[0] += Math.min(arr.length(), 20); // يفضّل مصفوفة فيها صفوف
        } else if (node instanceof JSONObject) {
            JSONObject o = (JSONObject) node;
            Iterator<String> ks = o.keys();
            while (ks.hasNext()) {
                Object v = o.opt(ks.next());
                if (v instanceof JSONArray || v instanceof JSONObject) walk(v, bestLen, bestScore, ids);
            }
        }
    }

    /**
     * Only values under id-like keys are taken, 1 to 24 characters of letters, digits, underscore
     * or hyphen; the set drops duplicates.
     */
    static void collectIds(JSONObject o, Set<String> ids) {
        Iterator<String> ks = o.keys();
        while (ks.hasNext()) {
            String k = ks.next();
            if (!idKey(k)) continue;
            String v = o.optString(k, "");
            if (v.length() > 0 && v.length() <= 24
                    && v.matches("[0-9A-Za-z_-]+")) {
                ids.add(v);
            }
        }
    }

    // ===== التحليل الرئيسي =====
    public static Result analyze(List<Capture> all, String siteBase) {
        Result r = new Result();
        Example ex = r.example;
        ex.base = siteBase;
        ex.savedAt = System.currentTimeMillis();

        // Insertion order matters in stage 3: between equally long ids found in the save request,
        // the first one collected wins.
        Set<String> subIds = new LinkedHashSet<String>();

        // ---- 1) قائمة المشتركين: JSON أو HTML ----
        Capture bestList = null;
        int bestScore = 0;
        Capture bestDom = null;
        int bestDomHits = 0;

        for (Capture c : all) {
            // Bodies shorter than 30 characters are skipped only for the list search; later stages
            // still see these captures.
            if (c.respBody == null || c.respBody.length() < 30) continue;

            // "dom" captures compete only against each other by hit count and never become
            // bestList.
            if ("dom".equals(c.kind)) {
                int hits = domScore(c.respBody);
                if (hits > bestDomHits) { bestDomHits = hits; bestDom = c; }
                if (hits > 0) collectHtmlIds(c.respBody, subIds);
                continue;
            }

            int score = 0;
            String body = c.respBody.trim();
            if (body.startsWith("{") || body.startsWith("[")) {
                try {
                    // If parsing throws, the score falls back to 0, but ids that walk already
                    // added before the failure stay in subIds.
                    Object root = body.startsWith("[") ? new JSONArray(body) : new JSONObject(body);
                    int[] len = {0};
                    int[] sc = {0};
                    walk(root, len, sc, subIds);
                    score = sc[0];
                } catch (Exception e) { score = 0; }
            } else {
                // Non-JSON responses are scored as HTML, doubled: "subscriber" plus three
                // /subscribers/N links gives (2+3)*2 = 10.
                score = domScore(body) * 2;
                if (score > 0) collectHtmlIds(body, subIds);
            }
            // The strict comparison keeps the earliest capture on ties.
            if (score > bestScore) { bestScore = score; bestList = c; }
        }

        // Minimum score 4: one array with a single {id,name} row scores 3 plus a bonus of 1, which
        // is just enough.
        if (bestList != null && bestScore >= 4) {
            ex.listMethod = bestList.method;
            ex.listUrl = bestList.url;
            ex.listHeaders = bestList.reqHeaders;
            ex.listBody = bestList.reqBody;
            ex.listPageUrl = bestList.pageUrl;
            String t = bestList.respBody.trim();
            ex.listKind = (t.startsWith("{") || t.startsWith("[")) ? "json" : "html";
            r.good.add("قائمة المشتركين: " + bestList.method + " " + bestList.shortUrl());
        } else if (bestDom != null && bestDomHits > 0) {
            // مش JSON واضح — هنقرأ من HTML الصفحة
            ex.listMethod = "GET";
            ex.listUrl = bestDom.url;
            ex.listHeaders = "{}";
            ex.listPageUrl = bestDom.pageUrl;
            ex.listKind = "html";
            r.good.add("قائمة المشتركين من الصفحة: " + shortPath(bestDom.pageUrl));
        } else {
            r.notes.add("مفيش صفحة/طلب فيه قائمة المشتركين. افتح «المشتركون» في وضع التعلم واستنى القائمة تظهر.");
        }

        // لو مفيش صفحة اتعرفت نستخدم مسار افتراضي
        if (ex.listPageUrl == null || ex.listPageUrl.length() == 0) {
            ex.listPageUrl = siteBase + "/admin/subscribers";
        }

        // ---- 2) طلب حفظ تاريخ الاستحقاق ----
        Capture bestSave = null;
        int bestSaveScore = 0;
        for (Capture c : all) {
            // The list request and page snapshots are never considered as the save request.
            if (c == bestList) continue;
            if ("dom".equals(c.kind)) continue;
            String blob = (c.url + "\n" + c.reqBody);

            // استبعد: صفحات إعداد/أنواع باقات أو أسعار (مش بتفعّل مشترك)
            // Only the path is matched, so a host such as server.example.net does not count.
            String u = c.url.toLowerCase().replaceFirst("^[a-z][a-z0-9+.-]*://[^/]*", "");
            if (u.contains("setting") || u.contains("package") || u.contains("price")
                    || u.contains("tariff") || u.contains("plan") || u.contains("server")
                    || u.contains("router") || u.contains("config")) continue;
            // استبعد: حذف المستخدمين
            if (u.contains("user/delete")) continue;

            // لازم فيه تاريخ — ده الدليل على انه بيعدّل تاريخ استحقاق
            String date = DateFmt.findDateToken(blob);
            // Any date token in the URL or request body is required; captures without one cannot
            // be chosen at all.
            if (date == null) continue;

            int score = 0;
            boolean writes = !("GET".equals(c.method) || "HEAD".equals(c.method));
            if (writes) score += 3;
            if (c.status >= 200 && c.status < 300) score += 2;
            // نقاط إضافية لو فيه تاريخ في الطلب
            // blob is the URL and request body, so every capture that passed the date check
            // gets these 3 points. A GET with status 200 therefore already reaches 2+3 = 5, and a
            // POST with a 2xx status reaches 3+2+3 = 8.
            if (DateFmt.findDateToken(blob) != null) score += 3;
            // إشارات إن دي عملية تفعيل/حفظ مشترك
            String ub = blob.toLowerCase();
            if (ub.contains("invoice") || ub.contains("due") || ub.contains("expire")
                    || ub.contains("date") || ub.contains("save") || ub.contains("update")
                    || ub.contains("activate") || ub.contains("subscriber") || ub.contains("فاتور"))
                score += 2;
            if (c.reqBody != null && c.reqBody.length() > 0) score += 1;

            if (score > bestSaveScore) { bestSaveScore = score; bestSave = c; }
        }

        // Threshold 5 is met by any successful capture carrying a date, even a GET.
        if (bestSave != null && bestSaveScore >= 5) {
            ex.writeMethod = bestSave.method;
            ex.writeUrl = bestSave.url;
            ex.writeHeaders = bestSave.reqHeaders;
            ex.writeBody = bestSave.reqBody;
            r.good.add("طلب الحفظ: " + bestSave.method + " " + bestSave.shortUrl());
        } else {
            // A capture below the threshold is dropped, so the later stages do not use it.
            bestSave = null;
            r.notes.add("مفيش طلب حفظ اتسجل. اعمل التفعيل بيدك كامل: المشترك ← الفواتير ← تعديل تاريخ الاستحقاق ← حفظ.");
        }

        // ---- 3) رقم المشترك ----
        String idTok = "";
        if (bestSave != null) {
            String blob = bestSave.url + "\n" + bestSave.reqBody;
            // الأطول بين الأرقام اللي في أي قائمة
            for (String s : subIds) {
                // Picks the longest collected id that appears as a substring of the save URL or
                // body; the longest is preferred so that a short id contained inside a longer one
                // is not chosen.
                if (s.length() > idTok.length() && blob.contains(s)) idTok = s;
            }
            if (idTok.isEmpty()) {
                // من مسار الرابط نفسه لو فيه /subscribers/12345
                Matcher m = P_SUB_PATH.matcher(bestSave.url);
                if (m.find()) idTok = m.group(1);
            }
            if (idTok.isEmpty()) {
                // من خانة subscriber_id=123 أو "user_id":123 في جسم الطلب
                Matcher m = Pattern.compile(
                        "(?:subscriber|user|customer|client)[_A-Za-z]*[\"']?\\s*[:=]\\s*[\"']?(\\d{1,12})")
                        .matcher(blob);
                if (m.find()) idTok = m.group(1);
            }
            ex.idToken = idTok;
            if (idTok.isEmpty()) {
                r.notes.add("مش لاقي رقم المشترك في طلب الحفظ. جرّب تعلّم تاني واختار مشترك ظاهر في القائمة.");
            } else {
                r.good.add("رقم المشترك: " + idTok);
            }
        }

        // ---- 4) Livewire؟ ----
        if (bestSave != null) {
            String u = bestSave.url.toLowerCase();
            String saveBody = bestSave.reqBody == null ? "" : bestSave.reqBody;
            String saveText = (u + " " + saveBody).toLowerCase();
            // The request is treated as Livewire when the URL hits /livewire or the body contains
            // a snapshot field.
            if (saveText.contains("/livewire")
                    || saveText.contains("components[0][snapshot]")) {
                ex.livewire = true;
                // Only the brackets in field names are decoded before the body is split on '&';
                // each value is URL-decoded after, so the template and token are stored as plain
                // text even when they hold an encoded '&'.
                String dec = saveBody.replaceAll("(?i)%5b", "[").replaceAll("(?i)%5d", "]");
                ex.updatesTemplate = urlDecode(param(dec, "components[0][updates]"));
                ex.csrfToken = urlDecode(param(dec, "_token"));

                // رقم المشترك من آخر طلب GET لصفحة مشترك خلال ربع ساعة قبل الحفظ
                String idFromPanel = "";
                for (Capture c : all) {
                    if (!"GET".equals(c.method)) continue;
                    Matcher m = P_SUB_PATH.matcher(c.url);
                    // Window is 15*60*1000 = 900000 ms up to and including the save time. Because
                    // the loop runs to the end, the last match in list order wins, and it
                    // overrides any id found in stage 3.
                    if (m.find() && c.t <= bestSave.t && c.t > bestSave.t - 15 * 60 * 1000) {
                        idFromPanel = m.group(1);
                    }
                }
                if (idFromPanel.length() > 0) ex.idToken = idFromPanel;

                if (ex.updatesTemplate != null && ex.updatesTemplate.length() > 0) {
                    r.good.add("لوحة Livewire: هيتفتح صفحة كل مشترك ويتقرا الـ snapshot منها");
                } else {
                    r.notes.add("الطلب Livewire لكن مش لاقي الـ updates في المثال — أعد التعلم.");
                }
            }
        }

        // ---- 5) مثال طلب الفواتير (للمعلومة) ----
        if (bestSave != null && ex.idToken.length() > 0) {
            Capture bestInv = null;
            int bestInvScore = 0;
            for (Capture c : all) {
                if (c == bestList || c == bestSave) continue;
                if ("dom".equals(c.kind)) continue;
                String blob = (c.url + " " + c.reqBody).toLowerCase();
                int score = 0;
                // A request whose URL has "invoice" and the id scores 4+3 = 7, which passes the
                // threshold of 5 even without a matching response.
                if (blob.contains("invoice") || blob.contains("فاتور")) score += 4;
                if (blob.contains(ex.idToken.toLowerCase())) score += 3;
                if (c.respBody != null && (c.respBody.contains("\"amount\"") || c.respBody.contains("\"due\"")
                        || c.respBody.contains("invoice"))) score += 2;
                if (c.status >= 200 && c.status < 300) score += 1;
                if (score > bestInvScore) { bestInvScore = score; bestInv = c; }
            }
            if (bestInv != null && bestInvScore >= 5) {
                ex.invoiceMethod = bestInv.method;
                ex.invoiceUrl = bestInv.url;
                ex.invoiceHeaders = bestInv.reqHeaders;
                ex.invoiceBody = bestInv.reqBody;
                r.good.add("طلب فواتير المشترك: " + bestInv.method + " " + bestInv.shortUrl());
            } else {
                r.notes.add("ملاحظة: افتح تاب «الفواتير» لمشترك واحد في وضع التعلم عشان نعرف عدد الفواتير والمتأخرة لكل واحد.");
            }
        }

        // ---- 6) صيغة التاريخ ----
        if (bestSave != null) {
            String dateIn;
            // For Livewire saves the date is searched only in the updates template, because the
            // rest of the body carries snapshot data.
            if (ex.livewire && ex.updatesTemplate.length() > 0) {
                dateIn = bestDateToken(ex.updatesTemplate);
            } else {
                dateIn = bestDateToken(bestSave.url + "\n" + bestSave.reqBody);
            }
            ex.dateToken = dateIn == null ? "" : dateIn;
            ex.datePattern = dateIn != null ? DateFmt.patternFor(dateIn) : "";
            if (dateIn == null) {
                r.notes.add("مش لاقي التاريخ في طلب الحفظ. اتأكد إنك عدّلت «تاريخ استحقاق الفاتورة» وضغطت حفظ.");
            } else {
                r.good.add("صيغة التاريخ: " + dateIn + " (" + ex.datePattern + ")");
            }
        }

        r.ok = ex.complete();
        return r;
    }

    // ===== مساعدات Livewire / التاريخ =====
    static String urlDecode(String s) {
        if (s == null) s = "";
        // URLDecoder turns '+' into a space and throws on malformed '%' escapes, in which case the
        // raw text is returned.
        try { return URLDecoder.decode(s, "UTF-8"); }
        catch (Exception e) { return s; }
    }

    /** قيمة أول parameter بالاسم ده من جسم application/x-www-form-urlencoded */
    static String param(String bodyDecoded, String name) {
        if (bodyDecoded == null) return "";
        try {
            String pre = name + "=";
            int i = bodyDecoded.indexOf(pre);
            if (i < 0) return "";
            int s = i + pre.length();
            int e = bodyDecoded.indexOf('&', s);
            return e < 0 ? bodyDecoded.substring(s) : bodyDecoded.substring(s, e);
        } catch (Exception e) { return ""; }
    }

    /** أول توكن تاريخ في النص بأعلى نقاط (حسب الكلمات اللي قبله) */
    static String bestDateToken(String blob) {
        // نلقط كل التواريخ بالفورمات اللي هنقبله
        Matcher m = Pattern.compile(
                "(\\d{4}-\\d{2}-\\d{2}(?:[T ]\\d{2}:\\d{2}(?::\\d{2})?)?|\\d{1,2}/\\d{1,2}/\\d{4}|\\d{1,2}-\\d{1,2}-\\d{4})")
                .matcher(blob);
        String best = null;
        int bestScore = -1;
        while (m.find()) {
            // بنفضّل اللي جنبه كلمة تاريخ/استحقاق
            int score = 0;
            int p = m.start();
            String before = blob.substring(Math.max(0, p - 45), p).toLowerCase();
            if (before.contains("due") || before.contains("expire") || before.contains("end")
                    || before.contains("date")) score += 3;
            if (before.contains("invoice")) score += 2;
            if (score > bestScore) { bestScore = score; best = m.group(1); }
        }
        return best;
    }

    // ===== مساعدات الـ HTML/DOM =====
    /** بيعدّ دلائل إن دي صفحة قائمة مشتركين */
    static int domScore(String html) {
        if (html == null) return 0;
        int s = 0;
        String[] hints = {"معلق مؤقت", "منتهي الوقت", "منتهى الوقت", "subscriber", "المشتركين"};
        for (String h : hints) if (html.contains(h)) s += 2;
        Matcher m = P_SUB_PATH.matcher(html);
        int n = 0;
        while (m.find() && n < 8) { s++; n++; }
        return s;
    }

    /**
     * Each pattern adds at most 300 ids per page, which bounds the set on large listings.
     */
    static void collectHtmlIds(String html, Set<String> ids) {
        Matcher m1 = P_SUB_PATH.matcher(html);
        int n = 0;
        while (m1.find() && n < 300) { ids.add(m1.group(1)); n++; }
        Matcher m2 = P_DATA_ID.matcher(html);
        n = 0;
        while (m2.find() && n < 300) { ids.add(m2.group(1)); n++; }
    }

    /**
     * Shows the path from the first "/admin" on, or the whole URL when it has none.
     */
    static String shortPath(String u) {
        if (u == null) return "";
        int i = u.indexOf("/admin");
        return i >= 0 ? u.substring(i) : u;
    }
}
