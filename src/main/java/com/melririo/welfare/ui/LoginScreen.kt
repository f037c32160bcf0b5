/*
 * Renders a sign-in form that keeps the server, username and password in its own remembered state
 * and passes all three to the caller's onSignIn. The caller owns busy and error, so this screen
 * never performs the sign-in itself. Field is the input row used three times: LoginScreen passes
 * it the current value and a setter lambda, so each keystroke writes back into LoginScreen's state
 * and recomposes that field. A submit can come from the Sign in button or from the password
 * field's Done key, and neither path calls onSignIn while busy is true.
 */
package com.melririo.welfare.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melririo.welfare.ui.theme.Body
import com.melririo.welfare.ui.theme.Cream
import com.melririo.welfare.ui.theme.Clay
import com.melririo.welfare.ui.theme.Display
import com.melririo.welfare.ui.theme.Ink
import com.melririo.welfare.ui.theme.Line
import com.melririo.welfare.ui.theme.LineStrong
import com.melririo.welfare.ui.theme.Muted
import com.melririo.welfare.ui.theme.Olive
import com.melririo.welfare.ui.theme.Paper
import com.melririo.welfare.ui.theme.PresenceOnline

/**
 * Sign-in. The server field starts at the default chat server and stays editable.
 *
 * The page scrolls on a paper background with an IME-aware bottom inset, so
 * "Sign in" stays reachable above the keyboard.
 */
@Composable
fun LoginScreen(
    busy: Boolean,
    error: String?,
    onSignIn: (server: String, username: String, password: String) -> Unit,
    onDismissError: () -> Unit,
) {
    // These use remember rather than rememberSaveable, so typed values survive recomposition but
    // are rebuilt from these initial values if the composable leaves and re-enters composition.
    // The server is sent exactly as typed, with no trimming or URL check here.
    var server by remember { mutableStateOf("https://chat.example") }
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // Drives both the password field's visual transformation and its Show/Hide label, so the two
    // always agree.
    var showPassword by remember { mutableStateOf(false) }

    // Modifier order matters here. The background comes before verticalScroll, so the paper colour
    // fills the viewport instead of scrolling with the content. imePadding comes after
    // verticalScroll, so the keyboard height is added to the scrolled content and its bottom can
    // be scrolled above the keyboard.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Paper)
            .verticalScroll(rememberScrollState())
            .imePadding()
            .padding(horizontal = 26.dp),
    ) {
        Spacer(Modifier.height(64.dp))

        // Wordmark: brand mark plus name / Welfare lock-up.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // BrandMark is given only its size here; the 13 dp spacer separates it from the
            // two-line name stack.
            BrandMark(46.dp)
            Spacer(Modifier.size(13.dp))
            Column {
                Text(
                    "KESTREL",
                    style = TextStyle(
                        color = Ink,
                        fontFamily = Display,
                        fontSize = 21.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = (-0.4).sp,
                    ),
                )
                Text(
                    "Welfare",
                    style = TextStyle(
                        color = Olive,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 2.4.sp,
                    ),
                )
            }
        }

        Spacer(Modifier.height(38.dp))

        Text(
            "Messages for the\nwelfare team.",
            style = TextStyle(
                color = Ink,
                fontFamily = Display,
                fontSize = 34.sp,
                lineHeight = 40.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = (-0.9).sp,
            ),
        )
        Spacer(Modifier.height(12.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A corner percentage of 50 on a 7 dp square yields a 7 dp circle, used as a
            // presence-style dot beside the subtitle.
            Box(
                Modifier
                    .size(7.dp)
                    .clip(RoundedCornerShape(50))
                    .background(PresenceOnline),
            )
            Spacer(Modifier.size(8.dp))
            Text(
                "Sign in with your KESTREL chat account",
                style = TextStyle(
                    color = Muted,
                    fontSize = 13.5.sp,
                    fontWeight = FontWeight.Medium,
                ),
            )
        }

        Spacer(Modifier.height(34.dp))

        // This field sets no onImeDone. Its Next action is not defined in the KeyboardActions that
        // Field builds, so the platform's default Next handling applies.
        Field(
            label = "Server",
            value = server,
            onValueChange = { server = it },
            keyboard = KeyboardOptions(keyboardType = KeyboardType.Uri, imeAction = ImeAction.Next),
        )
        Spacer(Modifier.height(16.dp))
        Field(
            label = "Username",
            value = username,
            onValueChange = { username = it },
            keyboard = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Next),
        )
        Spacer(Modifier.height(16.dp))
        // This is the only field with onImeDone, so pressing Done on the keyboard submits the
        // form. That path checks busy but does not check canSubmit, which is computed later in
        // this function.
        Field(
            label = "Password",
            value = password,
            onValueChange = { password = it },
            keyboard = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
            onImeDone = { if (!busy) onSignIn(server, username, password) },
            trailing = {
                Text(
                    if (showPassword) "Hide" else "Show",
                    modifier = Modifier
                        .clip(RoundedCornerShape(10.dp))
                        .clickable(onClickLabel = "Toggle password") { showPassword = !showPassword }
                        .padding(horizontal = 8.dp, vertical = 6.dp),
                    style = TextStyle(
                        color = Clay,
                        fontSize = 12.5.sp,
                        fontWeight = FontWeight.Bold,
                    ),
                )
            },
            transformation = if (showPassword) VisualTransformation.None else PasswordVisualTransformation(),
        )

        // The banner and its spacer exist only while error is non-null. Dismissing it only calls
        // onDismissError, so the banner stays visible until the caller clears error.
        error?.let {
            Spacer(Modifier.height(18.dp))
            Banner(it, tone = BannerTone.Warn, onDismiss = onDismissError)
        }

        Spacer(Modifier.height(26.dp))

        // Whitespace counts as empty. For example, username "ana" with password "  " gives
        // isNotBlank false, so canSubmit is false and the button draws lineStrong with muted text.
        // The server field is not part of this check.
        val canSubmit = username.isNotBlank() && password.isNotBlank() && !busy
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(54.dp)
                .clip(RoundedCornerShape(18.dp))
                .background(if (canSubmit) Olive else LineStrong)
                .clickable(enabled = canSubmit, onClickLabel = "Sign in") { onSignIn(server, username, password) },
            contentAlignment = Alignment.Center,
        ) {
            // While busy, canSubmit is false, so the spinner sits on the grey lineStrong
            // background and the label is hidden until busy clears.
            if (busy) {
                CircularProgressIndicator(
                    modifier = Modifier.size(22.dp),
                    color = Cream,
                    strokeWidth = 2.4.dp,
                )
            } else {
                Text(
                    "Sign in",
                    style = TextStyle(
                        color = if (canSubmit) Cream else Muted,
                        fontSize = 15.5.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 0.2.sp,
                    ),
                )
            }
        }

        Spacer(Modifier.height(20.dp))
        // Static notice text; nothing in this screen stores or clears any cache.
        Text(
            "Messages are cached on this phone so the app opens offline. Nothing else is stored.",
            style = TextStyle(
                color = Muted,
                fontFamily = Body,
                fontSize = 12.sp,
                lineHeight = 17.sp,
            ),
        )
        Spacer(Modifier.height(40.dp))
    }
}

