/*
 * Runs AttendanceActivity under Robolectric against a loopback stub and checks the date pickers,
 * the Salesman, Present and Absent counts, the report cards and the failure toast. Each test
 * builds the activity through start, which redirects URL_ATTENDANCE before creation. It then
 * clicks or types, and uses idleUntil to pump the main looper until the reply is on screen.
 */
package com.fennelor.sales01

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.view.KeyEvent
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDatePickerDialog
import org.robolectric.shadows.ShadowToast
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class AttendanceActivityTest {

    private val server = StubServer()

    @After
    fun stop() = server.stop()

    /**
     * The field is rewritten on the built but not yet created activity, so the redirect is in
     * place before setup runs onCreate; the default keeps the app's path and swaps in the stub's
     * host.
     */
    private fun start(url: (String) -> String = server::url): AttendanceActivity {
        val controller = Robolectric.buildActivity(AttendanceActivity::class.java)
        controller.get().URL_ATTENDANCE = url(controller.get().URL_ATTENDANCE)
        return controller.setup().get()
    }

    private fun AttendanceActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Month is zero-based as in DatePickerDialog, so 11 is December; the wait lets the dialog
     * close before the next step.
     */
    private fun AttendanceActivity.pick(id: Int, year: Int, month: Int, day: Int) {
        findViewById<TextView>(id).performClick()
        val dialog = ShadowDatePickerDialog.getLatestDialog() as DatePickerDialog
        dialog.updateDate(year, month, day)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { !dialog.isShowing }
    }

    /** The texts of the card at [position], name first. */
    private fun AttendanceActivity.card(position: Int): List<String> {
        // Throws unless the row at that position is bound in the list.
        val card = findViewById<RecyclerView>(R.id.recyclerAT).findViewHolderForAdapterPosition(position)!!.itemView
        return listOf(R.id.tvATName, R.id.tvATIN, R.id.tvATOUT, R.id.tvATHours, R.id.tvATRest, R.id.tvATCounts)
            .map { card.findViewById<TextView>(it).text.toString() }
    }

    @Test
    fun previewListsTheCheckInsOfThePickedDays() {
        val activity = start()
        activity.pick(R.id.tvATDateFrom, 2026, 11, 1)
        activity.pick(R.id.tvATDateTo, 2026, 11, 1)
        // 1 December shows as 01-12-2026 and reaches the SQL fields as 2026-12-01, the form the
        // stub parses.
        assertEquals(listOf("01-12-2026", "01-12-2026", "2026-12-01", "2026-12-01"),
            listOf(R.id.tvATDateFrom, R.id.tvATDateTo, R.id.tvATSqlDateFrom, R.id.tvATSqlDateTo).map { activity.text(it) })

        activity.findViewById<Button>(R.id.btATPreview).performClick()
        idleUntil { activity.text(R.id.tvATItemCount).isNotEmpty() }
        assertEquals("Salesman : 3", activity.text(R.id.tvATItemCount))
        assertEquals("Present : 2", activity.text(R.id.tvATPresent))
        assertEquals("Absent : 1", activity.text(R.id.tvATAbsent))
        // Two visits worked 8:00 with a 0:40 gap between them counted as rest, so 09:05 AM to
        // 05:45 PM spans 8:40 in all.
        assertEquals(listOf("Ravi Kumar", "09:05 AM", "05:45 PM", "8:00", "0:40", "2"), activity.card(1))
    }

    @Test
    fun enterInTheNameFieldListsThatSalesmanAbsentWithoutCheckIns() {
        val activity = start()
        activity.pick(R.id.tvATDateFrom, 2026, 11, 2)
        activity.pick(R.id.tvATDateTo, 2026, 11, 2)
        val name = activity.findViewById<EditText>(R.id.edATName)
        name.setText("anita")
        name.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        idleUntil { activity.text(R.id.tvATItemCount).isNotEmpty() }
        // The stub keeps names that contain the posted text in any case, so anita selects Anita
        // Das alone.
        assertEquals("anita", server.lastForm["name"])
        assertEquals("Salesman : 1", activity.text(R.id.tvATItemCount))
        assertEquals("Present : 0", activity.text(R.id.tvATPresent))
        assertEquals("Absent : 1", activity.text(R.id.tvATAbsent))
        assertEquals("Anita Das", activity.card(0)[0])
    }

    @Test
    fun aRowWithAnEmptyCheckInCountsAbsent() {
        // The stub pads an absent cin with spaces; an empty cin must count as absent as well.
        val reply = """[{"cname":"Anita Das","cin":"","cout":"","nhours":"0:00","nrest":"0:00","ncounts":"0"}]""".toByteArray()
        val other = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        other.createContext("/") { it.sendResponseHeaders(200, reply.size.toLong()); it.responseBody.use { out -> out.write(reply) } }
        other.start()
        try {
            val activity = start { "http://${other.address.hostString}:${other.address.port}/" }
            activity.findViewById<Button>(R.id.btATPreview).performClick()
            idleUntil { activity.text(R.id.tvATItemCount).isNotEmpty() }
            assertEquals(listOf("Salesman : 1", "Present : 0", "Absent : 1"),
                listOf(R.id.tvATItemCount, R.id.tvATPresent, R.id.tvATAbsent).map { activity.text(it) })
        } finally {
            other.stop(0)
        }
    }

    @Test
    fun failedRequestShowsTheToast() {
        // No handler serves /none, so the stub answers 404 and the request fails.
        val activity = start { server.url("/none") }
        activity.findViewById<Button>(R.id.btATPreview).performClick()
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Registration Error !2"))
    }
}
