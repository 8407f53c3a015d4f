package com.joanzapata.pdfview;

// Stand-in for the PDF view library, not the real one: it renders no page, it counts the pages of
// the PDF asset and shows "page X / N" as text.

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.joanzapata.pdfview.listener.OnPageChangeListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFView extends View {
    // A page object; "/Type /Pages" (the page tree) does not match because of \b.
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page\\b");

    private int page = 0;
    private int pageCount = 0;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18,
                getResources().getDisplayMetrics()));
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public Configurator fromAsset(String assetName) {
        return new Configurator(assetName);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (pageCount > 0) {
            String text = "page " + page + " / " + pageCount;
            canvas.drawText(text, getWidth() / 2f, getHeight() / 2f, paint);
        }
    }

    /**
     * Settings for one load, from fromAsset(name) to load().
     */
    public class Configurator {
        private String assetName;
        private int defaultPage = 1;
        private OnPageChangeListener onPageChangeListener = null;

        private Configurator(String assetName) {
            this.assetName = assetName;
        }

        // Pages count from 1.
        public Configurator defaultPage(int defaultPage) {
            this.defaultPage = defaultPage;
            return this;
        }

        // No minimap and no swiping in this stand-in.
        public Configurator showMinimap(boolean showMinimap) {
            return this;
        }

        public Configurator enableSwipe(boolean enableSwipe) {
            return this;
        }

        public Configurator onPageChange(OnPageChangeListener onPageChangeListener) {
            this.onPageChangeListener = onPageChangeListener;
            return this;
        }

        /**
         * Reads the asset and counts its pages. A missing asset throws.
         */
        public void load() {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                InputStream in = getContext().getAssets().open(assetName);
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, n);
                }
                in.close();
            } catch (IOException e) {
                throw new RuntimeException("Cannot open PDF asset " + assetName, e);
            }

            // ISO-8859-1 maps each byte to one char, so binary streams do not break the scan.
            String text = new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1);
            Matcher matcher = PAGE.matcher(text);
            int count = 0;
            while (matcher.find()) {
                count++;
            }

            page = defaultPage;
            pageCount = count;
            invalidate();
            if (onPageChangeListener != null) {
                onPageChangeListener.onPageChanged(page, pageCount);
            }
        }
    }
}
