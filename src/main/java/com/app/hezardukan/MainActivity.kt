/*
 * Shows a one-time onboarding screen with three entry choices, records in shared preferences that
 * it was passed, and then hosts the shop site in a WebView above a bottom navigation bar.
 * MainActivity chooses the screen from the stored flag and owns the Back handling and the file
 * picker. MainAppScaffold covers HezardukanApp with a splash until the first page finishes.
 * HezardukanApp tracks the current route and the WebView, turning tab taps into loadUrl calls and
 * finished-page URLs into the selected tab. WebViewComponent builds and configures the WebView,
 * hands it upward and reports page start and finish as loading state.
 */
package com.app.hezardukan

import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.addCallback
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import coil.compose.AsyncImage
import com.google.accompanist.swiperefresh.SwipeRefresh
import com.google.accompanist.swiperefresh.rememberSwipeRefreshState

// Define a unique name for persistence
const val PREFS_NAME = "HezardukanPrefs"
/**
 * Written as true by the first onboarding choice. onCreate reads it with a default of false, so a
 * fresh install opens on onboarding.
 */
const val KEY_ONBOARDED = "hasOnboarded"

/* ------------------------------------------------------------- */
// Activity: onboarding once, then the shop; file picker and Back
/* ------------------------------------------------------------- */
class MainActivity : ComponentActivity() {
    // The page's pending file chooser; answered exactly once by getContent's result.
    var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Set through onWebViewReady when the WebView is created. It stays null while onboarding is
     * shown, so the Back callback then falls straight through to the default behaviour.
     */
    var webView: WebView? = null

    /**
     * Registered in a property initializer because the Activity Result API requires registration
     * before the activity reaches STARTED. A picked file reaches the page as a one-element array.
     * A cancelled pick gives the page null, which ends its chooser with no file.
     */
    val getContent = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        filePathCallback?.onReceiveValue(uri?.let { arrayOf(it) })
        // Clearing the callback after it is answered stops onShowFileChooser from sending a second
        // value to a chooser that has already closed.
        filePathCallback = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The flag only chooses the first screen of this composition. After that, remember keeps
        // startUrl, so onboarding does not come back until the activity is recreated.
        val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        // Back walks the WebView's history first; with none left it leaves the app as usual.
        onBackPressedDispatcher.addCallback(this) {
            // The callback disables itself before forwarding Back, so the dispatcher hands the
            // press to the next handler instead of calling this one again. It is then re-enabled
            // so later presses come here first.
            if (webView?.canGoBack() == true) webView?.goBack()
            else { isEnabled = false; onBackPressedDispatcher.onBackPressed(); isEnabled = true }
        }
        setContent {
            MaterialTheme {
                var startUrl by remember {
                    // Null means onboarding. A returning user always starts on the home URL,
                    // whatever they picked the first time. For example, choosing the seller page
                    // on first launch opens that page once, and the next launch opens the home
                    // page.
                    mutableStateOf(if (prefs.getBoolean(KEY_ONBOARDED, false)) "https://shop.example" else null)
                }
                // The value is copied to a local val because Kotlin cannot smart-cast a delegated
                // property to non-null.
                val url = startUrl
                if (url != null) {
                    MainAppScaffold(startUrl = url, onWebViewReady = { webView = it })
                } else {
                    // The flag is saved, asynchronously through apply, before startUrl changes.
                    // Setting startUrl recomposes into MainAppScaffold with the chosen URL.
                    OnboardingScreen(onNavigate = {
                        prefs.edit().putBoolean(KEY_ONBOARDED, true).apply()
                        startUrl = it
                    })
                }
            }
        }
    }
}

/* ------------------------------------------------------------- */
// Scaffold Wrapper
/* ------------------------------------------------------------- */
@Composable
fun MainAppScaffold(
    startUrl: String,
    onWebViewReady: (WebView) -> Unit
) {
    // Starts true and is only ever set false. The splash therefore disappears on the first
    // finished page and never returns.
    var showSplashScreen by remember { mutableStateOf(true) }
    // Mirrors the WebView's loading events and feeds the pull-to-refresh indicator.
    var webViewLoadingState by remember { mutableStateOf(false) }

    Box(modifier = Modifier.fillMaxSize()) {
        // The loading callback does two jobs. Every start or finish updates the refresh indicator,
        // and the first finish also hides the splash.
        HezardukanApp(
            startUrl = startUrl,
            onWebViewReady = onWebViewReady,
            isWebViewLoading = webViewLoadingState,
            onLoadingStateChange = {
                webViewLoadingState = it
                if (!it) showSplashScreen = false
            }
        )

        // Placed after HezardukanApp in the Box so it draws on top. The WebView is still created
        // and loads underneath it.
        AnimatedVisibility(
            visible = showSplashScreen,
            exit = fadeOut()
        ) {
            SplashScreen()
        }
    }
}

