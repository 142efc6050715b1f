/*
 * Main screen that edits the saved panel login, reports whether a usable recorded example exists,
 * and starts the other screens. Field values are written to Store before each action, so the panel
 * and bulk screens read the latest entries from Store. refresh runs on every resume to redraw the
 * example and session lines. It may also forward a splash launch straight to the bulk screen and
 * starts one update check per activity instance.
 */
package com.alsanex.activate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/** Main screen: panel login fields and the main actions. */
public class MainActivity extends Activity {

    /**
     * Persistent settings, created in onCreate and read again on every refresh.
     */
    Store store;
    EditText host, port, user, pass;
    TextView session, exampleStatus;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_main);
        store = new Store(this);

        host = findViewById(R.id.host);
        port = findViewById(R.id.port);
        user = findViewById(R.id.user);
        pass = findViewById(R.id.pass);
        session = findViewById(R.id.session);
        exampleStatus = findViewById(R.id.exampleStatus);

        // Fields are filled from Store only on creation; edits stay in the views until saveFields
        // runs.
        host.setText(store.host()); port.setText(store.port());
        user.setText(store.user()); pass.setText(store.pass());

        findViewById(R.id.openBtn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { saveFields(); openPanel("browse"); }
        });
        findViewById(R.id.learnBtn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { saveFields(); openPanel("learn"); }
        });
        findViewById(R.id.bulkBtn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                saveFields();
                // This check needs only two or more characters of stored example text, matching
                // the point where Example.from stops returning null for short input; it does not
                // test complete().
                if (store.example().length() < 2) { toast("اعمل خطوة «تعلّم التفعيل» الأول"); return; }
                startActivity(new Intent(MainActivity.this, BulkActivity.class));
            }
        });
        findViewById(R.id.aboutBtn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new AlertDialog.Builder(MainActivity.this)
                    .setTitle("عن البرنامج")
                    .setMessage("شبكة النجمة - التفعيل\nالإصدار 1.0.7\n\n"
                        + "تفعيل المشتركين المعلقين بضغطة واحدة: تعلّم مرة واحدة من لوحة التحكم، وبعدها قائمة المعلقين "
                        + "بعدد الفواتير والمتأخرة، استثناء لكل مشترك، وعدد أيام.\n\n"
                        + "كل البيانات بتفضل على هذا الموبايل: مفيش حسابات، مفيش تحليلات، ومفيش أي بيانات بتطلع من الجهاز.\n\n"
                        + "صنع بـ❤️ بواسطة rami")
                    .setPositiveButton("تمام", null).show();
            }
        });
        findViewById(R.id.reportBtn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { showExample(); }
        });
        findViewById(R.id.clearBtn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new AlertDialog.Builder(MainActivity.this)
                    .setMessage("تمسح المثال المسجّل؟ هتحتاج تعمل «تعلّم» تاني.")
                    .setNegativeButton("إلغاء", null)
                    .setPositiveButton("امسح", new DialogInterface.OnClickListener() {
                        // Clearing and then refreshing switches the status line back to the
                        // no-example message.
                        public void onClick(DialogInterface d, int w) { store.clearExample(); refresh(); toast("تم المسح"); }
                    }).show();
            }
        });
    }

    /**
     * Refreshing on resume, not only in onCreate, shows an example saved while another screen was
     * open.
     */
    @Override protected void onResume() { super.onResume(); refresh(); }

    void saveFields() {
        // The password is stored untrimmed while the other fields are trimmed, so spaces around it
        // are kept.
        store.save(host.getText().toString().trim(), port.getText().toString().trim(),
                   user.getText().toString().trim(), pass.getText().toString());
    }

    /**
     * The mode extra tells PanelActivity whether to browse or to learn; without a host, nothing
     * opens.
     */
    void openPanel(String mode) {
        if (store.host().trim().isEmpty()) { toast("اكتب عنوان لوحة التحكم الأول"); return; }
        Intent i = new Intent(this, PanelActivity.class);
        i.putExtra("mode", mode);
        startActivity(i);
    }

    /**
     * Per-instance flag, so the update check runs once per activity instance and not on every
     * resume.
     */
    boolean updateChecked = false;

    void refresh() {
        Example ex = Example.from(store.example());
        // An example that parses but is incomplete shows the no-example message as well.
        if (ex != null && ex.complete()) {
            // A savedAt of 0 would display the epoch start date.
            String when = new SimpleDateFormat("d MMM yyyy  HH:mm", new Locale("ar")).format(new Date(ex.savedAt));
            exampleStatus.setText("مثال محفوظ (" + when + ")\nرقم المشترك: " + Text.ltr(ex.idToken)
                + " · صيغة التاريخ: " + Text.ltr(ex.datePattern));
            exampleStatus.setTextColor(Color.parseColor("#35D07F"));
        } else {
            exampleStatus.setText(getString(R.string.no_example));
            exampleStatus.setTextColor(Color.parseColor("#93A2C4"));
        }
        session.setText(store.host().isEmpty() ? "لسه مفيش لوحة متسجلة على الجهاز" : "الجلسة: " + store.base() + "/admin");

        // Opened from the splash screen with a saved example: go straight to the bulk screen, once.
        boolean fromSplash = getIntent().getBooleanExtra("fromSplash", false);
        // Any parsable example is enough here, unlike the status line, which needs complete();
        // removing the extra stops later resumes from reopening the bulk screen.
        if (fromSplash && Example.from(store.example()) != null) {
            getIntent().removeExtra("fromSplash");
            startActivity(new Intent(this, BulkActivity.class));
        }

        if (!updateChecked) {
            updateChecked = true;
            // A null result is dropped silently; only a non-null info leads to a prompt.
            Update.check(this, new Update.Cb() {
                public void onResult(JSONObject info) {
                    if (info != null) Update.prompt(MainActivity.this, info);
                }
            });
        }
    }

    void showExample() {
        Example ex = Example.from(store.example());
        if (ex == null) { toast("مفيش مثال متسجل"); return; }
        // A write body over 700 characters is cut to its first 700 plus an ellipsis to keep the
        // dialog short.
        String msg =
            "قائمة: " + ex.listMethod + " " + ex.listUrl + "\n\n" +
            "حفظ: " + ex.writeMethod + " " + ex.writeUrl + "\n\n" +
            "رقم المشترك: " + ex.idToken + "\n" +
            "التاريخ: " + ex.dateToken + "  (" + ex.datePattern + ")\n\n" +
            "جسم طلب الحفظ:\n" + (ex.writeBody.length() > 700 ? ex.writeBody.substring(0, 700) + "…" : ex.writeBody);
        new AlertDialog.Builder(this).setTitle("المثال المسجّل").setMessage(msg)
            .setPositiveButton("تمام", null).show();
    }

    void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_LONG).show(); }
}
