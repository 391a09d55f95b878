// Stand-in for com.pdfview.PDFView (pdfview-android): a plain view that reads the given file and,
// if it is a PDF, shows its page count (the "/Type /Page" objects); show() says whether it could.
package com.pdfview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFView extends TextView {
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![a-zA-Z])");
    private String mPath;

    public PDFView(Context context) { super(context); }

    public PDFView(Context context, AttributeSet attrs) { super(context, attrs); }

    public PDFView fromFile(String path) {
        mPath = path;
        return this;
    }

    public boolean show() {
        File file = new File(String.valueOf(mPath));
        byte[] data = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(data);
        } catch (IOException e) {
            return false;
        }
        String text = new String(data, StandardCharsets.ISO_8859_1);
        if (!text.startsWith("%PDF-")) return false;
        int pages = 0;
        // Pages are only counted, never drawn; the lookahead keeps /Pages, the page-tree node, out
        // of the count.
        for (Matcher m = PAGE.matcher(text); m.find(); ) pages++;
        setText(pages + (pages == 1 ? " page" : " pages"));
        return true;
    }

    public void recycle() {
        mPath = null;
        setText(null);
    }
}
