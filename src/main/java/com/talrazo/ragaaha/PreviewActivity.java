/*
 * Shows one image or video frame taken from intent extras: "path" is decoded straight from a file,
 * otherwise "uri" goes through loadUri, where "video" makes it try frame extraction first. The
 * text below shows "meta" when given, else the path, else a fixed string. A failed decode leaves
 * the image view unset instead of stopping the screen.
 */
package com.talrazo.ragaaha;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;

/**
 * تعرض صورة أو إطاراً من فيديو مع بياناته الوصفية.
 */
public class PreviewActivity extends Activity {

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.activity_preview);
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { finish(); }
        });

        ImageView iv = findViewById(R.id.image);
        TextView meta = findViewById(R.id.meta);
        String metaText = getIntent().getStringExtra("meta");
        String path = getIntent().getStringExtra("path");
        String uriStr = getIntent().getStringExtra("uri");
        boolean video = getIntent().getBooleanExtra("video", false);

        Bitmap bmp = null;
        // path wins when both path and uri are given; a missing or undecodable file gives null and
        // the view keeps its default.
        if (path != null) {
            bmp = BitmapFactory.decodeFile(path);
        } else if (uriStr != null) {
            bmp = loadUri(Uri.parse(uriStr), video);
        }
        if (bmp != null) iv.setImageBitmap(bmp);

        if (metaText != null) {
            meta.setText(metaText);
        } else if (path != null) {
            meta.setText(path);
        } else {
            meta.setText(R.string.preview_none);
        }
    }

    private Bitmap loadUri(Uri uri, boolean video) {
        // For videos the frame nearest time zero is tried first; an exception or a null frame
        // falls through to decoding the uri as an image.
        if (video) {
            MediaMetadataRetriever r = new MediaMetadataRetriever();
            try {
                r.setDataSource(this, uri);
                Bitmap b = r.getFrameAtTime(0);
                if (b != null) return b;
            } catch (Exception e) {
                // تعذّر استخراج إطار: نجرّب فك الترميز كصورة
            } finally {
                // In finally so the retriever is freed whether a frame was returned or an
                // exception was thrown.
                try { r.release(); } catch (Exception e) { /* نتجاهل */ }
            }
        }
        // صورة أو فيديو لا يستخرج منه إطار: نفك الترميز بحدّ معقول للذاكرة
        // وإن فشل الفك تعود null.
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // First pass reads only the dimensions and allocates no pixels.
            bounds.inJustDecodeBounds = true;
            InputStream in = getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in, null, bounds);
            if (in != null) in.close();
            // A stream that is not a decodable image leaves outWidth non-positive, so null is
            // returned.
            if (bounds.outWidth <= 0) return null;
            int sample = 1;
            int longSide = Math.max(bounds.outWidth, bounds.outHeight);
            while (longSide / sample > 2400) sample *= 2;     // يكفي للعرض، لا لكامل الدقّة
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = sample;
            in = getContentResolver().openInputStream(uri);
            Bitmap b = BitmapFactory.decodeStream(in, null, opts);
            if (in != null) in.close();
            return b;
        } catch (Exception e) {
            return null;
        }
    }
}
