/*
 * These tests check how books are read: text files cut into chapters, HTML turned into paragraphs
 * and entities, reading progress mapped to and from a place, minutes left, in-book search, EPUB
 * spine, metadata and cover, and format detection. pngOf and epubOf build the input files inside a
 * JUnit temporary folder and are shared with the covers and library tests. Each test feeds small
 * hand-made books to a function and compares the exact chapters, strings or bytes it returns.
 */
package com.selnotra.bookboard.desktop

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.RandomAccessFile
import java.util.Base64
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

/** PNG bytes of a blank picture; each size gives different bytes. */
internal fun pngOf(width: Int, height: Int = 1): ByteArray = ByteArrayOutputStream().also {
    // A blank RGB image of the given size; a different width changes the PNG header, so assertions
    // can tell which picture came back.
    ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", it)
}.toByteArray()

/** An EPUB at [file]: a container pointing at `OEBPS/content.opf` holding [opf], plus [extra] entries (text or bytes). */
internal fun epubOf(file: File, opf: String, extra: Map<String, Any> = emptyMap()): File {
    // Map plus keeps the container and package first and lets an extra entry of the same name
    // replace either of them.
    val entries = mapOf(
        "META-INF/container.xml" to """<container><rootfiles><rootfile full-path="OEBPS/content.opf"/></rootfiles></container>""",
        "OEBPS/content.opf" to """<package xmlns="http://www.idpf.org/2007/opf" xmlns:dc="http://purl.org/dc/elements/1.1/">$opf</package>""",
    ) + extra
    file.parentFile?.mkdirs()
    ZipOutputStream(file.outputStream()).use { zip ->
        entries.forEach { (name, body) ->
            zip.putNextEntry(ZipEntry(name))
            // Byte arrays are written unchanged, anything else as its string in UTF-8, which
            // Kotlin's toByteArray uses by default.
            zip.write(body as? ByteArray ?: body.toString().toByteArray())
            zip.closeEntry()
        }
    }
    return file
}

class BooksTest {
    @TempDir
    lateinit var dir: File

    /**
     * count copies of "word" joined by single spaces, so the word count is exact.
     */
    private fun words(count: Int) = List(count) { "word" }.joinToString(" ")

    private fun chapter(size: Int) = Chapter("c", List(size) { "p$it" })

    @Test
    fun `openTxt cuts chapters at headings and rejoins wrapped lines`() {
        val wrapped = "It was a long grey morning and the rain kept falling on the"
        val rest = "roofs of the town while nobody in the square said a single word."
        val ended = "The bells rang out across the valley before the sun was up.\u201d"
        val open = "Nobody answered the bells, and the road stayed empty until noon"
        val part = "Part of the crowd still waited by the gate for the late carriage"
        // Lines are joined with CRLF; the expected chapters show that text before the first
        // heading becomes a chapter named after the file, the headings match regardless of case,
        // and only "wrapped" is rejoined, since the line after it begins in lower case.
        val text = listOf(
            "Opening words.", "", "Chapter 1: Arrival", wrapped, "", rest, "", ended, "", open, "", part, "",
            "PART iv: Home", "Short and open", "", open,
        ).joinToString("\r\n")
        val file = File(dir, "notes.txt").apply { writeText(text) }
        assertEquals(
            listOf(
                Chapter("notes", listOf("Opening words.")),
                Chapter("Chapter 1: Arrival", listOf("$wrapped $rest", ended, open, part)),
                Chapter("PART iv: Home", listOf("Short and open", open)),
            ),
            openTxt(file),
        )
    }

