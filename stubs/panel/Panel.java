/*
 * STAND-IN: a small working replacement for the ISP's web admin panel, which can't be had here.
 * It keeps subscribers, invoices, sessions and CSRF tokens in memory and serves what the app's code
 * and scripts expect: a login form (/admin), the subscribers page rendered from a JSON list request
 * (/admin/api/subscribers), one page per subscriber with an invoices tab and a due-date editor whose
 * save is a form-encoded fetch POST, or, with --livewire, a Livewire-style component that saves
 * through /livewire/update. A due date that is not in the past makes a subscriber active again.
 *
 *   java stubs/panel/Panel.java PORT [--livewire] [--rate N]
 *
 * Login: admin / admin123. --rate N answers 429 past N requests in any 60 seconds.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Panel {
    static final String USER = "admin", PASS = "admin123";
    static boolean livewire = false;
    static int rate = 0;
    static final ArrayDeque<Long> hits = new ArrayDeque<Long>();
    static final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();
    static final Map<Integer, Sub> subs = new LinkedHashMap<Integer, Sub>();
    static final SecureRandom rnd = new SecureRandom();
    static final byte[] secret = new byte[32];
    static final Pattern DATE = Pattern.compile("\\d{4}-\\d{2}-\\d{2}");

    static class Session { String csrf = token(); boolean in = false; }

    static class Invoice { String id; int amount; LocalDate due; boolean paid; }

    static class Sub {
        int id; String name, user, pkg, reason; LocalDate due;
        List<Invoice> invoices = new ArrayList<Invoice>();
        boolean active() { return !due.isBefore(LocalDate.now()); }
        String status() { return active() ? "فعال" : reason; }
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        for (int i = 1; i < args.length; i++) {
            if ("--livewire".equals(args[i])) livewire = true;
            if ("--rate".equals(args[i])) rate = Integer.parseInt(args[++i]);
        }
        rnd.nextBytes(secret);
        seed();
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) {
                try { route(ex); } catch (Exception e) {
                    try { send(ex, 500, "text/plain", "error: " + e); } catch (Exception ignore) {}
                } finally { ex.close(); }
            }
        });
        server.start();
        System.out.println("panel on http://localhost:" + port + "/admin" + (livewire ? " (livewire)" : "")
                + (rate > 0 ? " rate " + rate + "/min" : "") + " — login " + USER + " / " + PASS);
    }

    static void seed() {
        String[][] rows = {
            {"أحمد سمير", "ahmed.samir", "باقة 20 ميجا", "-3", "معلق مؤقت"},
            {"محمد عادل", "mohamed.adel", "باقة 40 ميجا", "20", "معلق مؤقت"},
            {"محمود فتحي", "mahmoud.fathy", "باقة 20 ميجا", "-10", "منتهي الوقت"},
            {"سارة علي", "sara.ali", "باقة 100 جيجا", "-1", "مخلصة الكوتة"},
            {"كريم حسن", "karim.hassan", "باقة 40 ميجا", "5", "معلق مؤقت"},
            {"منى إبراهيم", "mona.ibrahim", "باقة 20 ميجا", "-40", "معلق مؤقت"},
            {"ياسر نبيل", "yasser.nabil", "باقة 100 جيجا", "-7", "منتهي الوقت"},
            {"هاني رمضان", "hany.ramadan", "باقة 40 ميجا", "12", "منتهي الوقت"},
            {"إيمان سعيد", "eman.saeed", "باقة 20 ميجا", "-2", "معلق مؤقت"},
            {"عمرو خالد", "amr.khaled", "باقة 100 جيجا", "-15", "مخلصة الكوتة"},
        };
        for (int i = 0; i < rows.length; i++) {
            Sub s = new Sub();
            s.id = 1001 + i; s.name = rows[i][0]; s.user = rows[i][1]; s.pkg = rows[i][2];
            s.due = LocalDate.now().plusDays(Integer.parseInt(rows[i][3])); s.reason = rows[i][4];
            // Monthly invoices back from the due date: the newest is unpaid unless the subscriber
            // is active, and every third subscriber also left the one before unpaid.
            for (int k = 0; k < 1 + s.id % 3; k++) {
                Invoice v = new Invoice();
                v.id = "INV-" + s.id + "-" + (k + 1); v.amount = 150 + 50 * (s.id % 3);
                v.due = s.due.minusDays(30L * k);
                v.paid = s.active() || (k > 0 && !(k == 1 && s.id % 3 == 0));
                s.invoices.add(v);
            }
            subs.put(s.id, s);
        }
    }

    static void route(HttpExchange ex) throws Exception {
        if (rate > 0) {
            long now = System.currentTimeMillis();
            synchronized (hits) {
                while (!hits.isEmpty() && hits.peekFirst() < now - 60000) hits.pollFirst();
                if (hits.size() >= rate) { send(ex, 429, "text/plain", "Too Many Requests"); return; }
                hits.addLast(now);
            }
        }
        String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
        Session s = session(ex);
        Map<String, String> form = "POST".equals(method) ? form(body(ex)) : new HashMap<String, String>();
        Matcher one = Pattern.compile("/admin/subscribers/(\\d+)").matcher(path);
        if (path.equals("/") || path.equals("/admin/")) { redirect(ex, "/admin"); }
        else if (path.equals("/admin") && "GET".equals(method)) {
            if (s.in) redirect(ex, "/admin/subscribers"); else send(ex, 200, "text/html", loginPage(s, ""));
        } else if (path.equals("/admin/login") && "POST".equals(method)) {
            if (!s.csrf.equals(form.get("_token"))) { send(ex, 419, "text/html", "<h1>419 Page Expired</h1>"); return; }
            if (USER.equals(form.get("username")) && PASS.equals(form.get("password"))) {
                s.in = true; redirect(ex, "/admin/subscribers");
            } else send(ex, 200, "text/html", loginPage(s, "<p class=\"error\">بيانات الدخول غلط</p>"));
        } else if (!s.in) {
            if ("GET".equals(method) && path.startsWith("/admin") && !path.startsWith("/admin/api")) redirect(ex, "/admin");
            else send(ex, 401, "application/json", "{\"message\":\"Unauthenticated.\"}");
        } else if (path.equals("/admin/subscribers")) { send(ex, 200, "text/html", listPage(s)); }
        else if (path.equals("/admin/api/subscribers")) { send(ex, 200, "application/json", listJson()); }
        else if (one.matches() && "GET".equals(method)) {
            Sub sub = subs.get(Integer.parseInt(one.group(1)));
            if (sub == null) send(ex, 404, "text/html", "<h1>404</h1>"); else send(ex, 200, "text/html", subPage(s, sub));
        } else if (path.equals("/admin/subscribers/update-due") && "POST".equals(method) && !livewire) {
            String tok = form.containsKey("_token") ? form.get("_token") : ex.getRequestHeaders().getFirst("X-CSRF-TOKEN");
            if (!s.csrf.equals(tok)) { send(ex, 419, "application/json", "{\"message\":\"CSRF token mismatch.\"}"); return; }
            Sub sub = subs.get(parseInt(form.get("subscriber_id")));
            if (sub == null) { send(ex, 404, "application/json", "{\"error\":\"no such subscriber\"}"); return; }
            if (!setDue(sub, form.get("due_date"))) { send(ex, 422, "application/json", "{\"error\":\"bad due_date\"}"); return; }
            send(ex, 200, "application/json", "{\"success\":true,\"id\":" + sub.id + ",\"due_date\":\"" + sub.due
                    + "\",\"status\":\"" + sub.status() + "\"}");
        } else if (path.equals("/livewire/update") && "POST".equals(method) && livewire) {
            if (!s.csrf.equals(form.get("_token"))) { send(ex, 419, "application/json", "{\"message\":\"CSRF token mismatch.\"}"); return; }
            String snap = form.get("components[0][snapshot]");
            Matcher id = Pattern.compile("\"subscriber_id\":(\\d+)").matcher(snap == null ? "" : snap);
            Matcher sum = Pattern.compile("\"checksum\":\"(\\w+)\"").matcher(snap == null ? "" : snap);
            Matcher due = Pattern.compile("\"due_date\":\"([^\"]*)\"").matcher(snap == null ? "" : snap);
            if (!id.find() || !sum.find() || !due.find()
                    || !sum.group(1).equals(checksum(id.group(1), due.group(1)))) {
                send(ex, 400, "application/json", "{\"message\":\"Corrupt component payload.\"}"); return;
            }
            Sub sub = subs.get(Integer.parseInt(id.group(1)));
            Matcher upd = Pattern.compile("\"due_date\"\\s*:\\s*\"([^\"]*)\"").matcher(String.valueOf(form.get("components[0][updates]")));
            if (upd.find()) setDue(sub, upd.group(1));
            send(ex, 200, "application/json", "{\"components\":[{\"snapshot\":" + quote(snapshot(sub))
                    + ",\"effects\":{\"html\":" + quote("<span id=\"status\">" + sub.status() + "</span>") + "}}]}");
        } else send(ex, 404, "text/html", "<h1>404</h1>");
    }

    static boolean setDue(Sub sub, String v) {
        if (v == null || !DATE.matcher(v).matches()) return false;
        try { sub.due = LocalDate.parse(v); return true; } catch (Exception e) { return false; }
    }

    static String loginPage(Session s, String err) {
        return head(s, "دخول لوحة التحكم") + "<h1>دخول لوحة التحكم</h1>" + err
            + "<form method=\"post\" action=\"/admin/login\"><input type=\"hidden\" name=\"_token\" value=\"" + s.csrf + "\">"
            + "<p><label>اسم المستخدم <input type=\"text\" name=\"username\"></label></p>"
            + "<p><label>كلمة السر <input type=\"password\" name=\"password\"></label></p>"
            + "<button type=\"submit\">دخول</button></form></body></html>";
    }

    static String listPage(Session s) {
        return head(s, "المشتركين") + "<h1>المشتركين</h1>"
            + "<table id=\"subs\"><thead><tr><th>رقم</th><th>الاسم</th><th>الباقة</th><th>تاريخ الاستحقاق</th><th>الحالة</th></tr></thead><tbody></tbody></table>"
            + "<script>function esc(t){var d=document.createElement('div');d.textContent=t;return d.innerHTML;}"
            + "fetch('/admin/api/subscribers',{headers:{'Accept':'application/json','X-Requested-With':'XMLHttpRequest'}})"
            + ".then(function(r){return r.json();}).then(function(j){var tb=document.querySelector('#subs tbody');"
            + "j.data.forEach(function(s){var tr=document.createElement('tr');tr.setAttribute('data-id',s.id);"
            + "tr.innerHTML='<td><a href=\"/admin/subscribers/'+s.id+'\">'+s.id+'</a></td><td class=\"name\">'+esc(s.name)"
            + "+'</td><td>'+esc(s.package)+'</td><td>'+s.due_date+'</td><td><span class=\"status\">'+esc(s.status)+'</span></td>';"
            + "tb.appendChild(tr);});});</script></body></html>";
    }

    static String listJson() {
        StringBuilder b = new StringBuilder("{\"data\":[");
        for (Sub s : subs.values()) {
            if (b.length() > 9) b.append(',');
            b.append("{\"id\":").append(s.id).append(",\"name\":").append(quote(s.name))
             .append(",\"username\":").append(quote(s.user)).append(",\"package\":").append(quote(s.pkg))
             .append(",\"due_date\":\"").append(s.due).append("\",\"status\":").append(quote(s.status()))
             .append(",\"active\":").append(s.active()).append('}');
        }
        return b.append("],\"total\":").append(subs.size()).append('}').toString();
    }

    static String subPage(Session s, Sub sub) {
        StringBuilder inv = new StringBuilder();
        for (Invoice v : sub.invoices) {
            inv.append("<tr><td>").append(v.id).append("</td><td>").append(v.amount).append(" ج.م</td><td>").append(v.due)
               .append("</td><td>").append(v.paid ? "مدفوع" : "غير مدفوع").append("</td></tr>");
        }
        String editor = livewire
            ? "<div wire:id=\"lw" + sub.id + "\" wire:snapshot=\"" + attr(snapshot(sub)) + "\">"
              + "<label>تاريخ استحقاق الفاتورة <input type=\"date\" wire:model=\"due_date\" value=\"" + sub.due + "\"></label>"
              + " <button type=\"button\" wire:click=\"save\">حفظ</button><p id=\"msg\"></p></div>"
              + "<script>document.querySelector('[wire\\\\:click=save]').onclick=function(){"
              + "var el=document.querySelector('[wire\\\\:snapshot]'),p=new URLSearchParams();"
              + "p.append('_token',document.querySelector('meta[name=csrf-token]').content);"
              + "p.append('components[0][snapshot]',el.getAttribute('wire:snapshot'));"
              + "p.append('components[0][updates]',JSON.stringify({due_date:el.querySelector('input').value}));"
              + "fetch('/livewire/update',{method:'POST',headers:{'Content-Type':'application/x-www-form-urlencoded; charset=UTF-8','X-Livewire':'true'},body:p})"
              + ".then(function(r){return r.json();}).then(function(j){var c=j.components[0];el.setAttribute('wire:snapshot',c.snapshot);"
              + "document.getElementById('status').outerHTML=c.effects.html;document.getElementById('msg').textContent='اتحفظ';})"
              + ".catch(function(){document.getElementById('msg').textContent='فشل الحفظ';});};</script>"
            : "<label>تاريخ استحقاق الفاتورة <input type=\"date\" id=\"due_date\" value=\"" + sub.due + "\"></label>"
              + " <button type=\"button\" id=\"save\">حفظ</button><p id=\"msg\"></p>"
              + "<script>document.getElementById('save').onclick=function(){"
              + "var t=document.querySelector('meta[name=csrf-token]').content;"
              + "fetch('/admin/subscribers/update-due',{method:'POST',headers:{'Content-Type':'application/x-www-form-urlencoded; charset=UTF-8',"
              + "'X-CSRF-TOKEN':t,'X-Requested-With':'XMLHttpRequest','Accept':'application/json'},"
              + "body:'_token='+encodeURIComponent(t)+'&subscriber_id=" + sub.id + "&due_date='+encodeURIComponent(document.getElementById('due_date').value)})"
              + ".then(function(r){return r.json();}).then(function(j){document.getElementById('msg').textContent=j.success?'اتحفظ':'فشل الحفظ';"
              + "if(j.status)document.getElementById('status').textContent=j.status;});};</script>";
        return head(s, sub.name) + "<h1>" + sub.name + "</h1><p>رقم المشترك: " + sub.id + " · " + sub.pkg
            + " · الحالة: <span id=\"status\">" + sub.status() + "</span></p>"
            + "<nav><button type=\"button\" onclick=\"tab('info')\">البيانات</button> "
            + "<button type=\"button\" onclick=\"tab('invoices')\">الفواتير</button></nav>"
            + "<section id=\"tab-info\">" + editor + "</section>"
            + "<section id=\"tab-invoices\" hidden><table class=\"invoices\"><thead><tr><th>رقم الفاتورة</th><th>المبلغ</th>"
            + "<th>تاريخ الاستحقاق</th><th>الحالة</th></tr></thead><tbody>" + inv + "</tbody></table></section>"
            + "<script>function tab(n){document.getElementById('tab-info').hidden=n!='info';"
            + "document.getElementById('tab-invoices').hidden=n!='invoices';}</script></body></html>";
    }

    static String head(Session s, String title) {
        return "<!doctype html><html lang=\"ar\" dir=\"rtl\"><head><meta charset=\"utf-8\">"
            + "<meta name=\"csrf-token\" content=\"" + s.csrf + "\"><title>" + title + "</title></head><body>";
    }

    static String snapshot(Sub sub) {
        return "{\"data\":{\"subscriber_id\":" + sub.id + ",\"due_date\":\"" + sub.due + "\"},\"memo\":{\"id\":\"lw"
            + sub.id + "\",\"name\":\"subscriber-due\"},\"checksum\":\"" + checksum(String.valueOf(sub.id), sub.due.toString()) + "\"}";
    }

    static String checksum(String id, String due) {
        try {
            Mac m = Mac.getInstance("HmacSHA256");
            m.init(new SecretKeySpec(secret, "HmacSHA256"));
            StringBuilder b = new StringBuilder();
            for (byte x : m.doFinal((id + "|" + due).getBytes(StandardCharsets.UTF_8))) b.append(String.format("%02x", x));
            return b.toString();
        } catch (Exception e) { throw new RuntimeException(e); }
    }

    static Session session(HttpExchange ex) {
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        Matcher m = Pattern.compile("panel_session=(\\w+)").matcher(cookie == null ? "" : cookie);
        if (m.find() && sessions.containsKey(m.group(1))) return sessions.get(m.group(1));
        String id = token();
        Session s = new Session();
        sessions.put(id, s);
        ex.getResponseHeaders().add("Set-Cookie", "panel_session=" + id + "; Path=/; HttpOnly");
        return s;
    }

    /** Letters only, so a token never holds a subscriber number. */
    static String token() {
        String abc = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 40; i++) b.append(abc.charAt(rnd.nextInt(abc.length())));
        return b.toString();
    }

    static String body(HttpExchange ex) throws Exception {
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
        return bos.toString("UTF-8");
    }

    static Map<String, String> form(String body) throws Exception {
        Map<String, String> m = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
        }
        return m;
    }

    static int parseInt(String s) { try { return Integer.parseInt(s); } catch (Exception e) { return -1; } }

    static String quote(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    static String attr(String s) { return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;"); }

    static void redirect(HttpExchange ex, String to) throws Exception {
        ex.getResponseHeaders().add("Location", to);
        ex.sendResponseHeaders(302, -1);
    }

    static void send(HttpExchange ex, int code, String type, String text) throws Exception {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, b.length);
        OutputStream out = ex.getResponseBody();
        out.write(b);
        out.close();
    }
}
