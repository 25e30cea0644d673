/*
 * Loads a PDF with PDFBox from a file or from bytes and serves its page count, a title, one page's
 * text, a 130 DPI page image, and a 56 DPI PNG of page 0. The title is the metadata title unless
 * it is missing or blank, and then the given fallback name is used. Every use of the document,
 * including close, locks on it, so calls from different threads run one at a time.
 */
package com.selnotra.bookboard.desktop

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.StringWriter

import javax.imageio.ImageIO

import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.rendering.PDFRenderer
import org.apache.pdfbox.text.PDFTextStripper

private fun openPdf(file: File): PDDocument = PDDocument.load(file)

private fun openPdf(bytes: ByteArray): PDDocument = PDDocument.load(bytes)

/** A PDF opened with PDFBox, rendering and extracting one page at a time. */
class PdfBook private constructor(
    private val document: PDDocument,
    fallbackTitle: String,
) : AutoCloseable {
    constructor(file: File) : this(openPdf(file), file.nameWithoutExtension)
    constructor(bytes: ByteArray, fallbackTitle: String) : this(openPdf(bytes), fallbackTitle)

    val pageCount = document.documentCatalog.pages.count
    val title: String = document.documentInformation?.title?.takeIf { it.isNotBlank() } ?: fallbackTitle

    init {
        // A PDF with no pages is closed before the constructor throws, because the caller never
        // gets an object it could close.
        if (pageCount <= 0) {
            document.close()
            error("This PDF has no pages.")
        }
    }

    fun text(page: Int): String = synchronized(document) {
        val stripper = PDFTextStripper()
        // Pages are zero-based here, but the stripper counts from one, so page 0 extracts stripper
        // pages 1 through 1.
        stripper.startPage = page + 1
        stripper.endPage = page + 1
        StringWriter().also { stripper.writeText(document, it) }.toString().trim()
    }

    fun render(page: Int): BufferedImage = synchronized(document) {
        PDFRenderer(document).renderImageWithDPI(page, 130f)
    }

    fun thumbnail(): ByteArray {
        val image = synchronized(document) {
            PDFRenderer(document).renderImageWithDPI(0, 56f)
        }
        // ImageIO.write returns false when no PNG writer accepts the image, and check then throws
        // with this message.
        return ByteArrayOutputStream()
            .also { check(ImageIO.write(image, "png", it)) { "This PDF has no cover." } }
            .toByteArray()
    }

    override fun close() {
        synchronized(document) { document.close() }
    }
}
