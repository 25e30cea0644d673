/*
 * Draws the two account screens from AppModel state. LoginPage shows a sign-in code built from
 * model.loginQr, any login message, and a Cancel button that calls dismissLogin. AccountPage shows
 * the signed-in account's facts and a Sign out button that calls signOut. Neither page keeps state
 * of its own apart from the rendered code image. Both read the model on each recomposition and
 * pass button clicks straight to model methods.
 */
package com.selnotra.bookboard.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Sign-in: the code to scan with the phone app, how it is going, and Cancel. */
@Composable
internal fun LoginPage(model: AppModel, palette: Palette) {
    val token = model.loginQr
    // The code is drawn off the UI thread; a new token draws a new one.
    val qr by produceState<ImageBitmap?>(null, token) {
        // When the token is null the producer stores null. Otherwise qrImage runs on the Default
        // dispatcher, which is meant for CPU work, and the result is converted for Compose. The
        // state is not reset when the key changes, so the previous bitmap stays until the new one
        // is assigned.
        value = token?.let { withContext(Dispatchers.Default) { qrImage(it).toComposeImageBitmap() } }
    }
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Sign in to BookBoard", color = palette.text, fontSize = 24.sp, fontWeight = FontWeight.SemiBold)
        Box(
            Modifier.padding(top = 20.dp).size(280.dp).clip(RoundedCornerShape(14.dp)).background(palette.card),
            contentAlignment = Alignment.Center,
        ) {
            val image = qr
            // Both checks are needed. After loginQr is cleared, qr can still hold the last bitmap
            // until the producer runs again, and the token check hides that bitmap at once.
            if (token != null && image != null) {
                Image(image, contentDescription = "Sign-in code", modifier = Modifier.size(260.dp))
            } else {
                Text("Preparing a code…", color = palette.secondary)
            }
        }
        // The message is drawn only when the model has one; otherwise it takes no space.
        model.loginMessage?.let {
            Text(it, modifier = Modifier.padding(top = 16.dp), color = palette.text, textAlign = TextAlign.Center)
        }
        // Cancel hands control back to the model through dismissLogin, and this page changes
        // nothing else itself.
        OutlinedButton(onClick = model::dismissLogin, modifier = Modifier.padding(top = 16.dp)) { Text("Cancel") }
    }
}

/** The signed-in account and Sign out. */
@Composable
internal fun AccountPage(model: AppModel, palette: Palette) {
    Column(Modifier.fillMaxSize().padding(horizontal = 20.dp, vertical = 8.dp)) {
        Text("Account", color = palette.text, fontSize = 24.sp, fontWeight = FontWeight.SemiBold)
        val account = model.account
        // With no account the page shows only the heading and the note. return@Column leaves the
        // outer Column's lambda, so neither the card nor Sign out is drawn.
        if (account == null) {
            EmptyNote("Not signed in.", palette)
            return@Column
        }
        Column(
            Modifier.padding(top = 16.dp).clip(RoundedCornerShape(14.dp)).background(palette.card).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(account.name, color = palette.text, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
            // Fact leaves out blank values, so an account with an empty mobile field shows no
            // Mobile row at all.
            Fact("Email", account.email, palette)
            Fact("Mobile", account.mobile, palette)
            Fact("Status", account.status, palette)
        }
        Button(onClick = model::signOut, modifier = Modifier.padding(top = 16.dp)) { Text("Sign out") }
    }
}
