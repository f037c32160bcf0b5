/*
 * Shows the workspace's accounts from a UsersViewModel, and swaps the list for a registration form
 * on the same screen. The screen collects the view model's user list, loading, saving, error and
 * notice flows. It filters the list locally against a typed query and shows either a lazy list of
 * user rows or the form. Local showForm state picks which one appears, and back, Cancel and the
 * register callback all clear it. The form keeps its own field state, derives a ready flag from it
 * and passes the values up through onSubmit to vm.register, while error and notice banners sit
 * above both views.
 */
package com.melririo.welfare.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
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
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.melririo.welfare.data.RcUserRow
import com.melririo.welfare.ui.theme.Body
import com.melririo.welfare.ui.theme.Card
import com.melririo.welfare.ui.theme.Clay
import com.melririo.welfare.ui.theme.Cream
import com.melririo.welfare.ui.theme.Display
import com.melririo.welfare.ui.theme.Ink
import com.melririo.welfare.ui.theme.Line
import com.melririo.welfare.ui.theme.LineStrong
import com.melririo.welfare.ui.theme.Muted
import com.melririo.welfare.ui.theme.Olive
import com.melririo.welfare.ui.theme.OliveTint
import com.melririo.welfare.ui.theme.Paper

/**
 * Lists every account on the workspace and registers new ones.
 * Back closes the registration form first, then leaves the screen.
 */
