/*
 * Shows a service's web pages full-screen under a native bar, and can pass the signed-in user's id
 * and token into the page once its entry URL has loaded. The composable keeps two pieces of state.
 * A loading flag is flipped by the WebView client's page start and finish callbacks, and it swaps
 * the progress bar for a divider. The WebView itself is stored once the factory creates it, so the
 * back gesture and the back button can walk its history.
 */
package com.melririo.welfare.ui

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.melririo.welfare.ui.theme.Ink
import com.melririo.welfare.ui.theme.Line
import com.melririo.welfare.ui.theme.Muted
import com.melririo.welfare.ui.theme.Olive
import com.melririo.welfare.ui.theme.OliveTint
import com.melririo.welfare.ui.theme.Paper
import org.json.JSONObject

/**
 * Hosts a service in a WebView inside the native app, below a native top
 * bar that shows the service pill and the host being displayed.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun ServiceWebScreen(
    app: ServiceApp,
    userId: String,
    token: String,
    onClose: () -> Unit,
) {
    // Copied into locals that the WebView client captures when the factory runs, so its callbacks
    // keep the values from that composition.
    val serviceUrl = app.url
    val usesOpsSso = app.usesOpsSso
    val entryUrl = app.entryUrl
    // Starts true so the progress bar shows from the first frame, before onPageStarted has fired.
    var loading by remember { mutableStateOf(true) }
    // Null until the AndroidView factory has created the view; until then back always calls
    // onClose.
    var webView by remember { mutableStateOf<WebView?>(null) }
    // Keyed on onClose so a new callback rebuilds the lambda; webView is read when the lambda
    // runs, not when it is built, so it sees the view stored later.
    val handleBack = remember(onClose) {
        {
            val web = webView
            if (web?.canGoBack() == true) web.goBack() else onClose()
        }
    }
    // Back retreats within the web history instead of closing the screen.
    // Only when there is no history left does back close it.
    BackHandler(onBack = handleBack)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Paper),
    ) {
        // Top bar: back, the service pill, the host and a Done button.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Paper)
                .padding(start = 10.dp, end = 14.dp, top = 6.dp, bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
                // Shares handleBack with the system back gesture, so both go one page back in the
                // web history before closing.
                Text(
                    text = "‹",
                    modifier = Modifier
                        .size(40.dp)
                        .clip(CircleShape)
                        .clickable(onClickLabel = "Back", onClick = handleBack),
                    color = Ink,
                    fontSize = 30.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.width(4.dp))
                // The pill stays on the left, with the host next to it
                // truncating before it reaches the Done button on the right.
                ServicePill(app)
                Spacer(Modifier.width(10.dp))
                Text(
                    // Show the host without the "https://" scheme.
                    text = serviceUrl.removePrefix("https://").trimEnd('/'),
                    modifier = Modifier.weight(1f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = TextStyle(
                        color = Muted,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                    ),
                )
                // Done calls onClose directly and skips the web history that back walks through.
                Text(
                    text = "Done",
                    modifier = Modifier
                        .clip(CircleShape)
                        .clickable(onClickLabel = "Close ${app.label}", onClick = onClose)
                        .padding(horizontal = 12.dp, vertical = 9.dp),
                    style = TextStyle(
                        color = Olive,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                    ),
                )
        }

        // The 2dp bar and the 1dp divider differ in height, so the WebView below moves up by 1dp
        // when loading ends.
        if (loading) {
            LinearProgressIndicator(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(2.dp),
                color = Olive,
                trackColor = OliveTint,
            )
        } else {
            Spacer(modifier = Modifier.fillMaxWidth().height(1.dp).background(Line))
        }

        // The factory runs once while the view stays in composition, and onRelease destroys it
        // when it leaves. Update runs on recomposition and stores the same instance again.
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { context ->
                WebView(context).apply view@{
                    // Accept cookies, including third-party ones, inside
                    // the WebView.
                    CookieManager.getInstance().apply {
                        // CookieManager is process-wide, so accepting cookies here applies to
                        // every WebView in the app, while the third-party setting applies only to
                        // this view.
                        setAcceptCookie(true)
                        setAcceptThirdPartyCookies(this@view, true)
                    }

                    // With useWideViewPort and loadWithOverviewMode, pages follow their viewport
                    // meta tag and open zoomed out to fit their width. With allowFileAccess off,
                    // file URLs are not read in this view.
                    settings.apply {
                        javaScriptEnabled = true
                        domStorageEnabled = true
                        databaseEnabled = true
                        allowFileAccess = false
                        javaScriptCanOpenWindowsAutomatically = true
                        loadWithOverviewMode = true
                        useWideViewPort = true
                    }

                    webViewClient = object : WebViewClient() {
                        // Returning false lets the WebView load the URL itself, and true cancels
                        // the navigation.
                        override fun shouldOverrideUrlLoading(
                            view: WebView,
                            request: WebResourceRequest,
                        ): Boolean {
                            // Only http and https pages load in the WebView.
                            val scheme = request.url.scheme ?: ""
                            // A URL with no scheme maps to "" and is cancelled. Links such as
                            // "tel:" are dropped with nothing else done.
                            return if (scheme == "http" || scheme == "https") {
                                false
                            } else {
                                // Any other scheme is not loaded.
                                true
                            }
                        }

                        // Runs for each navigation, so the bar comes back on every link followed,
                        // not only on the first load.
                        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                            loading = true
                        }

                        override fun onPageFinished(view: WebView, url: String?) {
                            // Cleared before the credential check, so the bar goes away whether or
                            // not the script runs.
                            loading = false
                            // Once the entry page has loaded, hand the user id
                            // and token to the page's bridge function.
                            if (
                                usesOpsSso &&
                                userId.isNotBlank() &&
                                token.isNotBlank() &&
                                url?.startsWith(entryUrl) == true
                            ) {
                                // JSONObject.quote wraps each value in double quotes and escapes
                                // quotes and backslashes, so an id of a"b becomes the literal
                                // "a\"b". The leading window.melririoEnter test makes this a no-op on
                                // pages that don't define it, and the null callback discards the
                                // result. Because the check uses startsWith, the entry URL with a
                                // query string also matches, and the call repeats on each such
                                // load.
                                view.evaluateJavascript(
                                    "window.melririoEnter && window.melririoEnter(${JSONObject.quote(userId)}, ${JSONObject.quote(token)})",
                                    null,
                                )
                            }
                        }
                    }

                    // Open on the service's entry URL.
                    loadUrl(entryUrl)
                    // Stored after loadUrl. This state write is what lets the back handler use
                    // this view's history.
                    webView = this
                }
            },
            onRelease = { it.destroy() },
            update = { webView = it },
        )
    }
}
