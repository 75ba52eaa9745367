// Stand-in for the MuPDF native renderer (not served): page count and sizes read from the PDF, pages drawn as numbered placeholders.
package com.artifex.mupdfdemo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

public class MuPDFCore {
    private static final Pattern OBJECT = Pattern.compile("(\\d+)\\s+\\d+\\s+obj\\b(.*?)\\bendobj", Pattern.DOTALL);
    private static final Pattern ROOT = Pattern.compile("/Root\\s+(\\d+)\\s+\\d+\\s+R");
    private static final Pattern PAGES_REF = Pattern.compile("/Pages\\s+(\\d+)\\s+\\d+\\s+R");
    private static final Pattern KIDS = Pattern.compile("/Kids\\s*\\[([^\\]]*)\\]");
    private static final Pattern REF = Pattern.compile("(\\d+)\\s+\\d+\\s+R");
    private static final Pattern TYPE_PAGES = Pattern.compile("/Type\\s*/Pages\\b");
    private static final Pattern TYPE_PAGE = Pattern.compile("/Type\\s*/Page\\b");
    private static final Pattern MEDIA_BOX = Pattern.compile(
            "/MediaBox\\s*\\[\\s*([-+.\\d]+)\\s+([-+.\\d]+)\\s+([-+.\\d]+)\\s+([-+.\\d]+)\\s*\\]");

    private final List<PointF> pageSizes = new ArrayList<>();

    public MuPDFCore(Context context, String path) throws Exception {
        String text = new String(FileUtils.readFileToByteArray(new File(path)), "ISO-8859-1");
        if (!text.startsWith("%PDF-"))
            throw new Exception("Cannot open document: " + path);

        // Later definitions of an object number (incremental updates) replace earlier ones.
        Map<String, String> objects = new HashMap<>();
        Matcher object = OBJECT.matcher(text);
        while (object.find())
            objects.put(object.group(1), object.group(2));

        // Pages are in the order of the page tree, from the catalog named by the last /Root.
        String rootNo = null;
        Matcher root = ROOT.matcher(text);
        while (root.find())
            rootNo = root.group(1);
        if (rootNo != null && objects.containsKey(rootNo)) {
            Matcher pages = PAGES_REF.matcher(objects.get(rootNo));
            if (pages.find())
                // A page without a /MediaBox of its own or its parents' is US Letter, as in MuPDF.
                addPages(objects, objects.get(pages.group(1)), new PointF(612, 792));
        }
    }

    private void addPages(Map<String, String> objects, String node, PointF inheritedSize) {
        PointF size = inheritedSize;
        Matcher box = MEDIA_BOX.matcher(node);
        if (box.find())
            size = new PointF(Math.abs(Float.parseFloat(box.group(3)) - Float.parseFloat(box.group(1))),
                    Math.abs(Float.parseFloat(box.group(4)) - Float.parseFloat(box.group(2))));

        if (TYPE_PAGES.matcher(node).find()) {
            Matcher kids = KIDS.matcher(node);
            if (kids.find()) {
                Matcher kid = REF.matcher(kids.group(1));
                while (kid.find())
                    addPages(objects, objects.get(kid.group(1)), size);
            }
        } else if (TYPE_PAGE.matcher(node).find()) {
            pageSizes.add(size);
        }
    }

    public int countPages() {
        return pageSizes.size();
    }

    public PointF getPageSize(int page) {
        return pageSizes.get(page);
    }

    /**
     * Draws the placeholder of a page over the whole bitmap: a white page with a thin border and
     * the page number in its middle.
     */
    public void drawPage(Bitmap bitmap, int page) {
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.LTGRAY);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(0, 0, bitmap.getWidth() - 1, bitmap.getHeight() - 1, paint);

        paint.setColor(Color.GRAY);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(bitmap.getWidth() / 6f);
        canvas.drawText(String.valueOf(page + 1), bitmap.getWidth() / 2f,
                (bitmap.getHeight() - paint.ascent() - paint.descent()) / 2f, paint);
    }

    public void onDestroy() {
        // The stand-in holds no native document, so there is nothing to free.
    }
}
