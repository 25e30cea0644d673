/*
 * Draws an open book from the state in AppModel and ReaderSession: an audiobook gets the player;
 * any other book gets a focusable column of top bar, optional search bar, the page (PDF image or
 * chapter text) with side panels layered over it, and bottom bar. The composables read that state
 * and write every change back to the model. Focus moves between the page and the search field as
 * readerSearch changes. The helpers at the end translate between paragraphs, blocks and list
 * items, where item 0 is the chapter title and item i + 1 shows block i.
 */
package com.selnotra.bookboard.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt
import org.jetbrains.skia.Image as SkiaImage

/**
 * The open book: the player for an audiobook, otherwise the page (a PDF page
 * image or the current chapter's text) between the top bar and the progress
 * bar, with the chapters, bookmarks and tune panels over it.
 */
@Composable
fun ReaderScreen(model: AppModel, session: ReaderSession) {
    // Worked out again on each recomposition from the model's theme and night flag, so a change in
    // the tune panel recolours every part below at once.
    val palette = palette(model.pageTheme, model.night)
    // An audiobook session replaces the whole reading view; the early return skips the focus
    // targets, panels and bars below.
    if (session.audio != null) {
        AudioPlayer(model, session, palette)
        return
    }
    // Two focus targets: root is the page column that takes the reader's keys, field is the search
    // box; the effect below moves focus between them.
    val root = remember { FocusRequester() }
    val field = remember { FocusRequester() }
    // Keys go to the page again whenever the search closes; an open search takes the typing.
    LaunchedEffect(session, model.readerSearch) {
        // The effect also runs again for a new session, so opening another book puts focus back on
        // the page or on the open search box.
        if (model.readerSearch) field.requestFocus() else root.requestFocus()
    }
    // onPreviewKeyEvent sees each key before any child does, the search field included; the
    // handler is remembered per model so it is not rebuilt on every recomposition, and
    // focusRequester sits before focusable so root can focus this column.
    Column(
        Modifier
            .fillMaxSize()
            .background(palette.bg)
            .focusRequester(root)
            .onPreviewKeyEvent(remember(model) { ReaderScreenKeyHandler(model) })
            .focusable(),
    ) {
        ReaderTopBar(model, session, palette)
        if (model.readerSearch) ReaderSearchBar(model, session, palette, field)
        // The Box layers its children: the page first, then the panels drawn over it; weight(1f)
        // gives it the height the two bars leave.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            if (session.pdf != null) PdfPage(session, palette) else TextPages(model, session, palette)
            if (model.showChapters) ReaderPanel("Chapters", palette, onClose = { model.showChapters = false }) {
                val titles = session.chapters.map { it.title }
                // Titles are mapped from the session's chapters in order, so a row index is a
                // chapter index; the current chapter index goes to the row builder with them.
                ReaderList(titles, ReaderListItem(titles, session.chapter, palette, onPick = ChapterJumpHandler(model), onRemove = null))
            }
            if (model.showBookmarks) ReaderPanel("Bookmarks", palette, onClose = { model.showBookmarks = false }) {
                val labels = session.marks.map { it.label }
                // With no bookmarks this note shows above a list that has no rows.
                if (labels.isEmpty()) Text("No bookmarks yet. Press B to mark this place.", color = palette.secondary, fontSize = 14.sp)
                // labels is mapped from session.marks in order, so a row index picks the matching
                // bookmark; the lambda reads session.marks when a row is clicked, not when it is
                // built.
                val onPick = { index: Int -> model.goToBookmark(session.marks[index]) }
                // -1 stands where the chapter panel passes the current chapter; it is no valid row
                // index.
                ReaderList(labels, ReaderListItem(labels, -1, palette, onPick = onPick, onRemove = BookmarkRemover(model)))
            }
            // Drawn last in the Box, so the tune panel sits over the page and over either side
            // panel, pinned to the top-right corner.
            if (model.readerTune) TunePanel(model, session, palette, Modifier.align(Alignment.TopEnd))
        }
        ReaderBottomBar(model, session, palette)
    }
}

