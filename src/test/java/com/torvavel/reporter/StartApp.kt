package com.torvavel.reporter

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command: the stand-in server, then MainActivity under Robolectric pointed
 * at it; prints what the screen shows and saves a PNG of it. Not part of the test suite.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun start() {
        Harness.setUp()
        println("Account server (stand-in) at ${Harness.server.url}")
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitForIdle()
            println(Harness.show(rule, "start"))
        }
    }
}