/* ------------------------------------------------------------- */
// Splash Screen
/* ------------------------------------------------------------- */
@Composable
fun SplashScreen() {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The logo comes from the network through Coil. If it fails to load, only the spinner
        // below it shows.
        AsyncImage(
            model = "https://shop.example/wp-content/uploads/2025/10/cropped-54465.png",
            contentDescription = "Logo",
            modifier = Modifier.size(120.dp)
        )
        Spacer(modifier = Modifier.height(32.dp))
        CircularProgressIndicator()
    }
}

/* ------------------------------------------------------------- */
// Onboarding Screen
/* ------------------------------------------------------------- */
@Composable
fun OnboardingScreen(onNavigate: (String) -> Unit) {
    // The same colour fills the primary button and outlines the secondary one.
    val niceBlue = Color(0xFF007BFF)
    val buttonHeight = 50.dp

    Box(modifier = Modifier.fillMaxSize()) {
        AsyncImage(
            model = "https://shop.example/wp-content/uploads/2025/11/2344-1.png",
            contentDescription = "Background",
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxSize()
        )

        // The gradient runs from transparent at the top to 80% black at the bottom, which keeps
        // the white text readable over any background image.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        colors = listOf(
                            Color.Transparent,
                            Color.Black.copy(alpha = 0.8f)
                        )
                    )
                ),
            verticalArrangement = Arrangement.Bottom,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Column(
                modifier = Modifier
                    .padding(horizontal = 32.dp)
                    .padding(bottom = 64.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Each of the three choices passes its own URL to onNavigate. That URL becomes the
                // WebView's start page for this session only.
                Button(
                    onClick = { onNavigate("https://shop.example/my-account/") },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(buttonHeight),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = niceBlue
                    )
                ) {
                    Text("ورود به حساب کاربری", fontWeight = FontWeight.Bold)
                }

                Spacer(modifier = Modifier.height(16.dp))

                OutlinedButton(
                    onClick = { onNavigate("https://shop.example/seller/") },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(buttonHeight),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.outlinedButtonColors(
                        contentColor = Color.White
                    ),
                    border = BorderStroke(1.5.dp, niceBlue)
                ) {
                    Text("ورود به حساب فروشندگی", fontWeight = FontWeight.Bold)
                }

                Spacer(modifier = Modifier.height(32.dp))

                Text(
                    text = "ورود به عنوان مهمان",
                    modifier = Modifier
                        .clickable { onNavigate("https://shop.example") }
                        .align(Alignment.CenterHorizontally),
                    color = Color.White,
                    fontWeight = FontWeight.SemiBold,
                    textDecoration = TextDecoration.Underline
                )
            }
        }
    }
}

/* ------------------------------------------------------------- */
// Main WebView + Bottom Navigation
/* ------------------------------------------------------------- */
@Composable
fun HezardukanApp(
    startUrl: String,
    onWebViewReady: (WebView) -> Unit,
    isWebViewLoading: Boolean,
    onLoadingStateChange: (Boolean) -> Unit
) {
    // Rebuilt on every recomposition. Each route is matched against loaded page URLs as text, so
    // it has to match the site's URLs exactly as they load.
    val items = listOf(
        BottomNavItem("حساب کاربری", "https://shop.example/wp-content/uploads/2025/11/082213cb0f9eabb7e6715f59ef7d322a-instagram-profile-icon.webp", "https://shop.example/my-account/"),
        BottomNavItem("اکسپلور", "https://shop.example/wp-content/uploads/2025/11/explore-icon-lg.png", "https://shop.example/explor/"),
        BottomNavItem("صفحه اصلی", "https://shop.example/wp-content/uploads/2025/11/tl.webp", "https://shop.example"),
        BottomNavItem("بازار بزرگ", "https://shop.example/wp-content/uploads/2025/11/shop.png", "https://shop.example/store-listing/"),
        BottomNavItem("فروشگاه", "https://shop.example/wp-content/uploads/2025/11/Shopping_Cart.png", "https://shop.example/shop/")
    )

    // Starts at startUrl, then follows both tab taps and every finished page's URL. Links followed
    // inside the page therefore move the highlight too.
    var currentRoute by remember { mutableStateOf(startUrl) }
    // Null until the AndroidView factory runs. Until then a tab tap only changes the highlight and
    // pull-to-refresh does nothing.
    var webView by remember { mutableStateOf<WebView?>(null) }

    Scaffold(
        modifier = Modifier
            .fillMaxSize()
            .systemBarsPadding(),
        bottomBar = {
            HezardukanBottomNav(items, currentRoute) { item ->
                currentRoute = item.route
                // Once the page finishes, onPageFinished replaces currentRoute with the URL
                // actually loaded, for example the target of a redirect.
                webView?.loadUrl(item.route)
            }
        }
    ) { innerPadding ->
        val swipeRefreshState = rememberSwipeRefreshState(isRefreshing = isWebViewLoading)

        // isRefreshing follows every page load, so the indicator also shows during tab taps and
        // link clicks, not only after a pull.
        SwipeRefresh(
            state = swipeRefreshState,
            onRefresh = { webView?.reload() },
            modifier = Modifier.padding(innerPadding)
        ) {
            // The created WebView is stored both here and in the activity, so tabs, refresh and
            // Back all act on the same instance.
            WebViewComponent(
                startUrl = startUrl,
                onWebViewReady = { view ->
                    webView = view
                    onWebViewReady(view)
                },
                onLoadingStateChange = onLoadingStateChange,
                onUrlChange = { newUrl -> currentRoute = newUrl }
            )
        }
    }
}