/** Back, the title, and the switches for the panels, the bookmark and the search. */
@Composable
private fun ReaderTopBar(model: AppModel, session: ReaderSession, palette: Palette) {
    Row(
        Modifier.fillMaxWidth().background(palette.card).padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ReaderIcon(Glyph.BACK, "Back", palette, onClick = { model.leaveReader() })
        Text(
            session.book.title,
            color = palette.text,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
        // A PDF has no chapter list.
        if (session.pdf == null) ReaderIcon(Glyph.CHAPTERS, "Chapters", palette, active = model.showChapters, onClick = {
            model.showChapters = !model.showChapters
            model.showBookmarks = false
        })
        // Each panel switch also turns the other panel off, so from this bar the two side panels
        // never open together.
        ReaderIcon(Glyph.BOOKMARK, "Bookmarks", palette, active = model.showBookmarks, onClick = {
            model.showBookmarks = !model.showBookmarks
            model.showChapters = false
        })
        // Same glyph as the panel switch, but this one toggles a bookmark at the current place;
        // its label and lit state both follow bookmarkedHere.
        ReaderIcon(Glyph.BOOKMARK, if (model.bookmarkedHere()) "Marked" else "Mark", palette, active = model.bookmarkedHere(), onClick = { model.toggleBookmark() })
        // Toggling search also closes the tune panel; the focus effect in ReaderScreen follows
        // readerSearch.
        ReaderIcon(Glyph.SEARCH, "Search", palette, active = model.readerSearch, onClick = {
            model.readerSearch = !model.readerSearch
            model.readerTune = false
        })
        // The tune switch leaves search as it is; only the search switch closes the tune panel.
        ReaderIcon(Glyph.TUNE, "Text", palette, active = model.readerTune, onClick = { model.readerTune = !model.readerTune })
    }
}

/** The in-book search: the query, "hit / hits" and the steps between hits. */
@Composable
private fun ReaderSearchBar(model: AppModel, session: ReaderSession, palette: Palette, field: FocusRequester) {
    Row(
        Modifier.fillMaxWidth().background(palette.card).padding(horizontal = 12.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The field shows session.query and hands each edit to setBookQuery, so the text on screen
        // changes only once the model writes the new query into the session.
        BasicTextField(
            value = session.query,
            onValueChange = { model.setBookQuery(it) },
            singleLine = true,
            textStyle = TextStyle(color = palette.text, fontSize = 15.sp),
            cursorBrush = SolidColor(palette.accent),
            modifier = Modifier
                .weight(1f)
                .clip(RoundedCornerShape(10.dp))
                .background(palette.bg)
                .padding(horizontal = 12.dp, vertical = 8.dp)
                .focusRequester(field),
            decorationBox = { inner ->
                Box {
                    // The placeholder is drawn under the inner field and only while the query is
                    // empty.
                    if (session.query.isEmpty()) Text("Search in this book", color = palette.secondary, fontSize = 15.sp)
                    inner()
                }
            },
        )
        if (session.indexing) Text("Indexing pages…", color = palette.secondary, fontSize = 13.sp)
        val count = session.hits.size
        // hitIndex is zero-based, so the first of 5 hits reads 1 / 5; with no hits the bar reads 0
        // / 0 whatever hitIndex holds.
        Text(if (count == 0) "0 / 0" else "${session.hitIndex + 1} / $count", color = palette.secondary, fontSize = 13.sp)
        ReaderIcon(Glyph.PREVIOUS, "Previous", palette, onClick = { model.stepHit(-1) })
        ReaderIcon(Glyph.NEXT, "Next", palette, onClick = { model.stepHit(1) })
    }
}

/** The current chapter: its title, then its blocks, in the reading settings' type and column. */
@Composable
private fun TextPages(model: AppModel, session: ReaderSession, palette: Palette) {
    // A chapter index outside the list draws nothing instead of throwing.
    val chapter = session.chapters.getOrNull(session.chapter) ?: return
    // A new chapter gets a new list, opened at the remembered paragraph.
    val listState = remember(session, session.chapter) { LazyListState(itemForParagraph(chapter, session.paragraph)) }
    // Runs again whenever session.anchor changes, so a jump that keeps the same chapter still
    // moves the list; the paragraph is read when the effect runs.
    LaunchedEffect(listState, session.anchor) { listState.scrollToItem(itemForParagraph(chapter, session.paragraph)) }
    // Every change of the top visible item index goes to TextPagesCollector; the collection lives
    // as long as this listState, so a new chapter starts a new one.
    LaunchedEffect(listState) { snapshotFlow { listState.firstVisibleItemIndex }.collect(TextPagesCollector(model, chapter)) }
    val family = when (model.pageFont) {
        PageFont.SERIF -> FontFamily.Serif
        PageFont.SANS -> FontFamily.SansSerif
        PageFont.MONO -> FontFamily.Monospace
    }
    // Added to the font size to give the line height in sp: at size 18 with EASY the title's line
    // height is 18 + 8 + 6 = 32 sp.
    val leading = when (model.pageLeading) {
        PageLeading.TIGHT -> 2
        PageLeading.EASY -> 6
        PageLeading.AIRY -> 12
    }
    val column = when (model.pageWidth) {
        PageWidth.COMFORT -> 760.dp
    }
    val blocks = chapter.blocks
    val page = TextPageItem(blocks, session, palette, model, leading, family)
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        // The list is at most the column width and fills narrower windows; the Box's TopCenter
        // keeps a capped list in the middle.
        LazyColumn(state = listState, modifier = Modifier.fillMaxHeight().widthIn(max = column).fillMaxWidth()) {
            // The title is list item 0, which itemForParagraph counts on when it maps paragraphs
            // to items.
            item {
                Text(
                    chapter.title,
                    color = palette.text,
                    fontSize = (model.fontSize + 8).sp,
                    fontFamily = family,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = (model.fontSize + 8 + leading).sp,
                    modifier = Modifier.padding(start = 24.dp, end = 28.dp, top = 28.dp, bottom = 18.dp),
                )
            }
            // Block i is list item i + 1; no key is given, so items are identified by position.
            items(blocks.size, contentType = TextPagesContentType(blocks)) { index -> with(page) { invoke(index) } }
        }
    }
}

/** The rendered PDF page at the session's zoom; 1 shows a point of the page as one dp. */
@Composable
private fun PdfPage(session: ReaderSession, palette: Palette) {
    // A null image means the page is still being rendered; the note shows until the session
    // supplies it.
    val image = session.pageImage
    if (image == null) {
        Text("Rendering page…", color = palette.secondary, modifier = Modifier.fillMaxSize().padding(24.dp))
        return
    }
    // Each page opens at its top.
    val vertical = remember(session.page) { ScrollState(0) }
    // The horizontal scroll is not keyed on the page, so its offset carries over from page to
    // page.
    Box(
        Modifier.fillMaxSize().verticalScroll(vertical).horizontalScroll(rememberScrollState()),
        contentAlignment = Alignment.TopCenter,
    ) {
        // Pages are rendered at 130 dpi; a point is 1/72 inch.
        val width = image.width * 72f / 130f * session.zoom
        // From the width line above: a render 1105 pixels wide at zoom 1 gives 1105 × 72 / 130 =
        // 612 dp, and at zoom 2 it gives 1224 dp; FillWidth scales the height to keep the page's
        // proportions.
        Image(
            bitmap = image,
            contentDescription = "Page ${session.page + 1}",
            contentScale = ContentScale.FillWidth,
            modifier = Modifier.padding(16.dp).width(width.dp),
        )
    }
}

/** Previous and next, the progress slider, and where in the book this is. */
@Composable
private fun ReaderBottomBar(model: AppModel, session: ReaderSession, palette: Palette) {
    Row(
        Modifier.fillMaxWidth().background(palette.card).padding(horizontal = 12.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ReaderIcon(Glyph.PREVIOUS, "Previous", palette, onClick = { model.turn(-1) })
        // The slider shows session.fraction() and seeks the model only when the drag ends.
        SeekSlider(session.fraction(), palette, Modifier.weight(1f)) { model.seekFraction(it) }
        val pdf = session.pdf
        val where = if (pdf != null) {
            "Page ${session.page + 1} of ${pdf.pageCount}"
        } else {
            // A result of 0 or below reads "under a minute left".
            val left = minutesLeft(session.chapters, session.chapter, session.paragraph)
            "Chapter ${session.chapter + 1} of ${session.chapters.size} · " + if (left > 0) "$left min left" else "under a minute left"
        }
        Text(where, color = palette.secondary, fontSize = 13.sp)
        ReaderIcon(Glyph.NEXT, "Next", palette, onClick = { model.turn(1) })
    }
}

/** A slider that follows [value] and seeks once, when the drag or click ends. */
@Composable
private fun SeekSlider(value: Float, palette: Palette, modifier: Modifier, seek: (Float) -> Unit) {
    // Null while idle; during a drag it holds the thumb's position.
    var drag by remember { mutableStateOf<Float?>(null) }
    // While drag holds a value the thumb shows it instead of value, so updates from the model do
    // not pull the thumb away mid-drag; the seek runs once at the end, and clearing drag lets the
    // slider follow value again; a finish with no change seeks nothing.
    Slider(
        value = drag ?: value,
        onValueChange = { drag = it },
        onValueChangeFinished = {
            drag?.let(seek)
            drag = null
        },
        colors = sliderColors(palette),
        modifier = modifier,
    )
}

/** A slider in the page's colours. */
@Composable
private fun sliderColors(palette: Palette) = SliderDefaults.colors(
    thumbColor = palette.accent,
    activeTrackColor = palette.accent,
    inactiveTrackColor = palette.secondary.copy(alpha = 0.3f),
    activeTickColor = palette.onAccent,
    inactiveTickColor = palette.secondary,
)

/** A panel down the page's left side, with a title and a close button. */
@Composable
private fun ReaderPanel(title: String, palette: Palette, onClose: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // The shadow comes before the background so it falls outside the card; the width is fixed at
    // 340 dp whatever the window size.
    Column(
        Modifier.fillMaxHeight().width(340.dp).shadow(8.dp).background(palette.card).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(title, color = palette.text, fontWeight = FontWeight.SemiBold, fontSize = 17.sp, modifier = Modifier.weight(1f))
            ReaderIcon(Glyph.CLOSE, "Close", palette, onClick = onClose)
        }
        content()
    }
}

/** A list of titles drawn by [row]. */
@Composable
private fun ReaderList(titles: List<String>, row: ReaderListItem) {
    LazyColumn {
        // ReaderListContentType gives null for every row, so all rows share one content type; no
        // key is given, so rows are identified by position.
        @Suppress("UNCHECKED_CAST")
        items(titles.size, contentType = ReaderListContentType(titles), itemContent = row as @Composable LazyItemScope.(Int) -> Unit)
    }
}

/** Text size, page colour, font, line spacing, night, and a PDF's zoom. */
@Composable
private fun TunePanel(model: AppModel, session: ReaderSession, palette: Palette, modifier: Modifier) {
    // The first padding keeps the panel off the page edges, the last one pads its contents inside
    // the card.
    Column(
        modifier.padding(12.dp).width(380.dp).shadow(8.dp, RoundedCornerShape(14.dp)).background(palette.card).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // A PDF gets only zoom; a text book gets size, font and line spacing; theme and night
        // follow for both.
        if (session.pdf != null) {
            // The zoom shows as a rounded percentage: 1.25 reads "Zoom 125%".
            Text("Zoom ${(session.zoom * 100).roundToInt()}%", color = palette.text, fontSize = 14.sp)
            // Unlike SeekSlider, every value during a drag goes straight to ZoomHandler, within
            // 0.8 to 2.4.
            Slider(
                value = session.zoom,
                onValueChange = ZoomHandler(model),
                valueRange = 0.8f..2.4f,
                colors = sliderColors(palette),
            )
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Text size ${model.fontSize}", color = palette.text, fontSize = 14.sp, modifier = Modifier.weight(1f))
                // The buttons step the size by one either way.
                ReaderIcon(Glyph.TUNE, "Smaller", palette, onClick = { model.setFont(-1) })
                ReaderIcon(Glyph.TUNE, "Larger", palette, onClick = { model.setFont(1) })
            }
            // 21 steps between 14 and 36 give 23 stops, one for each whole size; rounding hands
            // chooseFont a whole number.
            Slider(
                value = model.fontSize.toFloat(),
                onValueChange = { model.chooseFont(it.roundToInt()) },
                valueRange = 14f..36f,
                steps = 21,
                colors = sliderColors(palette),
            )
            TuneChoices(PageFont.entries, model.pageFont, palette) { model.usePageFont(it) }
            TuneChoices(PageLeading.entries, model.pageLeading, palette) { model.usePageLeading(it) }
        }
        // Theme choices show for PDFs and text books alike.
        TuneChoices(PageTheme.entries, model.pageTheme, palette) { model.usePageTheme(it) }
        ReaderIcon(Glyph.TUNE, "Night", palette, active = model.night, onClick = { model.useNight(!model.night) })
    }
}

