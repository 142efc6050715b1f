/*
 * Draws the animated splash logo: the constructor decodes the wordmark and three arc bitmaps and
 * reads their placement from an asset JSON, attaching to a window stamps the start time, and each
 * onDraw derives elapsed seconds from that stamp. The logo is scaled to 78% of the view width and
 * centered. The wordmark fades and rises with a light band sweeping across it, then the arcs grow
 * in one after another, with frames requested until 1.9 seconds have passed.
 */
package com.alsanex.activate;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.SystemClock;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/** Splash intro over the logo art:
 *   1) wordmark fade-in + slight rise and gleam pass
 *   2) three arcs scale up and fade in with a small stagger */
public class SplashView extends View {
    // Layout coordinates, overridden from the logo_layout.json asset when present.
    float fullW = 1113f, fullH = 273f;
    /**
     * Rectangles are in the logo's own unscaled coordinates and onDraw maps them with one shared
     * scale and offset; arc boxes stay null unless the JSON supplies them, and null arcs are
     * skipped.
     */
    RectF wordBox = new RectF();
    RectF[] arcBox = new RectF[3];

    Bitmap wordBmp;
    Bitmap[] arcBmp = new Bitmap[3];
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Uptime in milliseconds at attach; every animation phase is timed from it.
     */
    long t0 = 0;

    public SplashView(Context c) {
        super(c);
        wordBmp = BitmapFactory.decodeResource(getResources(), R.drawable.splash_word);
        arcBmp[0] = BitmapFactory.decodeResource(getResources(), R.drawable.splash_arc1);
        arcBmp[1] = BitmapFactory.decodeResource(getResources(), R.drawable.splash_arc2);
        arcBmp[2] = BitmapFactory.decodeResource(getResources(), R.drawable.splash_arc3);
        loadLayout();
    }

    /** Reads full size, word box and arc boxes from logo_layout.json; keeps defaults on failure. */
    void loadLayout() {
        try {
            InputStream in = getContext().getAssets().open("logo_layout.json");
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
            in.close();
            // Fields are assigned as they are parsed, so if a later key is missing, values read
            // before the failure are kept and the rest keep their defaults.
            JSONObject root = new JSONObject(bos.toString("UTF-8"));
            fullW = (float) root.getJSONObject("full").getDouble("w");
            fullH = (float) root.getJSONObject("full").getDouble("h");
            JSONObject w = root.getJSONObject("word");
            wordBox = new RectF((float) w.getDouble("x"), (float) w.getDouble("y"),
                    (float) (w.getDouble("x") + w.getDouble("w")),
                    (float) (w.getDouble("y") + w.getDouble("h")));
            JSONArray arcs = root.getJSONArray("arcs");
            // Only the first three entries are used; a shorter array leaves the remaining arc
            // boxes null.
            for (int i = 0; i < 3 && i < arcs.length(); i++) {
                JSONObject a = arcs.getJSONObject(i);
                arcBox[i] = new RectF((float) a.getDouble("x"), (float) a.getDouble("y"),
                        (float) (a.getDouble("x") + a.getDouble("w")),
                        (float) (a.getDouble("y") + a.getDouble("h")));
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        t0 = SystemClock.uptimeMillis();
    }

    @Override
    protected void onDraw(Canvas cv) {
        final float t = (SystemClock.uptimeMillis() - t0) / 1000f;
        final float tgt = getWidth() * 0.78f;   // logo width target
        // Example: on a 1000px wide view the target is 780px, sc is about 0.70, the logo is about
        // 191px tall and ox is 110, which centers it horizontally.
        final float sc = tgt / fullW;
        final float bh = fullH * sc;
        final float ox = (getWidth() - fullW * sc) / 2f;
        final float oy = (getHeight() - bh) / 2f;

        final RectF wordDst = new RectF(
                ox + wordBox.left * sc, oy + wordBox.top * sc,
                ox + wordBox.right * sc, oy + wordBox.bottom * sc);

        // 1) Wordmark: fade in and rise over the first 0.3s.
        float p = Math.min(1f, t / 0.30f);
        // At t = 0.15s, p is 0.5, so the wordmark is drawn 5px low at half opacity; from 0.3s on,
        // rise is 0.
        float rise = (1f - p) * 10f;   // gentle Y slide up into place
        // The offscreen layer, padded by 4px around the drawn wordmark, gives the SRC_ATOP gleam
        // only the wordmark's pixels to paint over; it is restored before the arcs are drawn.
        int layer = cv.saveLayer(wordDst.left - 4, wordDst.top - 4 + rise,
                wordDst.right + 4, wordDst.bottom + 4 + rise, null);
        paint.setAlpha((int)(255 * p));
        RectF wordDraw = new RectF(wordDst.left, wordDst.top + rise,
                wordDst.right, wordDst.bottom + rise);
        cv.drawBitmap(wordBmp, null, wordDraw, paint);
        // Gleam: a soft light band sweeping left->right, clipped to the wordmark via SRC_ATOP
        if (t > 0.22f && t < 1.15f) {
            // k runs from 0 to 1 over the 0.93s window, moving the band centre from 0.35 widths
            // left of the wordmark to 1.35 widths past its left edge; with a half-width of 0.16
            // widths, the band starts and ends fully outside.
            float k = (t - 0.22f) / 0.93f;
            float gx = wordDraw.left + (k * 1.7f - 0.35f) * wordDraw.width();
            Paint g = new Paint(Paint.ANTI_ALIAS_FLAG);
            g.setShader(new LinearGradient(gx - wordDraw.width() * 0.16f, 0f,
                    gx + wordDraw.width() * 0.16f, 0f,
                    new int[]{0x00FFFFFF, 0x55FFFFFF, 0x00FFFFFF},
                    new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP));
            g.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
            cv.drawRect(wordDraw, g);
        }
        cv.restoreToCount(layer);

        // 2) Arcs: grow and fade in, staggered 0.17s each.
        for (int i = 0; i < 3; i++) {
            if (arcBmp[i] == null || arcBox[i] == null) continue;
            // Arc i starts at 0.34 + 0.17·i seconds and takes 0.34s, so the arcs begin at 0.34,
            // 0.51 and 0.68s and finish at 0.68, 0.85 and 1.02s.
            float ai = (t - (0.34f + i * 0.17f)) / 0.34f;
            ai = Math.max(0f, Math.min(1f, ai));
            if (ai <= 0f) continue;
            // scale from 86% to full size
            float s = 0.86f + 0.14f * ai;
            RectF d = new RectF(
                    ox + arcBox[i].left * sc, oy + arcBox[i].top * sc,
                    ox + arcBox[i].right * sc, oy + arcBox[i].bottom * sc);
            float cx = d.centerX(), cy = d.centerY();
            float hw = d.width() * s / 2f, hh = d.height() * s / 2f;
            // The shared paint still holds the alpha from the previous draw, so it is set before
            // every bitmap.
            paint.setAlpha((int)(255 * ai));
            cv.drawBitmap(arcBmp[i], null,
                    new RectF(cx - hw, cy - hh, cx + hw, cy + hh), paint);
        }

        // The gleam ends at 1.15s and the last arc at 1.02s, so later frames repeat the final
        // image until redraw requests stop at 1.9s.
        if (t < 1.9f) postInvalidateOnAnimation();
    }
}