/* ------------------------------------------------------------- */
// Bottom Navigation
/* ------------------------------------------------------------- */
data class BottomNavItem(val label: String, val iconUrl: String, val route: String)

@Composable
fun HezardukanBottomNavIcon(item: BottomNavItem) {
    AsyncImage(model = item.iconUrl, contentDescription = item.label, modifier = Modifier.size(24.dp))
}

@Composable
fun HezardukanBottomNavLabel(item: BottomNavItem) {
    Text(item.label)
}

@Composable
fun HezardukanBottomNav(items: List<BottomNavItem>, currentRoute: String, onItemSelected: (BottomNavItem) -> Unit) {
    // The bar is fixed at 80dp, with the surface colour at 92% opacity so some of the page shows
    // through.
    NavigationBar(
        modifier = Modifier.height(80.dp),
        containerColor = MaterialTheme.colorScheme.surface.copy(alpha = 0.92f)
    ) {
        // Every page contains the home route, so the longest route that the page contains wins
        // and exactly one tab is selected.
        val selectedItem = items.filter { currentRoute.contains(it.route.removeSuffix("/")) }.maxByOrNull { it.route.length }
        items.forEach { item ->
            val selected = item == selectedItem
            NavigationBarItem(
                selected = selected,
                onClick = { onItemSelected(item) },
                icon = { HezardukanBottomNavIcon(item) },
                label = { HezardukanBottomNavLabel(item) },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = MaterialTheme.colorScheme.primary,
                    selectedTextColor = MaterialTheme.colorScheme.primary,
                    unselectedIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
                    unselectedTextColor = MaterialTheme.colorScheme.onSurfaceVariant
                )
            )
        }
    }
}

/* ------------------------------------------------------------- */
// WebView Component
/* ------------------------------------------------------------- */
@Composable
fun WebViewComponent(
    startUrl: String,
    onWebViewReady: (WebView) -> Unit,
    onLoadingStateChange: (Boolean) -> Unit,
    onUrlChange: (String) -> Unit
) {
    // The cast ties this composable to MainActivity. Any other hosting context makes the cast
    // throw ClassCastException.
    val context = LocalContext.current as MainActivity

    AndroidView(
        factory = { ctx ->
            WebView(ctx).apply {
                // The instance is handed out before any settings or clients are applied. loadUrl
                // runs last, so no page loads before configuration is complete.
                onWebViewReady(this)
                setLayerType(View.LAYER_TYPE_HARDWARE, null)
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )

                // Lets pages inside this WebView set and send cookies for other domains.
                CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)

                // JavaScript, DOM storage and the database API are all switched on for the site's
                // scripts. Overview mode and wide viewport lay pages out against their viewport
                // width, and zoom is turned off.
                settings.domStorageEnabled = true
                settings.databaseEnabled = true
                settings.cacheMode = WebSettings.LOAD_DEFAULT
                settings.javaScriptEnabled = true
                settings.loadWithOverviewMode = true
                settings.useWideViewPort = true
                settings.setSupportZoom(false)
                // Replaces the WebView's default user agent, so the server always sees this fixed
                // mobile Chrome identity instead of the device's own WebView version.
                settings.userAgentString =
                    "Mozilla/5.0 (Linux; Android 10) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/108.0.0.0 Mobile Safari/537.36"

                // File inputs in the page are served by the activity's picker
                webChromeClient = object : WebChromeClient() {
                    override fun onShowFileChooser(
                        webView: WebView?,
                        filePathCallback: ValueCallback<Array<Uri>>?,
                        fileChooserParams: FileChooserParams?
                    ): Boolean {
                        context.filePathCallback?.onReceiveValue(null)
                        context.filePathCallback = filePathCallback
                        context.getContent.launch("*/*")
                        return true
                    }
                }
                webViewClient = object : WebViewClient() {
                    // A page start reports loading as true, and the matching finish reports it as
                    // false along with the loaded URL.
                    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                        super.onPageStarted(view, url, favicon)
                        onLoadingStateChange(true)
                    }

                    override fun onPageFinished(view: WebView?, url: String?) {
                        super.onPageFinished(view, url)
                        onLoadingStateChange(false)
                        url?.let { onUrlChange(it) }
                    }
                }
                // The load happens only inside the factory, so a later change to startUrl does not
                // reload. After this, navigation comes only from tabs, links and Back.
                loadUrl(startUrl)
            }
        },
        modifier = Modifier.fillMaxSize()
    )
}
