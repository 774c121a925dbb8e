// The start: under Robolectric, which hosts the app here, it starts the tester service stand-in,
// points the app at it, starts MainActivity and prints the texts on its screen. Run it with
// `mvn -B test -Dtest=Start`; -Dpress="Email address=maria@example.com,Sign in with email" then
// types into the field with that hint, or presses the button with that label, in turn.
package com.dalvedor.tester.stubs

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.dalvedor.tester.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() = TesterService().use { service ->
        System.setProperty("api.base.url", service.url)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        var toast: String? = null
        for (step in listOf("") + System.getProperty("press", "").split(",").filter { it.isNotBlank() }) {
            if ('=' in step) type(activity, step.substringBefore('='), step.substringAfter('='))
            else if (step.isNotEmpty()) press(activity, step)
            var last = emptyList<String>()
            var still = 0
            waitFor { screen(activity).let { now -> still = if (now == last) still + 1 else 0; last = now }; still > 30 }
            println("---- $step\n" + last.joinToString("\n"))
            ShadowToast.getTextOfLatestToast()?.takeIf { it != toast }?.let { toast = it; println("[toast] $it") }
        }
    }
}

fun views(view: View): List<View> =
    listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

/** The texts on the activity's screen, buttons included, in order. */
fun screen(activity: Activity) = views(activity.window.decorView)
    .filter { it is TextView && it !is EditText && it.isShown }.map { (it as TextView).text.toString() }

fun press(activity: Activity, label: String) =
    views(activity.window.decorView).first { it is TextView && it.text.toString() == label }.performClick()

fun field(activity: Activity, hint: String) =
    views(activity.window.decorView).filterIsInstance<EditText>().first { it.hint.toString() == hint }

fun type(activity: Activity, hint: String, value: String) = field(activity, hint).setText(value)

/** Runs the main looper, while the network calls come back, until the condition holds. */
fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 15_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
    }
}