/** One row of a setting's choices, the current one lit. */
@Composable
private fun <T : Enum<T>> TuneChoices(choices: List<T>, current: T, palette: Palette, choose: (T) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        for (choice in choices) {
            // An enum name becomes a label with only its first letter capital: SEPIA reads Sepia.
            val label = choice.name.lowercase().replaceFirstChar { it.uppercase() }
            ReaderIcon(Glyph.TUNE, label, palette, active = choice == current, onClick = { choose(choice) })
        }
    }
}

/** The audiobook player: cover, title, the seek slider and clock, and the transport. */
@Composable
private fun AudioPlayer(model: AppModel, session: ReaderSession, palette: Palette) {
    // The player takes keys through onKeyEvent on its own focused column; it has no text field to
    // share them with.
    val root = remember { FocusRequester() }
    LaunchedEffect(session) { root.requestFocus() }
    Column(
        Modifier
            .fillMaxSize()
            .background(palette.bg)
            .focusRequester(root)
            .onKeyEvent(remember(model) { AudioPlayerKeyHandler(model) })
            .focusable()
            .padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(Modifier.fillMaxWidth()) { ReaderIcon(Glyph.BACK, "Back", palette, onClick = { model.leaveReader() }) }
        Spacer(Modifier.height(24.dp))
        val bytes = model.audioCoverBytes
        // Decoded once per set of cover bytes; if decoding throws, runCatching gives null and the
        // plain square shows instead.
        val cover = remember(bytes) { bytes?.let { runCatching { SkiaImage.makeFromEncoded(it).toComposeImageBitmap() }.getOrNull() } }
        if (cover != null) {
            Image(cover, "Cover", Modifier.size(280.dp).clip(RoundedCornerShape(16.dp)), contentScale = ContentScale.Crop)
        } else {
            // No cover: a plain square with a word.
            Box(Modifier.size(280.dp).clip(RoundedCornerShape(16.dp)).background(palette.accent), contentAlignment = Alignment.Center) {
                Text("Audiobook", color = palette.onAccent, fontSize = 20.sp)
            }
        }
        Spacer(Modifier.height(20.dp))
        Text(session.book.title, color = palette.text, fontSize = 22.sp, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
        // A blank author leaves out the whole line rather than showing an empty one.
        if (session.book.author.isNotBlank()) Text(session.book.author, color = palette.secondary, fontSize = 15.sp)
        Spacer(Modifier.height(16.dp))
        Column(Modifier.widthIn(max = 560.dp).fillMaxWidth()) {
            // The same SeekSlider as the text page, here following audioFraction, so the audio
            // seeks once when the drag ends.
            SeekSlider(model.audioFraction, palette, Modifier.fillMaxWidth()) { model.seekFraction(it) }
            Row {
                Text(model.audioElapsed, color = palette.secondary, fontSize = 13.sp, modifier = Modifier.weight(1f))
                Text(model.audioTotal, color = palette.secondary, fontSize = 13.sp)
            }
        }
        Spacer(Modifier.height(12.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // Each side button moves the audio by 15 seconds, back or forward.
            ReaderIcon(Glyph.PREVIOUS, "−15 s", palette, onClick = { model.skipAudio(-15) })
            // One button takes the Play or Pause glyph according to audioPlaying; both call
            // toggleAudio.
            if (model.audioPlaying) ReaderIcon(Glyph.PAUSE, "Pause", palette, active = true, onClick = { model.toggleAudio() })
            else ReaderIcon(Glyph.PLAY, "Play", palette, active = true, onClick = { model.toggleAudio() })
            ReaderIcon(Glyph.NEXT, "+15 s", palette, onClick = { model.skipAudio(15) })
        }
        Spacer(Modifier.height(12.dp))
        if (model.audioBuffering) Text("Buffering…", color = palette.secondary, fontSize = 13.sp)
        if (model.streaming) {
            // A negative progress means the size is unknown: the text reads "Downloading…" and the
            // bar runs without a fill; 0.426 reads "Downloading 43%".
            val progress = model.streamProgress
            Text("Downloading" + if (progress >= 0f) " ${(progress * 100).roundToInt()}%" else "…", color = palette.secondary, fontSize = 13.sp)
            val track = Modifier.width(240.dp).padding(top = 6.dp)
            if (progress >= 0f) LinearProgressIndicator(progress = { progress }, modifier = track, color = palette.accent)
            else LinearProgressIndicator(modifier = track, color = palette.accent)
        }
    }
}

/** [text] with every match of [query] marked in the palette's accent, by the search's own rule. */
fun highlight(text: String, query: String, palette: Palette): AnnotatedString {
    // As in findTextHits: the query is trimmed, needs two characters, matches in any case and
    // matches never overlap.
    val needle = query.trim()
    if (needle.length < 2) return AnnotatedString(text)
    return buildAnnotatedString {
        // The whole text goes in first so the styles below can mark ranges of it.
        append(text)
        var from = 0
        while (from < text.length) {
            // Each search starts at the end of the last match: in "aaaa" the needle "aa" marks 0
            // to 2 and 2 to 4, never 1 to 3.
            val at = text.indexOf(needle, from, ignoreCase = true)
            if (at < 0) break
            addStyle(SpanStyle(background = palette.accent.copy(alpha = 0.28f)), at, at + needle.length)
            from = at + needle.length
        }
    }
}

/**
 * The paragraph of [chapter] that the block at [index] belongs to: a text block is its own
 * paragraph, a picture goes with the paragraph after it (the last one at a chapter's end).
 */
fun paragraphFor(chapter: Chapter, index: Int): Int {
    // Counts the text blocks before index: for blocks [picture, text, text], index 0 gives 0, so
    // the picture goes with paragraph 0, and index 2 gives 1; a negative index counts nothing.
    val before = chapter.blocks.take(index.coerceAtLeast(0)).count { it is Block.Text }
    // The count is capped at the last paragraph: for [text, text, picture] with two paragraphs,
    // index 2 counts 2 and is capped to 1; no paragraphs gives 0.
    return before.coerceAtMost((chapter.paragraphs.size - 1).coerceAtLeast(0))
}

/**
 * The list item to scroll to for [paragraph]: item 0 is the chapter title, item i + 1 shows
 * block i. The first paragraph shows the title; any other lands on its first block, so a
 * picture before it stays in view.
 */
internal fun itemForParagraph(chapter: Chapter, paragraph: Int): Int {
    // Paragraph 0, and any negative paragraph, opens on the title item.
    if (paragraph <= 0) return 0
    var texts = 0
    // For [text, picture, text], paragraph 1: block 0 raises the count to 1, then at block 1 the
    // count has reached 1, so the result is item 2, the picture just before that paragraph.
    for ((index, block) in chapter.blocks.withIndex()) {
        // The check comes before this block is counted, so the first block after the paragraph-th
        // text block is returned, whether it is text or a picture.
        if (texts >= paragraph) return index + 1
        if (block is Block.Text) texts++
    }
    // Past the chapter's end: its last block.
    return chapter.blocks.size
}
