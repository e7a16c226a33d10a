/*
 * Robolectric tests that drive the real MainActivity through its Compose screen and its WebView,
 * checking onboarding, the splash cover, file picking, back handling and the bottom tabs. Each
 * test either recreates the activity or enters as a guest, then reads the WebView and its clients
 * through Robolectric shadows and fires page and chooser callbacks by hand.
 */
package com.app.hezardukan

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val tabs = listOf("حساب کاربری", "اکسپلور", "صفحه اصلی", "بازار بزرگ", "فروشگاه")
    /**
     * A getter rather than a stored value, so it always reads from the current activity, including
     * the one made by recreate.
     */
    private val prefs get() = rule.activity.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE)

    /**
     * Clicks the guest-entry text, then reads the WebView inside runOnIdle so Compose has settled
     * first; the !! fails the test if no WebView was made.
     */
    private fun enterAsGuest(): WebView {
        rule.onNodeWithText("ورود به عنوان مهمان").performClick()
        return rule.runOnIdle { rule.activity.webView!! }
    }

    /**
     * Asserts that the given tab is selected and that the other four are not.
     */
    private fun assertOnlySelected(tab: String) = tabs.forEach {
        if (it == tab) rule.onNodeWithText(it).assertIsSelected() else rule.onNodeWithText(it).assertIsNotSelected()
    }

    @Test
    fun firstLaunchOnboardsAndOpensTheChosenPage() {
        rule.onNodeWithText("ورود به حساب کاربری").assertExists()
        rule.onNodeWithText("ورود به عنوان مهمان").assertExists()
        rule.onNodeWithText("ورود به حساب فروشندگی").performClick()
        assertEquals("https://shop.example/seller/", rule.runOnIdle { shadowOf(rule.activity.webView).lastLoadedUrl })
        // The onboarding flag must be written when a choice is made, so that later launches skip
        // onboarding.
        assertTrue(prefs.getBoolean(KEY_ONBOARDED, false))
    }

    @Test
    fun laterLaunchSkipsOnboardingAndOpensHome() {
        // commit writes synchronously, so the flag is stored before recreate builds the new
        // activity that reads it.
        prefs.edit().putBoolean(KEY_ONBOARDED, true).commit()
        rule.activityRule.scenario.recreate()
        rule.onNodeWithText("ورود به عنوان مهمان").assertDoesNotExist()
        assertEquals("https://shop.example", shadowOf(rule.activity.webView).lastLoadedUrl)
    }

    @Test
    fun splashCoversThePageUntilTheFirstPageFinishes() {
        val view = enterAsGuest()
        rule.onNodeWithContentDescription("Logo").assertExists()
        rule.onNode(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).assertExists()
        shadowOf(view).webViewClient.onPageFinished(view, "https://shop.example/")
        // A later page start after the first finish must not bring the splash back.
        shadowOf(view).webViewClient.onPageStarted(view, "https://shop.example/shop/", null)
        rule.onNodeWithContentDescription("Logo").assertDoesNotExist()
    }

    @Test
    fun fileChooserAnswersEveryRequestOnce() {
        val view = enterAsGuest()
        val answers = mutableListOf<List<Uri>?>()
        // Records each callback answer as a list, or null when the chooser passes none.
        fun choose() = shadowOf(view).webChromeClient.onShowFileChooser(view, { answers += it?.toList() }, null)
        val activity = shadowOf(rule.activity)
        val picked = Uri.parse("content://media/1")

        choose()
        val request = activity.nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, request.action)
        assertEquals("*/*", request.type)
        activity.receiveResult(request, Activity.RESULT_OK, Intent().setData(picked))
        choose()
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        // Both requests go out with no result delivered between them. The expected list has
        // exactly three entries, so this overlap adds a single null and no answer is repeated.
        choose()
        choose()
        assertEquals(listOf(listOf(picked), null, null), answers)
    }

    @Test
    fun backGoesBackInTheWebViewThenLeaves() {
        val view = enterAsGuest()
        // With back history the press goes to goBack and the activity stays open. Without it, the
        // activity finishes.
        shadowOf(view).setCanGoBack(true)
        rule.activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(view).goBackInvocations)
        assertFalse(rule.activity.isFinishing)
        shadowOf(view).setCanGoBack(false)
        rule.activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(rule.activity.isFinishing)
    }

    @Test
    fun tappingATabLoadsItsPageAndSelectsItAlone() {
        val view = enterAsGuest()
        tabs.forEach { rule.onNodeWithText(it).assertExists() }
        rule.onNodeWithText("فروشگاه").performClick()
        // Tapping the tab both loads its URL and moves the selection to it.
        assertEquals("https://shop.example/shop/", shadowOf(view).lastLoadedUrl)
        assertOnlySelected("فروشگاه")
    }

    @Test
    fun selectionFollowsTheFinishedPage() {
        val view = enterAsGuest()
        // A finished URL below the account path selects the account tab. The root URL selects
        // home.
        shadowOf(view).webViewClient.onPageFinished(view, "https://shop.example/my-account/orders/")
        assertOnlySelected("حساب کاربری")
        shadowOf(view).webViewClient.onPageFinished(view, "https://shop.example/")
        assertOnlySelected("صفحه اصلی")
    }
}
