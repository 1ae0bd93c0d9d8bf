/*
 * Checks that the menu's attendance button starts AttendanceActivity. It then builds that activity
 * from the captured intent and expects both date fields to default to today in dd-MM-yyyy.
 */
package com.fennelor.sales01

import android.widget.Button
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MenuActivityTest {

    @Test
    fun attendanceButtonOpensTheReportAtToday() {
        val menu = Robolectric.buildActivity(MenuActivity::class.java).setup().get()
        menu.findViewById<Button>(R.id.btMenuAttendance).performClick()
        val intent = shadowOf(menu).nextStartedActivity
        assertEquals(AttendanceActivity::class.java.name, intent.component!!.className)

        // The menu's intent carries no extras, so today's dates must come from the report activity
        // itself.
        val report = Robolectric.buildActivity(AttendanceActivity::class.java, intent).setup().get()
        val today = SimpleDateFormat("dd-MM-yyyy").format(Date())
        assertEquals(today, report.findViewById<TextView>(R.id.tvATDateFrom).text.toString())
        assertEquals(today, report.findViewById<TextView>(R.id.tvATDateTo).text.toString())
    }
}
