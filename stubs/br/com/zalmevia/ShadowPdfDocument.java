/*
 * Stand-in, for tests only: Robolectric has no PDF engine behind android.graphics.pdf.PdfDocument.
 * robolectric.properties applies this shadow to every run. Each page draws on a plain Canvas,
 * which Robolectric records, and writeTo writes the text drawn on each page as a small real PDF
 * (Courier, WinAnsi). Images are not written.
 */
package br.com.zalmevia;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    private final List<PdfDocument.Page> pages = new ArrayList<>();

    /**
     * Android's startPage throws IllegalStateException when the document is closed or the previous
     * page is not finished, but this stub starts a page in any state.
     */
    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888));
        PdfDocument.Page page = ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, canvas), ClassParameter.from(PdfDocument.PageInfo.class, info));
        pages.add(page);
        return page;
    }

    /**
     * This stub does nothing here, while Android's finishPage throws unless the page is the
     * current one.
     */
    @Implementation
    protected void finishPage(PdfDocument.Page page) {}

    /**
     * Closing does nothing here, so later startPage or writeTo calls still work; Android's
     * PdfDocument throws on them after close.
     */
    @Implementation
    protected void close() {}

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        Charset ansi = Charset.forName("windows-1252");
        List<byte[]> objects = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        objects.add(null);
        objects.add(null);
        objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Courier /Encoding /WinAnsiEncoding >>".getBytes(StandardCharsets.US_ASCII));
        for (PdfDocument.Page page : pages) {
            ShadowCanvas canvas = Shadow.extract(page.getCanvas());
            int height = page.getInfo().getPageHeight();
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            for (int i = 0; i < canvas.getTextHistoryCount(); i++) {
                ShadowCanvas.TextHistoryEvent text = canvas.getDrawnTextEvent(i);
                String escaped = text.text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
                content.write(String.format(Locale.ROOT, "BT /F1 %.1f Tf %.1f %.1f Td (", text.paint.getTextSize(),
                        text.x, height - text.y).getBytes(StandardCharsets.US_ASCII));
                content.write(escaped.getBytes(ansi));
                content.write(") Tj ET\n".getBytes(StandardCharsets.US_ASCII));
            }
            objects.add(concat(("<< /Length " + content.size() + " >>\nstream\n").getBytes(StandardCharsets.US_ASCII),
                    content.toByteArray(), "\nendstream".getBytes(StandardCharsets.US_ASCII)));
            objects.add(("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + page.getInfo().getPageWidth() + " " + height
                    + "] /Resources << /Font << /F1 3 0 R >> >> /Contents " + objects.size() + " 0 R >>")
                    .getBytes(StandardCharsets.US_ASCII));
            kids.append(objects.size()).append(" 0 R ");
        }
        objects.set(0, "<< /Type /Catalog /Pages 2 0 R >>".getBytes(StandardCharsets.US_ASCII));
        objects.set(1, ("<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>").getBytes(StandardCharsets.US_ASCII));
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        pdf.write("%PDF-1.4\n".getBytes(StandardCharsets.US_ASCII));
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.size(); i++) {
            xref.append(String.format(Locale.ROOT, "%010d 00000 n \n", pdf.size()));
            pdf.write(((i + 1) + " 0 obj\n").getBytes(StandardCharsets.US_ASCII));
            pdf.write(objects.get(i));
            pdf.write("\nendobj\n".getBytes(StandardCharsets.US_ASCII));
        }
        int start = pdf.size();
        pdf.write((xref + "trailer\n<< /Size " + (objects.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + start
                + "\n%%EOF\n").getBytes(StandardCharsets.US_ASCII));
        pdf.writeTo(out);
    }

    private static byte[] concat(byte[]... parts) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.write(part);
        return out.toByteArray();
    }
}
