package com.app.hezardukan

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The start: Robolectric, the app's host here, launches the real MainActivity, taps the text
// given in -Dapp.click if there is one, and prints the screen's semantics tree.
@RunWith(RobolectricTestRunner::class)
class Start {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        System.getProperty("app.click").takeUnless { it.isNullOrEmpty() }?.let {
            rule.onNodeWithText(it).performClick()
        }
        println(rule.onRoot().printToString())
    }
}

fun main() = JUnitCore.main(Start::class.java.name)
