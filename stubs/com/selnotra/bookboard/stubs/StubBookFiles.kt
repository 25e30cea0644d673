// Stand-in for the book files and cover pictures the three catalogs hand out. Every file is real and
// made from stubs/books.json: an EPUB (container, OPF, nav and XHTML chapters, one chapter with a
// picture), a PDF of a few pages (PDFBox), a plain-text file, and for audiobooks stubs/audio.mp3, a
// 33-second espeak-ng reading of the story's first lines encoded by lame (MPEG-1 Layer III, 44.1 kHz
// mono, 48 kbit/s). Covers are solid-colour PNGs.
package com.selnotra.bookboard.stubs

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType1Font

internal object StubBookFiles {
    private val made = ConcurrentHashMap<String, ByteArray>()

    /** The file of one book in [format] ("epub", "pdf", "txt" or "mp3"); a sample has one chapter. */
    fun book(format: String, title: String, author: String, sample: Boolean = false): ByteArray =
        made.getOrPut("$format|$title|$author|$sample") {
            // Unlike a real catalog file, every book gets the same story from books.json, and only
            // the title and author around it change; an mp3 ignores both and is always the same
            // stubs/audio.mp3.
            val chapters = chapters(if (sample) 1 else 3)
            when (format) {
                "epub" -> epub(title, author, chapters)
                "pdf" -> pdf(title, author, chapters)
                "txt" -> txt(title, author, chapters).toByteArray()
                "mp3" -> File(StubServer.dir, "audio.mp3").readBytes()
                else -> error("No $format files here.")
            }
        }

