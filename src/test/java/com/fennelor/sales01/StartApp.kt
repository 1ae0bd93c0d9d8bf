package com.fennelor.sales01

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

/**
 * The start, not a test: plays the host's part for the manifest's launcher activity, with the
 * stubs/ server standing in for the app's servers. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val server = StubServer()
        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        val controller = Robolectric.buildActivity(LoginActivity::class.java, launch)
        controller.get().URL_VALIDATE_DEVICES = server.url(controller.get().URL_VALIDATE_DEVICES)
        println("start: ${launch.component!!.className}, device check at ${controller.get().URL_VALIDATE_DEVICES}")
        val activity = controller.setup().get()
        show(activity.window.decorView)
        idleUntil { activity.isFinishing }
        println("closed: ${activity.isFinishing}")
        server.stop()
    }

    private fun show(view: View) {
        if (view is TextView) println("screen: ${view.javaClass.simpleName} \"${view.text}\"")
        if (view is ViewGroup) (0 until view.childCount).forEach { show(view.getChildAt(it)) }
    }
}

/** Runs the main looper until [done], for at most ten seconds, so that Volley's answers arrive. */
fun idleUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}
