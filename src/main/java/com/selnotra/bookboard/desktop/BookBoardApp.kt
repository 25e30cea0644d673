package com.selnotra.bookboard.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The window's content. The update gate stands in front of everything; once it is open, the
 * reader fills the window while a book is open, and otherwise the bar above the page the model
 * is on, with a book's details over that page. A message and the remove question sit on top.
 */
@Composable
fun BookBoardApp(model: AppModel, window: ComposeWindow) {
    // The chrome keeps the paper colours by day; night mode darkens it with the reader.
    val palette = palette(PageTheme.PAPER, model.night)
    MaterialTheme(colorScheme = chromeColours(palette, model.night)) {
        Surface(Modifier.fillMaxSize(), color = palette.bg, contentColor = palette.text) {
            when (model.updateGate) {
                UpdateGate.CHECKING -> UpdateWait(palette)
                UpdateGate.REQUIRED -> UpdateRequired(model, palette)
                UpdateGate.OPEN -> Shell(model, window, palette)
            }
        }
    }
}

/** The open app: the reader, or the bar and a page; the message and the remove question over both. */
@Composable
private fun Shell(model: AppModel, window: ComposeWindow, palette: Palette) {
    Box(Modifier.fillMaxSize()) {
        val session = model.reader
        if (session != null) {
            ReaderScreen(model, session)
        } else {
            Column(Modifier.fillMaxSize()) {
                TopBar(model, palette)
                model.opening?.let { BusyLine("Opening “$it”…", -1f, palette) }
                model.downloadTitle?.let { BusyLine("Downloading “$it”", model.downloadProgress, palette) }
                Box(Modifier.weight(1f).fillMaxWidth()) {
                    when {
                        // Sign-in can be asked for from a book's details, so it shows over them.
                        model.page == DeskPage.LOGIN -> LoginPage(model, palette)
                        model.detail != null -> DetailPage(model, palette)
                        model.page == DeskPage.LIBRARY -> LibraryPage(model, window, palette)
                        model.page == DeskPage.SEARCH -> SearchPage(model, palette)
                        model.page == DeskPage.DASHBOARD -> DashboardPage(model, palette)
                        else -> AccountPage(model, palette)
                    }
                }
            }
        }
        model.status?.let { StatusMessage(it, model, palette, Modifier.align(Alignment.BottomCenter)) }
    }
    model.pendingRemove?.let { RemoveDialog(it, model, palette) }
}

/** The pages, in the order a user meets them, and the night switch. */
@Composable
private fun TopBar(model: AppModel, palette: Palette) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("BookBoard", color = palette.accent, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.width(16.dp))
        ReaderIcon(Glyph.HOME, "Dashboard", palette, onClick = model::showDashboard, active = model.page == DeskPage.DASHBOARD)
        ReaderIcon(Glyph.LIBRARY, "Library", palette, onClick = model::showLibrary, active = model.page == DeskPage.LIBRARY)
        ReaderIcon(Glyph.SEARCH, "Search", palette, onClick = model::askSearch, active = model.page == DeskPage.SEARCH)
        ReaderIcon(
            Glyph.ACCOUNT,
            "Account",
            palette,
            onClick = model::showAccount,
            active = model.page == DeskPage.ACCOUNT || model.page == DeskPage.LOGIN,
        )
        Spacer(Modifier.weight(1f))
        ReaderIcon(Glyph.NIGHT, "Night", palette, onClick = { model.useNight(!model.night) }, active = model.night)
    }
}

/** One line of work in progress with its bar; a fraction below 0 means not known yet. */
@Composable
private fun BusyLine(line: String, fraction: Float, palette: Palette) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 4.dp)) {
        Text(line, color = palette.secondary, fontSize = 13.sp)
        Progress(fraction, palette, Modifier.padding(top = 4.dp))
    }
}

/** The model's message, until the user dismisses it. */
@Composable
private fun StatusMessage(text: String, model: AppModel, palette: Palette, modifier: Modifier) {
    Row(
        modifier
            .padding(20.dp)
            .widthIn(max = 640.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(palette.text)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text, color = palette.bg, fontSize = 14.sp, modifier = Modifier.weight(1f, fill = false))
        Spacer(Modifier.width(12.dp))
        ReaderIcon(Glyph.CLOSE, "Dismiss", palette, onClick = { model.status = null })
    }
}

/** Asks before a book leaves the library; a downloaded copy is deleted with it. */
@Composable
private fun RemoveDialog(book: LocalBook, model: AppModel, palette: Palette) {
    AlertDialog(
        onDismissRequest = { model.pendingRemove = null },
        confirmButton = {
            TextButton(onClick = remember(model) { ConfirmRemoveAction(model) }) { Text("Remove", color = palette.accent) }
        },
        dismissButton = {
            TextButton(onClick = { model.pendingRemove = null }) { Text("Cancel", color = palette.text) }
        },
        title = { Text("Remove “${book.title}”?") },
        text = {
            Text(
                if (book.downloaded) "The downloaded copy is deleted from this computer."
                else "The book leaves the library; the file itself stays where it is.",
            )
        },
        containerColor = palette.card,
        titleContentColor = palette.text,
        textContentColor = palette.secondary,
    )
}

/** The plain wait while the update check runs. */
@Composable
private fun UpdateWait(palette: Palette) {
    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Checking for updates…", color = palette.secondary, fontSize = 15.sp)
        Progress(-1f, palette, Modifier.padding(top = 12.dp).width(240.dp))
    }
}

/** A required release installing itself, or why it could not, with Retry. */
@Composable
private fun UpdateRequired(model: AppModel, palette: Palette) {
    Column(
        Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("An update is required", color = palette.text, fontSize = 24.sp, fontWeight = FontWeight.SemiBold)
        Text(
            "BookBoard ${model.updateRelease?.version.orEmpty()} must be installed before the app opens.",
            modifier = Modifier.padding(top = 8.dp),
            color = palette.secondary,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(20.dp))
        val error = model.updateError
        if (error == null) {
            val progress = model.updateProgress
            Text(
                if (progress < 0f) "Downloading…" else "Downloading… ${(progress * 100).toInt()}%",
                color = palette.secondary,
                fontSize = 13.sp,
            )
            Progress(progress, palette, Modifier.padding(top = 8.dp).width(320.dp))
        } else {
            Text(error, color = palette.text, textAlign = TextAlign.Center)
            Button(onClick = model::retryUpdate, modifier = Modifier.padding(top = 12.dp)) { Text("Retry") }
        }
    }
}

/** Material's colours taken from the chrome's palette, so its controls follow night mode too. */
private fun chromeColours(palette: Palette, night: Boolean): ColorScheme {
    val base = if (night) darkColorScheme() else lightColorScheme()
    return base.copy(
        primary = palette.accent,
        onPrimary = palette.onAccent,
        // Selected chips fill with the accent, so a chosen filter or tab stands out from the rest.
        secondaryContainer = palette.accent,
        onSecondaryContainer = palette.onAccent,
        background = palette.bg,
        onBackground = palette.text,
        surface = palette.card,
        onSurface = palette.text,
        surfaceVariant = palette.card,
        onSurfaceVariant = palette.secondary,
        surfaceContainerHighest = palette.card,
        surfaceContainerHigh = palette.card,
        surfaceContainer = palette.card,
        surfaceContainerLow = palette.card,
        outline = palette.secondary,
        outlineVariant = palette.secondary.copy(alpha = 0.5f),
    )
}
