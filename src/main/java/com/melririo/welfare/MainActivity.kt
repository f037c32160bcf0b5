package com.melririo.welfare

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import com.melririo.welfare.ui.AppViewModel
import com.melririo.welfare.ui.theme.MelririoWelfareTheme
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.melririo.welfare.data.RoomRow
import com.melririo.welfare.ui.ChatScreen
import com.melririo.welfare.ui.ChatViewModel
import com.melririo.welfare.ui.HomeScreen
import com.melririo.welfare.ui.HubScreen
import com.melririo.welfare.ui.LoginScreen
import com.melririo.welfare.ui.ProfileScreen
import com.melririo.welfare.ui.SavedScreen
import com.melririo.welfare.ui.ServiceApp
import com.melririo.welfare.ui.ServiceWebScreen
import com.melririo.welfare.ui.UpdatePrompt
import com.melririo.welfare.ui.UsersScreen
import com.melririo.welfare.ui.UsersViewModel
import com.melririo.welfare.ui.theme.Card
import com.melririo.welfare.ui.theme.Clay
import com.melririo.welfare.ui.theme.Muted
import com.melririo.welfare.ui.theme.Olive
import com.melririo.welfare.ui.theme.OliveTint
import com.melririo.welfare.ui.theme.Paper

class MainActivity : ComponentActivity() {
    private val welfare get() = application as WelfareApp
    private val vm: AppViewModel by viewModels { AppViewModel.factory(welfare) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            MelririoWelfareTheme {
                Root(vm, welfare)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        vm.onResume()
    }
}

/*
 * Chooses which screen the signed-in or signed-out user sees and wires each screen's callbacks to
 * the shared AppViewModel, whose flows are collected with lifecycle awareness. Root tries
 * full-screen destinations in a fixed priority order: login, an open service app, the users list,
 * an open chat room, and finally the tabbed shell with its bottom bar. Which destination is open
 * lives in local Compose state, while data and actions go through the view models. Every branch
 * ends by composing PromptLayer, so an update prompt can cover any screen. BottomBar and TabGlyph
 * draw the tab bar, and openUrl hands links to an outside app.
 */

/**
 * The order here must match the tab indices used by the when in Root and by TabGlyph, and index 0
 * is the only tab that carries the unread badge.
 */
private val tabNames = listOf("Rooms", "Later", "Apps", "Me")

@Composable
fun Root(model: AppViewModel, app: WelfareApp) {
  val session by model.session.collectAsStateWithLifecycle()
  val busy by model.busy.collectAsStateWithLifecycle()
  val authError by model.authError.collectAsStateWithLifecycle()

  Box(Modifier.fillMaxSize().background(Paper).statusBarsPadding()) {
    // While signed out, the navigation state below is never composed, so it starts fresh after the
    // next sign-in.
    if (!session.signedIn) {
      LoginScreen(busy, authError, onSignIn = model::signIn, onDismissError = model::consumeAuthError)
      PromptLayer(model, app)
      return@Box
    }

    // Only the tab index uses rememberSaveable and survives activity recreation; an open room,
    // service app or users view is cleared when the activity is recreated.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    var openRow by remember { mutableStateOf<RoomRow?>(null) }
    var openServiceApp by remember { mutableStateOf<ServiceApp?>(null) }
    var showUsers by remember { mutableStateOf(false) }

    // These local copies of the delegated state let the null checks below smart-cast to non-null
    // values.
    val svcApp = openServiceApp
    val row = openRow

    // The destinations are checked in priority order, so a service app wins if several flags are
    // set at once; each branch returns early so only one destination is composed.
    if (svcApp != null) {
      ServiceWebScreen(svcApp, session.userId, session.token, onClose = { openServiceApp = null })
      PromptLayer(model, app)
      return@Box
    }

    if (showUsers) {
      // This handler exists only while this branch is composed, so Back closes the users list
      // instead of leaving the activity.
      BackHandler { showUsers = false }
      // No key is given, so the same UsersViewModel can be handed back on later openings; the
      // effect below clears any stale error and notice and reloads each time this branch enters
      // composition.
      val usersVm: UsersViewModel = viewModel(factory = UsersViewModel.factory(app))
      LaunchedEffect(Unit) {
        usersVm.consumeError()
        usersVm.consumeNotice()
        usersVm.load()
      }
      UsersScreen(usersVm, onBack = { showUsers = false })
      PromptLayer(model, app)
      return@Box
    }

    if (row != null) {
      BackHandler { openRow = null }

      // Keying by room id gives each room its own ChatViewModel, so switching rooms never reuses
      // another room's messages.
      val chatVm: ChatViewModel = viewModel(
        key = "chat-${row.rid}",
        factory = ChatViewModel.factory(app, row.rid, row.kind),
      )
      val saved by model.saved.collectAsStateWithLifecycle()
      // The effect reruns only when rid changes; openRoom also calls markRead, so opening a room
      // from a list marks it read twice for the same rid.
      LaunchedEffect(row.rid) { model.markRead(row.rid) }

      ChatScreen(
        row = row,
        vm = chatVm,
        meId = session.userId,
        meName = session.displayName,
        pinned = saved.contains(row.rid),
        onBack = { openRow = null },
        onTogglePin = { model.toggleSave(row.rid) },
      )
      PromptLayer(model, app)
      return@Box
    }

    val rows by model.rows.collectAsStateWithLifecycle()
    val homeState by model.home.collectAsStateWithLifecycle()
    val saved by model.saved.collectAsStateWithLifecycle()
    val syncing by model.syncing.collectAsStateWithLifecycle()
    val banner by model.banner.collectAsStateWithLifecycle()
    val lastSync by model.lastSync.collectAsStateWithLifecycle()
    val stats by model.stats.collectAsStateWithLifecycle()
    val query by model.query.collectAsStateWithLifecycle()
    val filter by model.filter.collectAsStateWithLifecycle()
    val update by model.update.collectAsStateWithLifecycle()
    val updateChecking by model.updateChecking.collectAsStateWithLifecycle()
    val updateChecked by model.updateChecked.collectAsStateWithLifecycle()
    // This counts rooms, not messages: rows with unread 3, with unread 0 but alert set, and with
    // unread 0 and no alert give 2.
    val unread = rows.count { it.unread > 0 || it.alert }

    // Setting openRow makes the next recomposition take the chat branch above.
    val openRoom: (RoomRow) -> Unit = { opened ->
      openRow = opened
      model.markRead(opened.rid)
    }

    // Shared by the Home and Apps tabs.
    val openApp: (ServiceApp) -> Unit = { openServiceApp = it }
    val openUsers: () -> Unit = { showUsers = true }

    Column(Modifier.fillMaxSize()) {
      // The weight gives the tab content whatever height is left after the bottom bar.
      Box(Modifier.weight(1f)) {
        when (tab) {
          // When displayName is blank, the username is shown instead.
          0 -> HomeScreen(
            home = homeState,
            all = rows,
            saved = saved,
            displayName = session.displayName.ifBlank { session.username },
            query = query,
            filter = filter,
            unreadTotal = unread,
            mentionTotal = rows.sumOf { it.mentions },
            syncing = syncing,
            lastSync = lastSync,
            banner = banner,
            onQuery = model::setQuery,
            onFilter = model::setFilter,
            onRefresh = { model.refresh(full = false) },
            onOpen = openRoom,
            onToggleSave = model::toggleSave,
            onDismissBanner = model::consumeBanner,
            onOpenApp = openApp,
            onOpenUsers = openUsers,
          )
          1 -> SavedScreen(
            rows = rows,
            saved = saved,
            onOpen = openRoom,
            onUnpin = model::toggleSave,
          )
          // onOpenUpdate does nothing while update is null, and onOpenBrowser opens whatever
          // app.currentBase() returns at click time.
          2 -> HubScreen(
            session = session,
            stats = stats,
            roomCount = rows.size,
            syncing = syncing,
            lastSync = lastSync,
            release = update,
            updateChecking = updateChecking,
            updateChecked = updateChecked,
            onResync = { model.refresh(full = false) },
            onResetCache = model::resetCache,
            onOpenWeb = { openUrl(app, app.currentBase()) },
            onCheckUpdate = { model.checkForUpdate(manual = true) },
            onInstallUpdate = { update?.let { openUrl(app, model.downloadUrl(it)) } },
            onOpenApp = openApp,
            onOpenUsers = openUsers,
          )
          else -> ProfileScreen(
            session = session,
            rooms = rows.size,
            unread = unread,
            saved = saved.size,
            lastSync = lastSync,
            onSignOut = model::signOut,
          )
        }
      }
      BottomBar(index = tab, unread = unread, onSelect = { tab = it })
    }

    // PromptLayer is composed last in the Box, so the prompt is drawn on top of the tabs and bar.
    PromptLayer(model, app)
  }
}

@Composable
private fun PromptLayer(model: AppViewModel, app: WelfareApp) {
  val prompt by model.updatePrompt.collectAsStateWithLifecycle()
  // The local copy lets the null check smart-cast the delegated state.
  val release = prompt
  if (release != null) {
    // Both the download and dismiss actions take the same release that was shown.
    UpdatePrompt(
      release = release,
      onInstall = { openUrl(app, model.downloadUrl(release)) },
      onLater = model::dismissUpdate,
    )
  }
}

@Composable
private fun BottomBar(index: Int, unread: Int, onSelect: (Int) -> Unit) {
  Row(
    Modifier.fillMaxWidth().background(Card).navigationBarsPadding(),
    horizontalArrangement = Arrangement.spacedBy(2.dp),
    verticalAlignment = Alignment.Top,
  ) {
    // Each tab gets an equal share of the width through weight. The clip comes before clickable so
    // the ripple follows the rounded top corners, and the padding comes after so the touch area
    // includes it.
    tabNames.forEachIndexed { i, label ->
      val active = i == index
      Column(
        Modifier
          .weight(1f)
          .clip(RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp))
          .clickable(onClickLabel = label) { onSelect(i) }
          .padding(top = 9.dp, bottom = 11.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
      ) {
        Box(contentAlignment = Alignment.TopCenter) {
          // The pill's tint is shown only on the active tab; inactive tabs keep the same size so
          // the labels don't shift.
          Box(
            Modifier
              .size(width = 46.dp, height = 25.dp)
              .clip(RoundedCornerShape(50))
              .background(if (active) OliveTint else Color.Transparent),
            contentAlignment = Alignment.Center,
          ) { TabGlyph(i, active) }
          // The badge is aligned to the top-end corner of the box sized by the pill, so it
          // overlaps that corner. The count is capped, so 12 shows as "9+" and 7 shows as "7".
          if (i == 0 && unread > 0) {
            Box(
              Modifier
                .align(Alignment.TopEnd)
                .size(16.dp)
                .clip(CircleShape)
                .background(Clay),
              contentAlignment = Alignment.Center,
            ) {
              Text(
                if (unread > 9) "9+" else "$unread",
                fontSize = 9.sp,
                color = Color.White,
                fontWeight = FontWeight.Bold,
              )
            }
          }
        }
        Spacer(Modifier.height(4.dp))
        Text(
          label,
          style = TextStyle(
            color = if (active) Olive else Muted,
            fontSize = 10.5.sp,
            fontWeight = if (active) FontWeight.Bold else FontWeight.SemiBold,
            letterSpacing = 0.3.sp,
          ),
        )
      }
    }
  }
}

@Composable
private fun TabGlyph(index: Int, active: Boolean) {
  val ink = if (active) Olive else Muted
  // Every coordinate is a fraction of w and h, so the glyph scales with the canvas. The stroke
  // widths are raw pixels, not dp.
  Canvas(Modifier.size(19.dp)) {
    val w = size.width
    val h = size.height
    val stroke = Stroke(width = 1.9f, cap = StrokeCap.Round)
    when (index) {
      0 -> listGlyph(ink, stroke, w, h)
      // Clock face: a circle of radius 0.36w, with one hand from 0.30h down to the center and one
      // from the center to (0.68w, 0.58h).
      1 -> {
        val c = Offset(w / 2f, h / 2f)
        drawCircle(ink, radius = w * 0.36f, center = c, style = stroke)
        drawLine(ink, Offset(c.x, h * 0.30f), c, strokeWidth = 1.9f, cap = StrokeCap.Round)
        drawLine(ink, c, Offset(w * 0.68f, h * 0.58f), strokeWidth = 1.9f, cap = StrokeCap.Round)
      }
      2 -> {
        // Two-by-two grid of squares for "Apps".
        val cell = w * 0.07f
        val sq = w * 0.31f
        val pad = (w - (sq * 2 + cell)) / 2f
        for (row in 0..1) for (col in 0..1) {
          drawRoundRect(
            ink,
            topLeft = Offset(pad + col * (sq + cell), pad + row * (sq + cell)),
            size = Size(sq, sq),
            style = stroke,
          )
        }
      }
      else -> {
        // Person glyph: a head circle centred at 0.34h, and a shoulder arc that starts at 200° and
        // sweeps 140°, so it covers the top of its oval.
        drawCircle(ink, radius = w * 0.2f, center = Offset(w / 2f, h * 0.34f), style = stroke)
        drawArc(
          ink,
          startAngle = 200f,
          sweepAngle = 140f,
          useCenter = false,
          topLeft = Offset(w * 0.18f, h * 0.48f),
          size = Size(w * 0.64f, h * 0.64f),
          style = stroke,
        )
      }
    }
  }
}

private fun DrawScope.listGlyph(ink: Color, stroke: Stroke, w: Float, h: Float) {
  // Three-line feed glyph: a panel with shortening rules.
  drawRoundRect(
    ink,
    topLeft = Offset(w * 0.10f, h * 0.12f),
    size = Size(w * 0.80f, h * 0.76f),
    cornerRadius = CornerRadius(6f, 6f),
    style = stroke,
  )
  // The rules sit at 0.34h, 0.50h and 0.66h and end at 0.74w, 0.65w and 0.56w, each 0.09w shorter
  // than the one above.
  for (i in 0..2) {
    val y = h * (0.34f + i * 0.16f)
    drawLine(ink, Offset(w * 0.26f, y), Offset(w * (0.74f - i * 0.09f), y), strokeWidth = 1.8f, cap = StrokeCap.Round)
  }
}

/**
 * A blank string returns before any intent is built.
 */
private fun openUrl(app: WelfareApp, raw: String) {
  if (raw.isBlank()) return
  // runCatching swallows failures such as no app being able to handle the URI.
  // FLAG_ACTIVITY_NEW_TASK is needed because the start comes from the application rather than an
  // activity.
  runCatching {
    app.startActivity(
      Intent(Intent.ACTION_VIEW, Uri.parse(raw)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
    )
  }
}
