package com.selnotra.bookboard.desktop

import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import androidx.compose.ui.window.Window
import java.awt.Color
import java.awt.Desktop
import java.awt.Taskbar
import java.awt.Dimension
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

fun loadAppIcon(): BufferedImage? =
    runCatching {
        // Any failure, a missing resource or an unreadable image gives null, so the app still
        // starts without an icon.
        AppModel::class.java.getResourceAsStream("/icon.png")?.use { ImageIO.read(it) }
    }.getOrNull()

fun main(args: Array<String>) = application {
    val model = remember { AppModel() }

    // Capture books opened outside the app: command-line arguments, or files handed over
    // by the OS file-open handler.
    LaunchedEffect(Unit) {
        if (Desktop.isDesktopSupported()) {
            val desktop = Desktop.getDesktop()
            if (desktop.isSupported(Desktop.Action.APP_OPEN_FILE)) {
                // Only regular files are opened; directories in the event are skipped.
                desktop.setOpenFileHandler { event ->
                    event.files.forEach { f -> if (f.isFile) model.openExternal(f) }
                }
            }
        }
        // Arguments that are not existing regular files are ignored without error.
        args.forEach { arg -> File(arg).takeIf { it.isFile }?.let(model::openExternal) }
    }

    // Decoded once; used for both the window icon and the OS taskbar/dock icon.
    val icon = remember { loadAppIcon() }
    // A null icon leaves the window's default icon in place.
    val iconPainter = icon?.let { BitmapPainter(it.toComposeImageBitmap()) }
    val state = rememberWindowState(width = 1120.dp, height = 760.dp)
    // model.flush() runs before exitApplication() on every close request.
    Window(
        onCloseRequest = { model.flush(); exitApplication() },
        state = state,
        title = "Library by BookBoard",
        icon = iconPainter,
    ) {
        LaunchedEffect(icon) {
            if (icon != null) {
                this@Window.window.iconImage = icon
                // Taskbar/dock icon; ignored where unsupported.
                runCatching { Taskbar.getTaskbar().iconImage = icon }
            }
        }
        // Keep the window background in step with the theme.
        LaunchedEffect(model.night) {
            // The literals are ARGB Longs with 0xFF alpha; toInt() packs them into the Int that
            // AWT Color expects.
            this@Window.window.background =
                Color((if (model.night) 0xFF141414 else 0xFFF5F2ED).toInt())
        }
        // Minimum window size.
        this@Window.window.minimumSize = Dimension(880, 560)
        BookBoardApp(model, this@Window.window)
    }
}
