/*
 * Shows the menu layout and starts AttendanceActivity when the attendance button is pressed, with
 * a plain intent that carries no extras.
 */
package com.fennelor.sales01

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity

class MenuActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_menu)

        findViewById<Button>(R.id.btMenuAttendance).setOnClickListener {
            startActivity(Intent(this@MenuActivity, AttendanceActivity::class.java))
        }
    }
}
