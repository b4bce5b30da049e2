package com.melsazo.app

import android.graphics.Bitmap
import android.view.KeyEvent
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import com.melsazo.app.stubs.keystore.AndroidKeyStoreRule
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command, not a test: `mvn -q test -Dtest=StartApp -Dkeys=DOWN,DOWN,CENTER`.
 *
 * Starts MainActivity under Robolectric, its host here, with the keystore stand-in registered as
 * the host does. It prints the text on the screen and saves a PNG screenshot to target/start/,
 * then presses each D-pad key of -Dkeys in turn (UP, DOWN, LEFT, RIGHT, CENTER, or any KeyEvent
 * name such as BACK, MENU, CHANNEL_UP, 5) and prints and saves the screen after each. Its name
 * matches none of surefire's default includes, so a plain `mvn test` leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class StartApp {
    @get:Rule(order = 0)
    val keyStore = AndroidKeyStoreRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        show("0-start")
        val keys = System.getProperty("keys").orEmpty().split(',').map { it.trim().uppercase() }.filter { it.isNotEmpty() }
        keys.forEachIndexed { index, name ->
            press(name)
            show("${index + 1}-$name")
        }
    }

    private fun press(name: String) {
        val code = KeyEvent.keyCodeFromString(
            "KEYCODE_" + when (name) {
                "UP", "DOWN", "LEFT", "RIGHT", "CENTER" -> "DPAD_$name"
                else -> name
            },
        )
        require(code != KeyEvent.KEYCODE_UNKNOWN) { "Unknown key $name" }
        // The key goes to the topmost window, as on a device, so an open dialog gets it.
        val windows = compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes()
            .mapNotNull { (it.root as? ViewRootForTest)?.view?.rootView }
        val window = windows.last()
        compose.runOnUiThread {
            window.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
            window.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        }
    }

    // Every window's text, one node a line and indented by depth; the focused node is marked.
    private fun show(label: String) {
        compose.waitForIdle()
        println("---- $label" + if (compose.activity.isFinishing) " (activity finished)" else "")
        val roots = compose.onAllNodes(isRoot(), useUnmergedTree = true)
        roots.fetchSemanticsNodes(atLeastOneRootRequired = false).forEachIndexed { window, root ->
            if (window > 0) println("  -- window $window")
            print(root, 1)
            val file = File("target/start/$label" + (if (window > 0) "-window$window" else "") + ".png")
            file.parentFile.mkdirs()
            file.outputStream().use { out ->
                roots[window].captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, out)
            }
        }
    }

    private fun print(node: SemanticsNode, depth: Int) {
        val config = node.config
        val words = (config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text) +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty())
            .filter { it.isNotBlank() }
        val focused = config.getOrNull(SemanticsProperties.Focused) == true
        if (words.isNotEmpty() || focused) {
            println("  ".repeat(depth) + (if (focused) "> " else "") + words.joinToString(" | "))
        }
        node.children.forEach { print(it, if (words.isNotEmpty()) depth + 1 else depth) }
    }
}