@Composable
fun UsersScreen(vm: UsersViewModel, onBack: () -> Unit) {
    // Each flow is collected only while the lifecycle is at least STARTED, and every new value
    // recomposes the screen with the latest state.
    val users by vm.users.collectAsStateWithLifecycle()
    val loading by vm.loading.collectAsStateWithLifecycle()
    val saving by vm.saving.collectAsStateWithLifecycle()
    val error by vm.error.collectAsStateWithLifecycle()
    val notice by vm.notice.collectAsStateWithLifecycle()

    // Both values live in plain remember, so they are lost if this composition is recreated, and
    // the form and search start empty again.
    var query by remember { mutableStateOf("") }
    var showForm by remember { mutableStateOf(false) }
    // The system back gesture and the on-screen arrow share this lambda, so both act the same way:
    // the first press closes an open form and only the next one calls onBack.
    val onBackPress: () -> Unit = { if (showForm) showForm = false else onBack() }
    // With no enabled flag this handler catches every system back press while the screen is
    // composed, so onBack is only reached through onBackPress.
    BackHandler(onBack = onBackPress)

    // Recomputed only when users or query change. The query is trimmed and lowercased, so "  Ann "
    // becomes "ann" and matches a name "Joanna", a username or any of the row's email addresses. A
    // blank query returns the users list unfiltered.
    val visible = remember(users, query) {
        val q = query.trim().lowercase()
        if (q.isEmpty()) users else users.filter {
            it.name.lowercase().contains(q) ||
                it.username.lowercase().contains(q) ||
                it.emails.any { e -> e.address.lowercase().contains(q) }
        }
    }

    // imePadding lifts the content above the soft keyboard, so the lower form fields stay
    // reachable while typing.
    Column(Modifier.fillMaxSize().background(Paper).imePadding()) {
        Row(
            Modifier.fillMaxWidth().padding(start = 10.dp, end = 16.dp, top = 6.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The back control is a text glyph clipped to a circle, so its click ripple is round
            // and the 40dp size gives it a usable touch target.
            Text(
                "‹",
                color = Ink,
                fontSize = 30.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                modifier = Modifier.size(40.dp).clip(CircleShape)
                    .clickable(onClickLabel = "Back") { onBackPress() },
            )
            Spacer(Modifier.width(4.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    if (showForm) "Register a user" else "Users",
                    color = Ink, fontFamily = Display, fontSize = 21.sp, fontWeight = FontWeight.SemiBold,
                    letterSpacing = (-0.4).sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                // The subtitle pluralises the count: 1 gives "1 account", while 0 or 3 give "0
                // accounts" or "3 accounts".
                Text(
                    if (showForm) "Creates the account on the chat server"
                    else "${users.size} account${if (users.size == 1) "" else "s"} on this workspace",
                    color = Muted, fontFamily = Body, fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
            // The "+ New" action is hidden while the form is open, so the form cannot be reopened
            // over itself.
            if (!showForm) {
                Text(
                    "+ New", color = Cream, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.clip(RoundedCornerShape(50)).background(Olive)
                        .clickable(onClickLabel = "Register a new user") {
                            // Existing banners are cleared before the form opens, so a message
                            // from an earlier attempt does not sit above a fresh form.
                            vm.consumeError(); vm.consumeNotice(); showForm = true
                        }
                        .padding(horizontal = 14.dp, vertical = 9.dp),
                )
            }
        }

        // Error and notice are independent, so both banners can show at once, error first, and
        // each is dismissed through its own consume method.
        error?.let {
            Banner(
                it, Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                tone = BannerTone.Warn, onDismiss = vm::consumeError,
            )
        }
        notice?.let {
            Banner(
                it, Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                tone = BannerTone.Info, onDismiss = vm::consumeNotice,
            )
        }

        // The form replaces the search field and the list entirely instead of overlaying them.
        if (showForm) {
            RegisterForm(
                saving = saving,
                onCancel = { showForm = false },
                onSubmit = { name, username, email, password, requirePasswordChange ->
                    vm.register(name, username, email, password, requirePasswordChange) {
                        // Closing the form is left to the callback handed to vm.register, so the
                        // form stays open until the view model invokes it.
                        showForm = false
                    }
                },
            )
            // Returning from the Column lambda skips composing the search field and the list below
            // while the form is shown.
            return@Column
        }

        Column(Modifier.padding(horizontal = 20.dp, vertical = 6.dp)) {
            // Each keystroke updates query, which reruns the remembered filter above and reshapes
            // the list.
            SearchField(query, { query = it }, "Search by name, username or email")
        }

        when {
            // The spinner shows only when nothing has loaded yet; during a reload with users
            // already present, the old list stays on screen.
            loading && users.isEmpty() -> Box(
                Modifier.fillMaxSize(), contentAlignment = Alignment.Center,
            ) { CircularProgressIndicator(Modifier.size(26.dp), color = Olive, strokeWidth = 2.4.dp) }

            // Whether the query is non-blank decides the message. A query of only spaces counts as
            // blank, so with no users it still reads "No accounts yet".
            visible.isEmpty() -> EmptyState(
                if (query.isNotBlank()) "Nothing matches that" else "No accounts yet",
                if (query.isNotBlank()) "Try part of a name, username or email."
                else "Tap + New to register the first user.",
                glyph = "◎",
            )

            else -> LazyColumn(
                Modifier.fillMaxSize(), contentPadding = PaddingValues(top = 4.dp, bottom = 24.dp),
            ) {
                // Lazy list keys must be unique, so every row needs a distinct _id or, where _id
                // is blank, a distinct username.
                items(visible, key = { it._id.ifBlank { it.username } }) { user ->
                    UserCell(user)
                }
            }
        }
    }
}

@Composable
fun UserCell(user: RcUserRow) {
    // Only the first email address is shown, and the result is an empty string when the row has
    // none.
    val email = user.emails.firstOrNull()?.address.orEmpty()
    val name = user.name.ifBlank { user.username }
    // The badge shows the first role that is not "user". For example, ["user", "admin"] gives
    // "admin", shown as ADMIN, while ["user"] gives an empty string and no badge.
    val primaryRole = user.roles.firstOrNull { it != "user" }.orEmpty()
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The presence dot reads online only when status is exactly "online".
        Avatar(name = name, size = 44.dp, online = user.status == "online")
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight with fill = false lets a long name shrink and ellipsize without pushing
                // the INACTIVE tag off the row, and a short name does not stretch the tag to the
                // far end.
                Text(
                    name, color = Ink, fontSize = 14.5.sp, fontWeight = FontWeight.SemiBold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, fill = false),
                )
                if (!user.active) {
                    Spacer(Modifier.width(6.dp))
                    Text(
                        "INACTIVE", color = Clay, fontSize = 9.5.sp, fontWeight = FontWeight.ExtraBold,
                        letterSpacing = 0.5.sp,
                    )
                }
            }
            Spacer(Modifier.height(2.dp))
            Text(
                "@${user.username}" + if (email.isNotBlank()) "  ·  $email" else "",
                color = Muted, fontSize = 12.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
        if (primaryRole.isNotBlank()) {
            Spacer(Modifier.width(8.dp))
            Text(
                primaryRole.uppercase(), color = Olive, fontSize = 9.5.sp,
                fontWeight = FontWeight.ExtraBold, letterSpacing = 0.5.sp,
                modifier = Modifier.clip(RoundedCornerShape(50)).background(OliveTint)
                    .padding(horizontal = 8.dp, vertical = 4.dp),
            )
        }
    }
}

@Composable
private fun RegisterForm(
    saving: Boolean,
    onCancel: () -> Unit,
    onSubmit: (name: String, username: String, email: String, password: String, requirePasswordChange: Boolean) -> Unit,
) {
    // All field values are local to the form, so they are discarded as soon as the form leaves the
    // composition on cancel, back or successful registration.
    var name by remember { mutableStateOf("") }
    var username by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var showPassword by remember { mutableStateOf(false) }
    var requireChange by remember { mutableStateOf(false) }

    val minLength = 7
    // Submission needs all four fields non-blank, a password of at least 7 characters and no save
    // in progress. A 6-character password, or a name made only of spaces, keeps the button
    // disabled.
    val ready = name.isNotBlank() && username.isNotBlank() &&
        email.isNotBlank() && password.length >= minLength && !saving

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp),
    ) {
        Spacer(Modifier.height(8.dp))
        FormField(
            label = "Full name",
            value = name,
            onValueChange = { name = it },
            options = KeyboardOptions(
                capitalization = KeyboardCapitalization.Words,
                imeAction = ImeAction.Next,
            ),
        )
        Spacer(Modifier.height(14.dp))
        // Only letters, digits, dot, underscore and dash survive, and the result is lowercased, so
        // typing "Ann Lee!" yields "annlee". isLetterOrDigit also accepts non-ASCII letters.
        FormField(
            label = "Username",
            value = username,
            onValueChange = { username = it.filter { c -> c.isLetterOrDigit() || c == '.' || c == '_' || c == '-' }.lowercase() },
            options = KeyboardOptions(imeAction = ImeAction.Next),
        )
        Spacer(Modifier.height(4.dp))
        Hint("Lowercase letters, numbers, dot, dash or underscore. Staff sign in with this.")

        Spacer(Modifier.height(12.dp))
        // The email is trimmed on every change, so a leading or trailing space disappears as soon
        // as it is typed.
        FormField(
            label = "Email",
            value = email,
            onValueChange = { email = it.trim() },
            options = KeyboardOptions(
                keyboardType = KeyboardType.Email, imeAction = ImeAction.Next,
            ),
        )

        Spacer(Modifier.height(14.dp))
        // The trailing Show/Hide text flips showPassword, which switches between plain text and
        // masked input.
        FormField(
            label = "Password",
            value = password,
            onValueChange = { password = it },
            options = KeyboardOptions(
                keyboardType = KeyboardType.Password, imeAction = ImeAction.Done,
            ),
            transformation = if (showPassword) VisualTransformation.None else PasswordVisualTransformation(),
            trailing = {
                Text(
                    if (showPassword) "Hide" else "Show", color = Clay,
                    fontSize = 12.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.clip(RoundedCornerShape(8.dp))
                        .clickable(onClickLabel = if (showPassword) "Hide password" else "Show password") {
                            showPassword = !showPassword
                        }
                        .padding(horizontal = 6.dp, vertical = 4.dp),
                )
            },
        )
        Spacer(Modifier.height(4.dp))
        Hint("At least $minLength characters. Tell the person this password once the account is created.")

        Spacer(Modifier.height(14.dp))
        // Tapping the whole row and moving the Switch both write the same requireChange state, so
        // either one toggles the option.
        Row(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Card)
                .border(1.dp, Line, RoundedCornerShape(16.dp))
                .clickable(onClickLabel = "Require password change at first sign in") {
                    requireChange = !requireChange
                }
                .padding(horizontal = 14.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(
                    "Ask them to change it at first sign in", color = Ink, fontSize = 13.5.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    "Recommended when the password was shared on paper or by phone.",
                    color = Muted, fontSize = 11.5.sp,
                )
            }
            Spacer(Modifier.width(8.dp))
            Switch(
                checked = requireChange,
                onCheckedChange = { requireChange = it },
                colors = SwitchDefaults.colors(checkedThumbColor = Cream, checkedTrackColor = Olive),
            )
        }

        Spacer(Modifier.height(20.dp))
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Cancel is disabled while a save is running, so the form cannot be closed mid-request
            // from this button.
            Box(
                Modifier.weight(1f).height(50.dp).clip(RoundedCornerShape(16.dp))
                    .background(Card).border(1.dp, Line, RoundedCornerShape(16.dp))
                    .clickable(enabled = !saving, onClickLabel = "Cancel") { onCancel() },
                contentAlignment = Alignment.Center,
            ) { Text("Cancel", color = Ink, fontSize = 14.sp, fontWeight = FontWeight.Bold) }
            // ready is already false while saving, so the button cannot submit twice during one
            // save, and its label turns into a spinner meanwhile.
            Box(
                Modifier.weight(2f).height(50.dp).clip(RoundedCornerShape(16.dp))
                    .background(if (ready) Olive else LineStrong)
                    .clickable(enabled = ready, onClickLabel = "Create user") {
                        // The values go up as held in state; name and password are not trimmed
                        // here, while username and email were already cleaned on input.
                        onSubmit(name, username, email, password, requireChange)
                    },
                contentAlignment = Alignment.Center,
            ) {
                if (saving) {
                    CircularProgressIndicator(Modifier.size(20.dp), color = Cream, strokeWidth = 2.4.dp)
                } else {
                    Text(
                        "Create user", color = if (ready) Cream else Muted,
                        fontSize = 14.5.sp, fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
        Spacer(Modifier.height(10.dp))
        Hint(
            "The account is created as a regular user and joins the default channels. "
                + "Admins can change roles later on the web.",
        )
        Spacer(Modifier.height(28.dp))
    }
}

@Composable
private fun Hint(text: String) {
    // This spacer adds 2dp on top of whatever spacer the caller places before the hint.
    Spacer(Modifier.height(2.dp))
    Text(text, color = Muted, fontFamily = Body, fontSize = 11.5.sp, lineHeight = 16.sp)
}

@Composable
private fun FormField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    options: KeyboardOptions,
    transformation: VisualTransformation = VisualTransformation.None,
    trailing: (@Composable () -> Unit)? = null,
) {
    val shape = RoundedCornerShape(16.dp)
    // The label appears uppercased above the box and again, in its original case, as the
    // placeholder inside it.
    Column(Modifier.fillMaxWidth()) {
        Text(label.uppercase(), color = Muted, fontSize = 10.5.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.2.sp)
        Spacer(Modifier.height(8.dp))
        Row(
            Modifier.fillMaxWidth().clip(shape).background(Color.White)
                .border(1.dp, Line, shape).padding(horizontal = 15.dp, vertical = 15.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The Box stacks the placeholder beneath the text field, and the placeholder
            // disappears once any character is entered.
            Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
                // Placeholder shown behind the empty field
                if (value.isEmpty()) Text(label, color = Muted.copy(alpha = 0.6f), fontSize = 15.sp)
                // An empty KeyboardActions leaves the IME action to Compose's default handling, so
                // Next moves focus on and Done closes the keyboard; the keyboard never submits the
                // form.
                BasicTextField(
                    value = value,
                    onValueChange = onValueChange,
                    singleLine = true,
                    textStyle = TextStyle(color = Ink, fontSize = 15.sp, fontWeight = FontWeight.Medium),
                    keyboardOptions = options,
                    keyboardActions = KeyboardActions(),
                    visualTransformation = transformation,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            // The optional trailing slot sits after the text field inside the same bordered row,
            // as the password's Show/Hide control does.
            trailing?.invoke()
        }
    }
}
