/*
 * Opens books through AppModel.openExternal, as for a file handed to the app, and checks the
 * reader session and the model's reading controls. The tests cover chapters and resumed places for
 * EPUB and TXT, PDF turning, rendering and text search, bookmarks, in-book search, saved settings,
 * MP3 playback, the key handlers, and the helpers paragraphFor and highlight. Books are written
 * into a @TempDir. A test that needs saved state builds a second model on the same home folder, so
 * a second open of the same file shows what the first model stored. Model state is touched through
 * onMain and awaited with waitUntil.
 */
package com.selnotra.bookboard.desktop

import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ReaderTest {
    /**
     * JUnit gives each test a new empty folder here, so files like notes.txt never carry over
     * between tests.
     */
    @TempDir
    lateinit var dir: File

    /** Two chapters with a picture between the second one's paragraphs. */
    private fun epub() = epubOf(
        File(dir, "rooms.epub"),
        """<metadata><dc:title>Two Rooms</dc:title></metadata>
           <manifest><item id="a" href="one.xhtml" media-type="application/xhtml+xml"/>
           <item id="b" href="two.xhtml" media-type="application/xhtml+xml"/></manifest>
           <spine><itemref idref="a"/><itemref idref="b"/></spine>""",
        mapOf(
            "OEBPS/one.xhtml" to "<html><body><h1>The Hall</h1><p>A long hall.</p><p>A door.</p></body></html>",
            "OEBPS/two.xhtml" to "<html><body><h1>The Garden</h1><p>Green.</p><img src=\"pic.png\"/><p>A pond.</p></body></html>",
            "OEBPS/pic.png" to pngOf(3, 2),
        ),
    )

    /**
     * The default text has two chapters of two paragraphs each. "apple" appears three times,
     * whatever its case: chapter 0 block 0, chapter 1 block 0, and chapter 1 block 1.
     */
    private fun txt(text: String = "Chapter 1\n\nAn apple fell.\n\nThen rain.\n\nChapter 2\n\nApple pie.\n\nThe end, apple.") =
        File(dir, "notes.txt").apply { writeText(text) }

    /** Opens [file] on [model] as the app does for a book handed to it, and waits for the reader. */
    private fun open(model: AppModel, file: File): ReaderSession {
        // The wait matches the reader's book path to this file, so a session still showing another
        // book does not end it.
        onMain { model.openExternal(file) }
        waitUntil(what = "the reader") { model.reader?.book?.path == file.absolutePath }
        return onMain { model.reader!! }
    }

    @Test
    fun `EPUB and TXT open in chapters and reopen where they were left`() {
        val home = freshHome()
        // Both books share one home folder; each gets a fresh model, so the reopen below must come
        // from the saved store.
        for ((file, titles) in listOf(epub() to listOf("The Hall", "The Garden"), txt() to listOf("Chapter 1", "Chapter 2"))) {
            val model = newModel(home)
            val session = open(model, file)
            assertEquals(titles, session.chapters.map { it.title })
            // turn(1) moves to the next chapter, index 1.
            onMain { model.turn(1) }
            // The list reports its first visible item: item 2 shows block 1 of the chapter.
            runBlocking(Dispatchers.Main) { TextPagesCollector(model, session.chapters[1]).emit(2) }
            // Leaving the reader stores the place, which the new model on the same home restores
            // as chapter 1, block 1.
            onMain { model.leaveReader() }
            val again = open(newModel(home), file)
            assertEquals(Place(1, 1, 0), onMain { again.place() })
        }
        // The EPUB's picture sits between its paragraphs.
        val garden = open(newModel(home), epub()).chapters[1]
        // The heading becomes the chapter title, so paragraphs holds only the two texts, and
        // blocks puts the picture between them at index 1.
        assertEquals(listOf("Green.", "A pond."), garden.paragraphs)
        assertTrue(garden.blocks[1] is Block.Picture)
    }

    @Test
    fun `a PDF turns and renders pages and finds text once its pages are indexed`() {
        val file = File(dir, "three.pdf")
        // Builds a three-page PDF with one line of text per page, in a standard Type 1 font at a
        // fixed position near the top.
        PDDocument().use { doc ->
            for (text in listOf("alpha page", "beta page", "gamma target")) {
                val page = PDPage().also(doc::addPage)
                PDPageContentStream(doc, page).use {
                    it.beginText()
                    it.setFont(PDType1Font.HELVETICA, 14f)
                    it.newLineAtOffset(72f, 700f)
                    it.showText(text)
                    it.endText()
                }
            }
            doc.save(file)
        }
        val model = newModel()
        val session = open(model, file)
        // The search below depends on the page index, so both the first image and the end of
        // indexing are awaited.
        waitUntil(what = "page 1 and the index") { session.pageImage != null && !session.indexing }
        val first = onMain { session.pageImage }
        onMain { model.turn(1) }
        // Compares by identity, so an image object left over from page 0 does not pass the wait.
        waitUntil(what = "page 2") { session.pageImage !== first && session.pageImage != null }
        assertEquals(1, onMain { session.page })
        // The match ignores case: "TARGET" finds "gamma target" on page index 2, and the session
        // jumps to that page.
        onMain { model.setBookQuery("TARGET") }
        assertEquals(1, onMain { session.hits.size })
        assertEquals(2, onMain { session.page })
        // Turning past the last page leaves the page at 2.
        onMain { model.turn(1) }
        assertEquals(2, onMain { session.page })
    }

    @Test
    fun `bookmarks toggle, jump, remove and are saved`() {
        val home = freshHome()
        val model = newModel(home)
        val session = open(model, txt())
        // The first mark is set at the start of chapter 0.
        onMain { model.toggleBookmark() }
        assertTrue(onMain { model.bookmarkedHere() })
        onMain { model.goToChapter(1) }
        // bookmarkedHere answers for the current place only, so it is false after moving to
        // chapter 1.
        assertFalse(onMain { model.bookmarkedHere() })
        onMain { model.toggleBookmark() }
        // Each bookmark's label is the title of its chapter, and the list is ordered by chapter.
        assertEquals(listOf("Chapter 1", "Chapter 2"), onMain { session.marks.map { it.label } })
        val anchor = onMain { session.anchor }
        // Jumping to a bookmark sets the chapter and raises session.anchor above the value taken
        // before the jump.
        onMain { model.goToBookmark(session.marks[0]) }
        assertEquals(0, onMain { session.chapter })
        assertTrue(onMain { session.anchor > anchor && model.bookmarkedHere() })
        // Through the list's remove button; toggling here again would unmark it the same way.
        onMain { BookmarkRemover(model)(0) }
        onMain { model.leaveReader() }
        // A fresh model on the same home reads back the marks, showing that the removal was saved.
        assertEquals(listOf("Chapter 2"), open(newModel(home), txt()).marks.map { it.label })
    }

    @Test
    fun `in-book search steps through hits in both directions and wraps`() {
        val model = newModel()
        val session = open(model, txt())
        // The query is trimmed and matched without case, so " APPLE " yields the three hits, and
        // the session jumps to the first one.
        onMain { model.setBookQuery(" APPLE ") }
        assertEquals(3, onMain { session.hits.size })
        assertEquals(Place(0, 0, 0), onMain { session.place() })
        onMain { model.stepHit(1) }
        assertEquals(Place(1, 0, 0), onMain { session.place() })
        // From hit 1, a step of -2 gives -1, which wraps to the last hit, 2, at chapter 1, block
        // 1.
        onMain { model.stepHit(-2) }
        assertEquals(2, onMain { session.hitIndex })
        assertEquals(Place(1, 1, 0), onMain { session.place() })
        // One letter finds nothing, and stepping then stays put.
        onMain { model.setBookQuery("a") }
        onMain { model.stepHit(1) }
        assertEquals(0, onMain { session.hits.size })
        assertEquals(Place(1, 1, 0), onMain { session.place() })
    }

    @Test
    fun `reading settings are saved and a new model starts with them`() {
        val home = freshHome()
        val model = newModel(home)
        onMain {
            // SAGE followed by one cycle gives SLATE, the theme expected after reload.
            model.usePageTheme(PageTheme.SAGE)
            model.cyclePageTheme()
            model.usePageFont(PageFont.MONO)
            model.usePageLeading(PageLeading.AIRY)
            model.useNight(true)
            // 40 is above the allowed range and is saved as 36.
            model.chooseFont(40)
            // flush writes the settings before the second model reads them.
            model.flush()
        }
        val again = newModel(home)
        assertEquals(PageTheme.SLATE, again.pageTheme)
        assertEquals(PageFont.MONO, again.pageFont)
        assertEquals(PageLeading.AIRY, again.pageLeading)
        assertTrue(again.night)
        assertEquals(36, again.fontSize)
        // The result falls below the range and is held at 14, the lowest size, the same bound
        // StoreTest expects when 9 is written.
        onMain { again.setFont(-30) }
        assertEquals(14, again.fontSize)
    }

    @Test
    fun `an MP3 plays through the sound line, holds when paused and seeks`() {
        // Copied into the temp folder so that the player's saved state concerns a file of this
        // test only.
        val file = File("stubs/audio.mp3").copyTo(File(dir, "talk.mp3"))
        val model = newModel()
        open(model, file)
        // The clock must show more than 0:00, so some audio has really been played.
        waitUntil(what = "the clock to pass a second") { model.audioPlaying && model.audioElapsed != "0:00" }
        assertTrue(onMain { model.audioFraction > 0f && model.audioTotal != "0:00" })
        onMain { model.toggleAudio() }
        // A frame already on its way to the line may still land.
        Thread.sleep(300)
        val held = onMain { model.audioFraction }
        Thread.sleep(700)
        // After the settle time, 700 ms more must pass with the position unchanged while paused.
        assertEquals(held, onMain { model.audioFraction })
        onMain {
            // Seeking to the middle and resuming in one step puts the position between 0.5 and 0.7
            // shortly after.
            model.seekFraction(0.5f)
            model.toggleAudio()
        }
        waitUntil(what = "playback from the middle") { model.audioFraction in 0.5f..0.7f }
        // whole is the total length shown for the complete file, the target for the growing part
        // below.
        val whole = onMain { model.audioTotal }

        // A recording still being written: the size the download reports grows its total to the whole length.
        val part = File(dir, "part.mp3").apply { writeBytes(file.readBytes().copyOf(file.length().toInt() / 4)) }
        // Opened as streaming with a size equal to the part, so the first total is shorter than
        // whole; finished returning false keeps it open for growth.
        model.audioEngine.open(part, part.length(), streaming = true, finished = { false })
        waitUntil(what = "the part's length") { model.audioTotal != whole && model.audioTotal != "0:00" }
        // Reporting the full size lets the total grow to match the complete file.
        model.audioEngine.noteSize(file.length())
        waitUntil(what = "the whole length") { model.audioTotal == whole }

        // A 4-second MPEG-2 file (22,050 Hz, 576 samples a frame) shows its real length, and its clock keeps real time.
        val slow = File(javaClass.getResource("/tone-22k.mp3")!!.toURI()).copyTo(File(dir, "tone.mp3"))
        val started = System.nanoTime()
        open(model, slow)
        // Reaching 0:02 must take more than 1.5 s of wall time, so the clock cannot run faster
        // than the audio.
        waitUntil(what = "two seconds on the clock") { model.audioElapsed == "0:02" }
        assertTrue(System.nanoTime() - started > 1_500_000_000L)
        assertEquals("0:04", onMain { model.audioTotal })
        // flush saves state before the test ends while playback may still be running.
        onMain { model.flush() }
    }

    /**
     * Building a KeyEvent from a key and a type needs this opt-in, since that constructor is
     * internal in Compose.
     */
    @OptIn(InternalComposeUiApi::class)
    @Test
    fun `the reader's and the player's keys move the model`() {
        val model = newModel()
        open(model, epub())
        // press calls a handler on the UI thread with a key-down event and returns whether the
        // handler used the key.
        val press = { handler: (KeyEvent) -> Boolean, key: Key -> onMain { handler(KeyEvent(key, KeyEventType.KeyDown)) } }
        val reader = ReaderScreenKeyHandler(model)
        val theme = onMain { model.pageTheme }
        // Right turns to chapter 1, B marks it, T changes the theme, Equals raises the font to 19,
        // and F opens the book search; each press must be handled.
        for (key in listOf(Key.DirectionRight, Key.B, Key.T, Key.Equals, Key.F)) assertTrue(press(reader, key))
        onMain {
            assertEquals(1, model.reader!!.place().chapter)
            assertTrue(model.bookmarkedHere())
            assertNotEquals(theme, model.pageTheme)
            assertEquals(19, model.fontSize)
            assertTrue(model.readerSearch)
        }
        // While the search is open a letter goes on to its field; Esc closes it.
        assertFalse(press(reader, Key.B))
        assertTrue(press(reader, Key.Escape))
        assertFalse(onMain { model.readerSearch })

        open(model, File("stubs/audio.mp3").copyTo(File(dir, "keys.mp3")))
        val player = AudioPlayerKeyHandler(model)
        waitUntil(what = "playback") { model.audioPlaying }
        // Space toggles playback; the player thread stops afterwards, so the pause is awaited
        // rather than read at once.
        assertTrue(press(player, Key.Spacebar))
        waitUntil(what = "the pause") { !model.audioPlaying }
        press(player, Key.Spacebar)
        waitUntil(what = "playback again") { model.audioPlaying }
        onMain { model.flush() }
    }

    @Test
    fun `a block maps to its paragraph`() {
        val picture = Block.Picture(pngOf(1))
        val text = listOf("one", "two", "three")
        // The blocks are picture, "one", "two", picture, "three", picture, so pictures sit at the
        // start, in the middle and at the end.
        val chapter = Chapter("c", text, listOf(picture, Block.Text("one"), Block.Text("two"), picture, Block.Text("three"), picture))
        // A text block maps to its own paragraph, a picture to the next paragraph, and a picture
        // at the end or an index past the last block (6) to the last paragraph, 2.
        assertEquals(listOf(0, 0, 1, 2, 2, 2, 2), (0..6).map { paragraphFor(chapter, it) })
        // With no block list given, block i is paragraph i, so 2 maps to 2.
        assertEquals(2, paragraphFor(Chapter("t", text), 2))
        // A chapter with no paragraphs maps any block to 0.
        assertEquals(0, paragraphFor(Chapter("p", emptyList(), listOf(picture)), 1))
    }

    @Test
    fun `highlight marks what the search finds`() {
        val palette = palette(PageTheme.PAPER, false)
        // The query is trimmed and matched without case, including inside words: "APPLE" in
        // "APPLESAUCE" is marked as 17 until 22.
        val marked = highlight("Apple, apple and APPLESAUCE", " apple ", palette)
        assertEquals("Apple, apple and APPLESAUCE", marked.text)
        assertEquals(listOf(0 until 5, 7 until 12, 17 until 22), marked.spanStyles.map { it.start until it.end })
        // Matches do not overlap: in "aaa", "aa" is marked once, at 0 until 2, and the search goes
        // on from index 2.
        assertEquals(listOf(0 until 2), highlight("aaa", "aa", palette).spanStyles.map { it.start until it.end })
        // A one-letter query marks nothing, just as setBookQuery("a") finds no hits.
        assertTrue(highlight("a b a", "a", palette).spanStyles.isEmpty())
    }
}
