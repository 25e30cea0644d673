package com.selnotra.bookboard.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.skia.Image as SkiaImage

/**
 * A library book: its cover (or a placeholder in the format's colour), title, author and format.
 * A click opens it; a null remove hides the Remove control.
 */
@Composable
internal fun LocalCard(book: LocalBook, palette: Palette, model: AppModel, remove: (() -> Unit)?) {
    // The cover is read and decoded on the IO pool; the card shows the placeholder until then.
    val cover by produceState<ImageBitmap?>(null, book.path) {
        value = withContext(Dispatchers.IO) { SavedCoverBytes(model, book).load()?.let(::decodeCover) }
    }
    BookCard(cover, book.title, book.author, formatColour(book.format), palette, onClick = { model.open(book) }) {
        Row(Modifier.padding(top = 6.dp).height(32.dp), verticalAlignment = Alignment.CenterVertically) {
            Tag(book.format.name, formatColour(book.format))
            Spacer(Modifier.weight(1f))
            if (remove != null) ReaderIcon(Glyph.CLOSE, "Remove", palette, onClick = remove)
        }
    }
}

/**
 * A book found online: its cover (or a placeholder in the source's colour), title, author and the
 * source's extra line. A click opens its details; a running download of it shows on the card.
 */
@Composable
internal fun RemoteCard(book: RemoteBook, palette: Palette, model: AppModel) {
    val cover = remoteCover(book.coverUrl)
    BookCard(cover, book.title, book.author, sourceColour(book.source), palette, onClick = { model.openDetail(book) }) {
        if (book.detail.isNotBlank()) Text(
            book.detail,
            color = palette.secondary,
            fontSize = 12.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Only one transfer runs at a time, and its key names the book it belongs to.
        if (model.downloadKey == book.key) {
            Text("Downloading…", modifier = Modifier.padding(top = 6.dp), color = palette.accent, fontSize = 12.sp)
            Progress(model.downloadProgress, palette, Modifier.padding(top = 4.dp))
        }
    }
}

/** The card both kinds of book share: cover, title and author, then [extra]. */
@Composable
private fun BookCard(
    cover: ImageBitmap?,
    title: String,
    author: String,
    colour: Color,
    palette: Palette,
    onClick: () -> Unit,
    extra: @Composable () -> Unit,
) {
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = palette.card, contentColor = palette.text),
    ) {
        Column(Modifier.padding(10.dp)) {
            Cover(cover, title, colour)
            Text(
                title,
                modifier = Modifier.padding(top = 8.dp),
                color = palette.text,
                fontWeight = FontWeight.SemiBold,
                fontSize = 14.sp,
                // Two lines always, so the cards of a row line up.
                minLines = 2,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                author.ifBlank { "Unknown author" },
                color = palette.secondary,
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            extra()
        }
    }
}

/** A dashboard book: the same card as a found book, at the row's fixed width. */
@Composable
internal fun HomeCard(book: RemoteBook, palette: Palette, model: AppModel) {
    Box(Modifier.width(148.dp)) {
        RemoteCard(book, palette, model)
    }
}

/** The title over a dashboard row or a search section. */
@Composable
internal fun SectionTitle(title: String, palette: Palette) {
    Text(title, color = palette.text, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
}

/**
 * A bar for a fraction from 0 to 1, or a running one when the fraction is unknown (below 0).
 */
@Composable
internal fun Progress(fraction: Float, palette: Palette, modifier: Modifier = Modifier) {
    if (fraction < 0f) {
        LinearProgressIndicator(modifier.fillMaxWidth(), color = palette.accent, trackColor = palette.accent.copy(alpha = 0.2f))
    } else {
        LinearProgressIndicator(
            progress = { fraction.coerceIn(0f, 1f) },
            modifier = modifier.fillMaxWidth(),
            color = palette.accent,
            trackColor = palette.accent.copy(alpha = 0.2f),
        )
    }
}

/**
 * A book's cover at 2:3, or the placeholder: one solid block in [colour] with the title on it.
 */
@Composable
internal fun Cover(cover: ImageBitmap?, title: String, colour: Color, modifier: Modifier = Modifier.fillMaxWidth()) {
    Box(
        modifier.aspectRatio(2f / 3f).clip(RoundedCornerShape(10.dp)).background(colour),
        contentAlignment = Alignment.Center,
    ) {
        if (cover != null) {
            Image(cover, contentDescription = title, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        } else {
            // The placeholder colours are all dark enough for white text.
            Text(
                title,
                modifier = Modifier.padding(12.dp),
                color = Color.White,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                maxLines = 5,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/** A short word on a solid rounded block, such as a book's format. */
@Composable
internal fun Tag(word: String, colour: Color) {
    Text(
        word,
        modifier = Modifier.clip(RoundedCornerShape(6.dp)).background(colour).padding(horizontal = 6.dp, vertical = 2.dp),
        color = Color.White,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

/** One colour for each format, so a shelf tells them apart at a glance. */
internal fun formatColour(format: BookFormat): Color = when (format) {
    BookFormat.EPUB -> Color(0xFF2F6FB0)
    BookFormat.PDF -> Color(0xFFB0412F)
    BookFormat.TXT -> Color(0xFF4F6B4E)
    BookFormat.MP3 -> Color(0xFF7A4F9E)
}

/** One colour for each online source. */
internal fun sourceColour(source: RemoteSource): Color = when (source) {
    RemoteSource.BOOKBOARD -> Color(0xFF2F6FB0)
    RemoteSource.GUTENBERG -> Color(0xFF8A5220)
    RemoteSource.ARCHIVE -> Color(0xFF3C6E4A)
}

/** The cover at [url], fetched and decoded on the IO pool; null until then, or when there is none. */
@Composable
internal fun remoteCover(url: String?): ImageBitmap? {
    val cover by produceState<ImageBitmap?>(null, url) {
        if (url == null) return@produceState
        // A cover that fails to arrive leaves the placeholder in place.
        value = withContext(Dispatchers.IO) { runCatching { coverArtBytes(url) }.getOrNull()?.let(::decodeCover) }
    }
    return cover
}

/** Decoded image bytes, or null for bytes that are not an image Skia reads. */
private fun decodeCover(bytes: ByteArray): ImageBitmap? =
    runCatching { SkiaImage.makeFromEncoded(bytes).toComposeImageBitmap() }.getOrNull()