/**
 * Draws one labelled input. The label is uppercased above a white rounded box with a 1 dp border
 * and 15 dp padding. Inside the box, the text field and an optional trailing slot sit in a row.
 * The field keeps no state: it shows value and reports every edit through onValueChange.
 */
@Composable
private fun Field(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    keyboard: KeyboardOptions,
    onImeDone: (() -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
    transformation: VisualTransformation = VisualTransformation.None,
) {
    val shape = RoundedCornerShape(16.dp)
    Column(modifier = Modifier.fillMaxWidth()) {
        Text(
            label.uppercase(),
            style = TextStyle(
                color = Muted,
                fontSize = 10.5.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.2.sp,
            ),
        )
        Spacer(Modifier.height(8.dp))
        // The clip comes before the background, so the white fill follows the same 16 dp rounded
        // shape as the border.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(shape)
                .background(Color.White)
                .border(1.dp, Line, shape)
                .padding(horizontal = 15.dp, vertical = 15.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the text field all width left after the trailing slot is measured,
            // so a trailing control never pushes the field off the row.
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = Modifier.weight(1f),
                singleLine = true,
                textStyle = TextStyle(color = Ink, fontSize = 15.sp, fontWeight = FontWeight.Medium),
                keyboardOptions = keyboard,
                keyboardActions = KeyboardActions(onDone = { onImeDone?.invoke() }),
                visualTransformation = transformation,
            )
            // Placed after the text field in the row, so the trailing control appears at the right
            // edge inside the bordered box.
            trailing?.invoke()
        }
    }
}