    @Test
    fun `openTxt decodes its bytes and refuses empty or oversized files`() {
        // The three leading bytes are the UTF-8 byte order mark, and the expected paragraph holds
        // none of them.
        val bom = byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte()) + "Café au lait.".toByteArray()
        assertEquals("Café au lait.", openTxt(bom, "x").single().paragraphs.single())
        // The text is encoded as ISO-8859-1 and names that charset in an XML declaration; the test
        // checks only the ending, because the declaration stays in the paragraph.
        val latin = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?> Café".toByteArray(Charsets.ISO_8859_1)
        assertTrue(openTxt(latin, "x").single().paragraphs.single().endsWith(" Café"))
        assertEquals("This text file is empty.", assertThrows<IllegalStateException> { openTxt(" \n\n ".toByteArray(), "x") }.message)
        // setLength makes a file of 20,971,522 bytes without writing its body, one byte past 20
        // MB.
        val big = File(dir, "big.txt").also { RandomAccessFile(it, "rw").use { raf -> raf.setLength(20L * 1024 * 1024 + 1) } }
        assertEquals("This text file is larger than 20 MB.", assertThrows<IllegalStateException> { openTxt(big) }.message)
    }

    @Test
    fun `htmlToParagraphs drops scripts and styles and decodes entities after the tags`() {
        // The script holds "<p>hidden</p>" in a string, which must not come out as a paragraph;
        // the doubled &nbsp; becomes one space, and &#x110000; lies past the last code point, so
        // it disappears.
        val html = """<html><head><style>p { color: red }</style><script>var s = "<p>hidden</p>";</script></head>
            <body><p>Tom &amp; Jerry&nbsp;&nbsp;met</p><div>Use &lt;p&gt; tags</div><p>one<br/>two</p>
            <p>caf&#233; &#x2014; &#x110000;end</p></body></html>"""
        assertEquals(listOf("Tom & Jerry met", "Use <p> tags", "one", "two", "café — end"), htmlToParagraphs(html))
    }

    @Test
    fun `decodeEntities decodes each entity once and drops numbers past the last code point`() {
        // "&amp;lt;" is the text "&lt;", and a number too large for an Int is outside 1..0x10FFFF.
        assertEquals("&lt; stays", decodeEntities("&amp;lt; stays"))
        assertEquals("ab", decodeEntities("a&#99999999999;b"))
    }

    @Test
    fun `long paragraphs split at a space, or hard where no space is near`() {
        // 600 words "w001" to "w600" make 600 × 4 + 599 = 2,999 characters, which split at spaces
        // into three pieces of at most 1,200 that rejoin with single spaces into the original.
        val text = (1..600).joinToString(" ") { "w%03d".format(it) }
        val pieces = htmlToParagraphs("<p>$text</p>")
        assertTrue(pieces.size == 3 && pieces.all { it.length <= 1200 })
        assertEquals(text, pieces.joinToString(" "))
        // 3,000 characters with no space are cut hard at 1,200, 1,200 and 600.
        assertEquals(listOf(1200, 1200, 600), htmlToParagraphs("x".repeat(3000)).map { it.length })
        // 1,399 characters of one-letter words still come back as a single paragraph.
        assertEquals(1, htmlToParagraphs("y ".repeat(700).trim()).size)
    }

    @Test
    fun `textProgress and placeForProgress undo each other, an empty chapter counting one slot`() {
        // The chapters hold 3, 0 and 2 paragraphs, so there are six places; place 3 of 0 to 5
        // gives 3 / 5 = 0.6, a paragraph past the end gives 1, a book with one place gives 0, and
        // 1.5 maps to the last place.
        val book = listOf(chapter(3), Chapter("empty", emptyList()), chapter(2))
        val places = listOf(0 to 0, 0 to 1, 0 to 2, 1 to 0, 2 to 0, 2 to 1)
        assertEquals(places, places.map { (c, p) -> placeForProgress(book, textProgress(book, c, p)) })
        assertEquals(listOf(0.6f, 1f), listOf(textProgress(book, 1, 0), textProgress(book, 2, 9)))
        assertEquals(2 to 1, placeForProgress(book, 1.5f))
        assertEquals(0f, textProgress(listOf(chapter(1)), 0, 0))
        assertEquals(0 to 0, placeForProgress(emptyList(), 0.5f))
    }

    @Test
    fun `minutesLeft counts the words from the place on`() {
        // From the start 1,100 words remain and give 5 minutes, from the last paragraph 100 words
        // give 1, and 39 words give 0.
        val book = listOf(Chapter("a", listOf(words(500))), Chapter("b", listOf(words(500), words(100))))
        assertEquals(5, minutesLeft(book, 0, 0))
        assertEquals(1, minutesLeft(book, 1, 1))
        assertEquals(0, minutesLeft(listOf(Chapter("c", listOf(words(39)))), 0, 0))
    }

    @Test
    fun `text and page searches need two letters and never overlap`() {
        // " a " finds nothing, and "aaa aa" gives two "aa" hits, not three; a snippet keeps 24
        // characters on each side of the match.
        val book = listOf(Chapter("a", listOf("aaa aa")), Chapter("b", listOf("none", "x".repeat(30) + "Needle" + "y".repeat(30))))
        assertEquals(emptyList<TextHit>(), findTextHits(book, " a "))
        assertEquals(List(2) { TextHit(0, 0, 0, "aaa aa") }, findTextHits(book, "aa"))
        assertEquals(listOf(TextHit(1, 1, 0, "x".repeat(24) + "Needle" + "y".repeat(24))), findTextHits(book, "needle"))
        // Two paragraphs of 200 "ab" each hold 400 matches, but only 300 come back.
        assertEquals(300, findTextHits(listOf(Chapter("a", List(2) { "ab ".repeat(200) })), "ab").size)
        // Runs of spaces and blank lines in a page count as one space, so "o w" matches across
        // them, and the hit names page 1.
        assertEquals(listOf(TextHit(0, 0, 1, "Hello world")), findPageHits(listOf("nothing", "Hello\n\n   world"), "o w"))
        assertEquals(emptyList<TextHit>(), findPageHits(listOf("Hello"), "o "))
    }

    @Test
    fun `openEpub reads the linear spine in order with pictures between the words, and the head's title once`() {
        // Two different pictures: one stored in the archive and one written inline as a data URI.
        val png = pngOf(2)
        val inline = Base64.getEncoder().encodeToString(pngOf(3))
        // The notes item is marked linear="no" and must be skipped, the picture spine item yields
        // no chapter, and c2's href is percent-encoded with an empty media type, yet it must still
        // be read.
        val file = epubOf(
            File(dir, "tides.epub"),
            """<manifest>
                <item id="c1" href="Text/ch1.xhtml" media-type="application/xhtml+xml"/>
                <item id="n" href="Text/notes.xhtml" media-type="application/xhtml+xml"/>
                <item id="pic" href="Images/pic.png" media-type="image/png"/>
                <item id="c2" href="Text/ch%202.xhtml" media-type=""/>
            </manifest>
            <spine><itemref idref="c1"/><itemref idref="n" linear="no"/><itemref idref="pic"/><itemref idref="c2"/></spine>""",
            mapOf(
                "OEBPS/Text/ch1.xhtml" to """<html><head><title>First Light</title></head><body><h1>First Light</h1><p>Before the picture.</p>
                    <img src="../Images/pic.png" alt=""/><p>After the picture.</p><img src="gone.png"/>
                    <script>var s = "<p>hidden</p>";</script></body></html>""",
                "OEBPS/Text/notes.xhtml" to "<html><body><p>Notes only.</p></body></html>",
                "OEBPS/Text/ch 2.xhtml" to """<html><body><p>Second part.</p><img src="data:image/png;base64,$inline"/></body></html>""",
                "OEBPS/Images/pic.png" to png,
            ),
        )
        // Reduces chapters to titles and block texts, writing each picture as "picture", so two
        // openings can be compared.
        val shown = { chapters: List<Chapter> ->
            chapters.map { chapter ->
                chapter.title to chapter.blocks.map { if (it is Block.Text) it.text else "picture" }
            }
        }
        // The head's title names the chapter, and the h1 with the same text does not appear again
        // as a paragraph; the image whose file is absent yields no block.
        val chapters = openEpub(file)
        assertEquals(
            listOf(
                "First Light" to listOf("Before the picture.", "picture", "After the picture."),
                "Chapter 2" to listOf("Second part.", "picture"),
            ),
            shown(chapters),
        )
        // paragraphs holds only the text blocks, with the picture between them left out.
        assertEquals(listOf("Before the picture.", "After the picture."), chapters[0].paragraphs)
        assertArrayEquals(png, (chapters[0].blocks[1] as Block.Picture).bytes)
        val scratch = File(dir, "scratch")
        // Opening from bytes through a scratch folder must give the same chapters and leave that
        // folder empty.
        assertEquals(shown(chapters), shown(openEpub(file.readBytes(), scratch)))
        assertEquals(0, scratch.list()!!.size)
    }

    @Test
    fun `readEpubMeta and openEpub fail plainly on books they cannot use`() {
        // Title and author come from dc:title and dc:creator.
        val meta = "<metadata><dc:title>Tides</dc:title><dc:creator>Ann Lee</dc:creator></metadata>"
        assertEquals(EpubMeta("Tides", "Ann Lee"), readEpubMeta(epubOf(File(dir, "a.epub"), meta)))
        // With an empty metadata element the title comes back as "Untitled" and the author as
        // empty.
        assertEquals(EpubMeta("Untitled", ""), readEpubMeta(epubOf(File(dir, "Untitled.epub"), "<metadata/>")))
        // A file that is not a zip gives null here, while openEpub reports a failure with a
        // message.
        assertNull(readEpubMeta(File(dir, "plain.epub").apply { writeText("not a zip") }))
        val notes = """<manifest><item id="n" href="n.xhtml"/></manifest><spine><itemref idref="n" linear="no"/></spine>"""
        val empty = epubOf(File(dir, "b.epub"), notes, mapOf("OEBPS/n.xhtml" to "<p>Notes.</p>"))
        assertEquals("This EPUB has no readable text.", assertThrows<IllegalStateException> { openEpub(empty) }.message)
        // A zip holding only x.txt has no container, so openEpub reports it could not be read.
        val bare = File(dir, "c.epub").also { ZipOutputStream(it.outputStream()).use { zip -> zip.putNextEntry(ZipEntry("x.txt")) } }
        assertEquals("This EPUB could not be read.", assertThrows<IllegalStateException> { openEpub(bare) }.message)
    }

    @Test
    fun `epubCover takes the meta cover, then cover-image, then an image named cover`() {
        // Three different pictures, so each assertion shows which of the three rules picked the
        // cover.
        val named = pngOf(1)
        val flagged = pngOf(2)
        val byName = pngOf(3)
        val files = mapOf("OEBPS/a.png" to named, "OEBPS/b.png" to flagged, "OEBPS/cover.png" to byName, "OEBPS/t.xhtml" to "no picture")
        var count = 0
        // count gives each call its own file name in the shared folder.
        fun cover(meta: String, items: String) =
            epubCover(epubOf(File(dir, "c${count++}.epub"), "<metadata>$meta</metadata><manifest>$items</manifest>", files))
        val a = """<item id="a" href="a.png" media-type="image/png"/>"""
        val b = """<item id="b" href="b.png" media-type="image/png" properties="cover-image"/>"""
        val c = """<item id="c" href="cover.png" media-type="image/png"/>"""
        // The meta cover wins over cover-image and over the file named cover, in whatever order
        // the items are listed.
        assertArrayEquals(named, cover("""<meta name="cover" content="a"/>""", c + b + a))
        assertArrayEquals(flagged, cover("", c + b + a))
        assertArrayEquals(byName, cover("", c + a))
        assertNull(cover("", a))
        // The meta cover points at text that is labelled image/png, and no cover comes back.
        assertNull(cover("""<meta name="cover" content="t"/>""", """<item id="t" href="t.xhtml" media-type="image/png"/>"""))
    }

    @Test
    fun `formats come from the extension and MP3 from its first bytes`() {
        // The extension's case does not matter, and an unknown extension gives null.
        assertEquals(
            listOf(BookFormat.EPUB, BookFormat.PDF, BookFormat.TXT, BookFormat.MP3, null),
            listOf("a.EPUB", "b.pdf", "c.Txt", "d.mp3", "e.doc").map { formatOf(File(it)) },
        )
        // An ID3 tag is accepted, and 0xFF followed by 0xFB passes while 0xFF followed by 0x1B
        // fails; the same two bytes without a third are refused.
        assertTrue(isMp3("ID3x".toByteArray()) && isMp3(byteArrayOf(-1, 0xFB.toByte(), 0)))
        assertFalse(isMp3(byteArrayOf(-1, 0x1B, 0)) || isMp3(byteArrayOf(-1, -5)))
    }
}
