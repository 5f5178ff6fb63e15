package com.torvavel.reporter

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.torvavel.reporter.Harness.seeTag
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The start: MainActivity comes up on the sign-in door, and a notification's route opens its screen. */
@RunWith(AndroidJUnit4::class)
class StartTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Before fun setUp() = Harness.setUp()

    @Test
    fun launchShowsTheSignInDoor() {
        Harness.launch().use { rule.seeTag("screen-signin") }
    }

    @Test
    fun aTappedNotificationOpensItsRoute() {
        Harness.signIn()
        Harness.launch("unplaced").use { rule.seeTag("screen-unplaced") }
    }
}
