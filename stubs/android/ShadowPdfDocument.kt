/*
 * Writes only the text runs drawn on each page, all in Helvetica; shapes, bitmaps and typefaces
 * that a device PdfDocument would render are dropped.
 */
package com.evtalio.app.testing

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCanvas
import org.robolectric.shadow.api.Shadow

/**
 * Stand-in for a device part: Android's PDF writer (Skia's PDF backend, reached through
 * PdfDocument's native methods) exists neither in Robolectric's shadows nor in its native runtime,
 * so a PdfDocument there is "closed" from the start. This writes a plain PDF 1.4 file: one page per
 * finished page, each text run the app drew at its place, in Helvetica. Use with
 * `@Config(shadows = [ShadowPdfDocument::class])`.
 */
@Implements(PdfDocument::class)
class ShadowPdfDocument {
    private class Page(val width: Int, val height: Int, val texts: List<ShadowCanvas.TextHistoryEvent>)

    private val pages = mutableListOf<Page>()

    @Implementation
    protected fun __constructor__() {}

    @Implementation
    protected fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
        val canvas = Canvas(Bitmap.createBitmap(info.pageWidth, info.pageHeight, Bitmap.Config.ARGB_8888))
        return PdfDocument.Page::class.java
            .getDeclaredConstructor(Canvas::class.java, PdfDocument.PageInfo::class.java)
            .apply { isAccessible = true }
            .newInstance(canvas, info)
    }

    @Implementation
    protected fun finishPage(page: PdfDocument.Page) {
        val drawn = Shadow.extract<ShadowCanvas>(page.canvas)
        pages += Page(page.info.pageWidth, page.info.pageHeight, (0 until drawn.textHistoryCount).map(drawn::getDrawnTextEvent))
    }

    @Implementation
    protected fun writeTo(out: OutputStream) {
        val objects = mutableListOf("<< /Type /Catalog /Pages 2 0 R >>", "", "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>")
        val kids = pages.map { p ->
            val stream = p.texts.joinToString("\n") { t ->
                val text = t.text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")
                "BT /F1 ${t.paint.textSize} Tf ${t.x} ${p.height - t.y} Td ($text) Tj ET"
            }
            objects += "<< /Length ${stream.toByteArray(Charsets.ISO_8859_1).size} >>\nstream\n$stream\nendstream"
            objects += "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 ${p.width} ${p.height}] /Resources << /Font << /F1 3 0 R >> >> /Contents ${objects.size} 0 R >>"
            "${objects.size} 0 R"
        }
        objects[1] = "<< /Type /Pages /Kids [${kids.joinToString(" ")}] /Count ${kids.size} >>"
        val pdf = ByteArrayOutputStream()
        val offsets = mutableListOf<Int>()
        pdf.write("%PDF-1.4\n".toByteArray(Charsets.ISO_8859_1))
        objects.forEachIndexed { i, o ->
            offsets += pdf.size()
            pdf.write("${i + 1} 0 obj\n$o\nendobj\n".toByteArray(Charsets.ISO_8859_1))
        }
        val xref = pdf.size()
        val table = offsets.joinToString("") { "%010d 00000 n \n".format(it) }
        pdf.write("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n$table".toByteArray(Charsets.ISO_8859_1))
        pdf.write("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n".toByteArray(Charsets.ISO_8859_1))
        out.write(pdf.toByteArray())
    }

    /**
     * Does nothing, so writing after close still works, unlike the real class, which throws.
     */
    @Implementation
    protected fun close() {}
}