    /** A solid-colour cover picked from [key], so each book keeps its colour. */
    fun cover(key: String): ByteArray = made.getOrPut("cover|$key") {
        val hue = (key.hashCode() and 0xFFFF) / 65535f
        val image = BufferedImage(200, 300, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply {
            color = Color.getHSBColor(hue, 0.45f, 0.7f)
            fillRect(0, 0, image.width, image.height)
            dispose()
        }
        ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    /** Chapters of the story in books.json: "Chapter 1" to "Chapter [count]". */
    private fun chapters(count: Int): List<Pair<String, List<String>>> {
        val story = StubServer.data.getJSONArray("story").map { it.toString() }
        // Chapter n holds the story's paragraphs rotated by n − 1, so every chapter holds the same
        // text in a different order rather than new text: chapter 2 starts at the second paragraph
        // and ends with the first.
        return (1..count).map { number -> "Chapter $number" to story.drop(number - 1) + story.take(number - 1) }
    }

    private fun txt(title: String, author: String, chapters: List<Pair<String, List<String>>>): String =
        "$title\nby $author\n\n" + chapters.joinToString("") { (heading, paragraphs) ->
            "$heading\n\n" + paragraphs.joinToString("") { "$it\n\n" }
        }

    private fun epub(title: String, author: String, chapters: List<Pair<String, List<String>>>): ByteArray {
        val bytes = ByteArrayOutputStream()
        ZipOutputStream(bytes).use { zip ->
            // The mimetype comes first and uncompressed, as the format asks.
            val mimetype = "application/epub+zip".toByteArray()
            zip.putNextEntry(ZipEntry("mimetype").apply {
                method = ZipEntry.STORED
                size = mimetype.size.toLong()
                crc = CRC32().apply { update(mimetype) }.value
            })
            zip.write(mimetype)
            fun add(name: String, content: ByteArray) {
                zip.putNextEntry(ZipEntry(name))
                zip.write(content)
            }
            add("META-INF/container.xml", """<?xml version="1.0" encoding="UTF-8"?>
<container version="1.0" xmlns="urn:oasis:names:tc:opendocument:xmlns:container">
  <rootfiles><rootfile full-path="OEBPS/content.opf" media-type="application/oebps-package+xml"/></rootfiles>
</container>
""".toByteArray())
            val items = chapters.indices.joinToString("\n") {
                """    <item id="c${it + 1}" href="chapter${it + 1}.xhtml" media-type="application/xhtml+xml"/>"""
            }
            val spine = chapters.indices.joinToString("\n") { """    <itemref idref="c${it + 1}"/>""" }
            add("OEBPS/content.opf", """<?xml version="1.0" encoding="UTF-8"?>
<package xmlns="http://www.idpf.org/2007/opf" version="3.0" unique-identifier="id">
  <metadata xmlns:dc="http://purl.org/dc/elements/1.1/">
    <dc:identifier id="id">urn:stub:${xml(title)}</dc:identifier>
    <dc:title>${xml(title)}</dc:title>
    <dc:creator>${xml(author)}</dc:creator>
    <dc:language>en</dc:language>
  </metadata>
  <manifest>
    <item id="nav" href="nav.xhtml" media-type="application/xhtml+xml" properties="nav"/>
    <item id="cover" href="images/cover.png" media-type="image/png" properties="cover-image"/>
$items
  </manifest>
  <spine>
$spine
  </spine>
</package>
""".toByteArray())
            val links = chapters.withIndex().joinToString("\n") { (index, chapter) ->
                """      <li><a href="chapter${index + 1}.xhtml">${chapter.first}</a></li>"""
            }
            add("OEBPS/nav.xhtml", page("Contents", """  <nav epub:type="toc"><ol>
$links
  </ol></nav>"""))
            add("OEBPS/images/cover.png", cover(title))
            for ((index, chapter) in chapters.withIndex()) {
                val (heading, paragraphs) = chapter
                // The first chapter carries a picture between its paragraphs.
                val picture = if (index == 0) listOf("""<p><img src="images/cover.png" alt="The cover of ${xml(title)}"/></p>""") else emptyList()
                val text = paragraphs.map { "<p>${xml(it)}</p>" }
                add("OEBPS/chapter${index + 1}.xhtml",
                    page(heading, "  <h1>$heading</h1>\n  " + (text.take(1) + picture + text.drop(1)).joinToString("\n  ")))
            }
        }
        return bytes.toByteArray()
    }

    private fun page(title: String, body: String): ByteArray = """<?xml version="1.0" encoding="UTF-8"?>
<html xmlns="http://www.w3.org/1999/xhtml" xmlns:epub="http://www.idpf.org/2007/ops">
<head><title>${xml(title)}</title></head>
<body>
$body
</body>
</html>
""".toByteArray()

    private fun pdf(title: String, author: String, chapters: List<Pair<String, List<String>>>): ByteArray =
        PDDocument().use { document ->
            document.documentInformation.title = title
            document.documentInformation.author = author
            for ((heading, paragraphs) in listOf("$title, by $author" to emptyList<String>()) + chapters) {
                val page = PDPage(PDRectangle.A5)
                document.addPage(page)
                PDPageContentStream(document, page).use { text ->
                    text.beginText()
                    text.setLeading(15f)
                    text.newLineAtOffset(36f, page.mediaBox.height - 60f)
                    text.setFont(PDType1Font.HELVETICA_BOLD, 13f)
                    wrap(heading, 48).forEachIndexed { index, line -> if (index > 0) text.newLine(); text.showText(line) }
                    text.setFont(PDType1Font.HELVETICA, 10f)
                    for (paragraph in paragraphs) {
                        text.newLine()
                        for (line in wrap(paragraph, 62)) { text.newLine(); text.showText(line) }
                    }
                    text.endText()
                }
            }
            ByteArrayOutputStream().also { document.save(it) }.toByteArray()
        }

    private fun wrap(paragraph: String, width: Int): List<String> =
        paragraph.split(' ').fold(mutableListOf("")) { lines, word ->
            if (lines.last().isEmpty()) lines[lines.lastIndex] = word
            else if (lines.last().length + 1 + word.length <= width) lines[lines.lastIndex] += " $word"
            else lines += word
            lines
        }
}
