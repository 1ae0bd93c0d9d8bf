/*
 * Runs LoginActivity under Robolectric with its device-check URL redirected before creation, and
 * checks what the check posts and that a refused or failed check finishes the screen. A refusing
 * stub or a missing path closes the screen, so the button tests point the check at a socket that
 * never answers, which keeps it open.
 */
package com.fennelor.sales01

import android.content.Context
import android.widget.Button
import java.net.InetAddress
import java.net.ServerSocket
import java.text.SimpleDateFormat
import java.util.Date
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {

    private val server = StubServer()
    // accepts the device check and never answers it, so that the screen stays open
    private val silent = ServerSocket(0, 1, InetAddress.getLoopbackAddress())

    @After
    fun stop() {
        server.stop()
        silent.close()
    }

    private fun start(url: (String) -> String = server::url): LoginActivity {
        val controller = Robolectric.buildActivity(LoginActivity::class.java)
        controller.get().URL_VALIDATE_DEVICES = url(controller.get().URL_VALIDATE_DEVICES)
        return controller.setup().get()
    }

    /**
     * Ignores the app's URL and points every check at the silent socket.
     */
    private fun silentUrl(url: String) = "http://${silent.inetAddress.hostAddress}:${silent.localPort}/"

    /**
     * One day is 86,400,000 ms, so day(7) formats the date seven whole days back in the stored
     * dd/MM/yyyy form.
     */
    private fun day(daysAgo: Int) = SimpleDateFormat("dd/MM/yyyy").format(Date(System.currentTimeMillis() - daysAgo * 86_400_000L))

    @Test
    fun refusedDeviceCheckClosesTheScreen() {
        ShadowBuild.setSerial("R58M123")
        val activity = start()
        idleUntil { activity.isFinishing }
        assertTrue(activity.isFinishing)
        // The platform serial with _01 appended is what the device check posts.
        assertEquals("R58M123_01", server.lastForm["serialno"])
        assertEquals(activity.lcDeviceSqlDateTime, server.lastForm["sqldatetime"])
    }

    @Test
    fun signedInDeviceSendsItsStoredSerialAndRenewsItsCheckDateAfterAWeek() {
        // This is a stored device whose last check is seven days old; the test expects its stored
        // serial to be posted and the check date to move to today.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.fennelor.loginapp", Context.MODE_PRIVATE).edit()
            .putString("SignedInDeviceName", "Fennel Stores")
            .putString("SignedInDeviceSerialNo", "R58M999_01")
            .putString("SignedInDeviceLastCheckDate", day(7))
            .commit()
        val activity = start()
        idleUntil { activity.isFinishing }
        assertEquals("R58M999_01", server.lastForm["serialno"])
        assertEquals(day(0), activity.lcStoredLastCheckDate)
    }

    @Test
    fun failedDeviceCheckClosesTheScreen() {
        // No handler serves /none, so the request fails with 404.
        val activity = start { server.url("/none") }
        idleUntil { activity.isFinishing }
        assertTrue(activity.isFinishing)
    }

    @Test
    fun loginButtonOpensTheMenu() {
        val activity = start(::silentUrl)
        activity.findViewById<Button>(R.id.loginbutton).performClick()
        assertEquals(MenuActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun exitClosesTheScreen() {
        val activity = start(::silentUrl)
        // The unanswered check leaves the screen open, so finishing can come only from Exit.
        assertFalse(activity.isFinishing)
        activity.findViewById<Button>(R.id.Exit).performClick()
        assertTrue(activity.isFinishing)
    }
}
