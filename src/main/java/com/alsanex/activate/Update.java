/*
 * Update check against a JSON feed {versionCode, versionName, url, notes} whose address is the
 * update_url string resource. The feed is read on a background thread and the answer is handed to
 * the callback on the main thread: the feed when it names a newer versionCode than the installed
 * one, otherwise null, which is also the answer to any network or parse failure.
 */
package com.alsanex.activate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/** Checks the update feed and offers the download. */
public class Update {

    public interface Cb { void onResult(JSONObject info); }

    public static void check(Context c, final Cb cb) {
        final Context app = c.getApplicationContext();
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            public void run() {
                JSONObject info = null;
                try {
                    int installed = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
                    HttpURLConnection con = (HttpURLConnection) new URL(app.getString(R.string.update_url)).openConnection();
                    con.setConnectTimeout(8000);
                    con.setReadTimeout(8000);
                    InputStream in = con.getInputStream();
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    byte[] buf = new byte[4096];
                    int n;
                    while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
                    in.close();
                    con.disconnect();
                    JSONObject feed = new JSONObject(bos.toString("UTF-8"));
                    if (feed.getInt("versionCode") > installed) info = feed;
                } catch (Exception e) { info = null; }
                final JSONObject result = info;
                main.post(new Runnable() { public void run() { cb.onResult(result); } });
            }
        }).start();
    }

    public static void prompt(final Activity a, final JSONObject info) {
        new AlertDialog.Builder(a)
            .setTitle("فيه تحديث جديد")
            .setMessage("الإصدار " + Text.ltr(info.optString("versionName", "")) + " متاح.\n\n" + info.optString("notes", ""))
            .setNegativeButton("بعدين", null)
            .setPositiveButton("تحميل", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) {
                    a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(info.optString("url", ""))));
                }
            }).show();
    }
}
