/*
 * Turns a stored receipt's text into a PDF in the app cache. The text is split on newlines and
 * each line is wrapped to the printable width using the paint's own measurements. The wrapped
 * lines are then drawn page by page, with the optional logo only on the first page, where it
 * pushes the text down. The document is written to a file named by the receipt id and closed even
 * when writing fails.
 */
package br.com.zalmevia;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Generates PDF receipts from the stored receipt text. */
final class ReceiptPdf {
    /** Creates a receipt PDF, split over as many pages as needed, in the app cache and returns its file. */
    static File create(Context context, Store.Row receipt) throws IOException {
        // An exception is thrown only when the folder is missing and cannot be created.
        File directory = new File(context.getCacheDir(), "recibos");
        if (!directory.exists() && !directory.mkdirs()) {
            throw new IOException("Não foi possível criar o PDF.");
        }
        // The name depends only on the id, so generating the same receipt again overwrites the
        // earlier file.
        File file = new File(directory, "recibo-" + receipt.n("id") + ".pdf");
        // Sizes are in PDF points: text starts at x 24, and the wrap width of 391 - 48 = 343
        // leaves the same margin on the right; baselines run 18 apart from 30 while below 700 - 40
        // = 660.
        int width = 391;
        int pageHeight = 700;
        int lineHeight = 18;
        int top = 30;
        int bottom = 40;
        Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        text.setColor(Color.BLACK);
        text.setTextSize(12);
        text.setTypeface(Typeface.MONOSPACE);
        List<String> lines = new ArrayList<>();
        // Limit -1 keeps trailing empty strings, so blank lines at the end still take a line.
        for (String source : receipt.s("receipt").split("\n", -1)) {
            String remaining = source;
            while (text.measureText(remaining) > width - 48f) {
                // breakText returns how many characters fit; the floor of 1 keeps the loop moving
                // even when a single character is wider than the area.
                int fit = Math.max(1, text.breakText(remaining, true, width - 48f, null));
                lines.add(remaining.substring(0, fit));
                remaining = remaining.substring(fit);
            }
            // The remainder, possibly empty, always becomes a line, so an empty source line prints
            // as a blank line and the list is never empty.
            lines.add(remaining);
        }
        PdfDocument document = new PdfDocument();
        try {
            int number = 1;
            int line = 0;
            while (true) {
                PdfDocument.PageInfo info = new PdfDocument.PageInfo.Builder(width,
                        pageHeight, number).create();
                PdfDocument.Page page = document.startPage(info);
                Canvas canvas = page.getCanvas();
                int y = top;
                // line is 0 only on the first page, so the logo is never repeated.
                if (line == 0 && !receipt.s("logo").isEmpty()) {
                    Bitmap logo = BitmapFactory.decodeFile(receipt.s("logo"));
                    if (logo != null) {
                        // Fits the logo in a 130 by 65 box keeping its aspect ratio: a 260 by 65
                        // image gets min(0.5, 1) = 0.5 and is drawn 130 by 32.5, centred.
                        float scale = Math.min(130f / logo.getWidth(), 65f / logo.getHeight());
                        float logoWidth = logo.getWidth() * scale;
                        float logoHeight = logo.getHeight() * scale;
                        canvas.drawBitmap(logo, null, new RectF((width - logoWidth) / 2, 20,
                                (width + logoWidth) / 2, 20 + logoHeight), text);
                        logo.recycle();
                        // Text moves below the deepest possible logo bottom, 20 + 65 = 85.
                        y = 105;
                    }
                }
                // line carries over between pages; a page holds 35 lines from y 30 (30 + 34 × 18 =
                // 642 < 660) or 31 lines after a logo (105 + 30 × 18 = 645).
                for (; line < lines.size() && y < pageHeight - bottom; line++, y += lineHeight) {
                    canvas.drawText(lines.get(line), 24, y, text);
                }
                document.finishPage(page);
                // Because the list is never empty, at least one page is produced.
                if (line >= lines.size()) {
                    break;
                }
                number++;
            }
            try (FileOutputStream output = new FileOutputStream(file)) {
                document.writeTo(output);
            }
        } finally {
            document.close();
        }
        return file;
    }
}
