/*
 * Checks this device against a remote sales server on startup and caches the connection details it
 * returns in shared preferences. onCreate loads the stored values, using each key's default text
 * as a "not stored yet" marker, picks the serial to send, then calls ConnectDevices, which posts
 * that serial and a timestamp through Volley. A success reply writes every field through the
 * shared editor and reads the fields back. A rejection, an unreadable reply or a network error
 * closes the screen. The two buttons open the menu or close the screen whether or not the reply
 * has arrived.
 */
package com.fennelor.sales01

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.text.format.DateUtils
import android.util.Log
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import kotlin.math.abs
import org.json.JSONObject

class LoginActivity : AppCompatActivity() {

    /**
     * onCreate and the response listener share this editor, so puts made in onCreate are written
     * only when the listener calls apply.
     */
    var mPreferences: SharedPreferences? = null
    var preferencesEditor: SharedPreferences.Editor? = null
    /**
     * ConnectDevices creates this queue and keeps it here so onDestroy can stop it.
     */
    var requestQueue: RequestQueue? = null

    var URL_VALIDATE_DEVICES = "https://sales-server.example/PHP/loginphp/ValidateSalesdevices.php"

    /**
     * Sent as the "serialno" parameter, so it must be set in onCreate before ConnectDevices runs.
     */
    var lcDeviceSerialNo = ""
    /**
     * The local time the screen was created, as yyyy.MM.dd HH:mm:ss. It is sent as "sqldatetime"
     * and saved as SignedInDateTime.
     */
    var lcDeviceSqlDateTime = ""

    /**
     * Each lcStored field mirrors one preference key. When the key is absent, the field holds that
     * key's default text, which onCreate compares against.
     */
    var lcStoredCustomerCode = ""
    var lcStoredServer = ""
    var lcStoredDBName = ""
    var lcStoredUserName = ""
    var lcStoredDateTime = ""
    var lcStoredDeviceSerialNo = ""
    /**
     * Held as dd/MM/yyyy text, the format dateformat2 parses.
     */
    var lcStoredLastCheckDate = ""


    var sharedprofFile = "com.fennelor.loginapp"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        val dateformat1 = SimpleDateFormat("yyyy.MM.dd HH:mm:ss")
        lcDeviceSqlDateTime = dateformat1.format(Date())

        mPreferences = getSharedPreferences(sharedprofFile, MODE_PRIVATE)
        preferencesEditor = mPreferences!!.edit()

        // The "Device" default marks a device that has never had a successful validation.
        lcStoredCustomerCode = mPreferences!!.getString("SignedInDeviceName", "Device").toString()
        lcStoredServer = mPreferences!!.getString("SignedInDeviceServer", "Server").toString()
        lcStoredDBName = mPreferences!!.getString("SignedInDeviceDBName", "DBName").toString()
        lcStoredUserName = mPreferences!!.getString("SignedInDeviceUserName", "UserName").toString()
        lcStoredDateTime = mPreferences!!.getString("SignedInDateTime", "DateTime").toString()
        lcStoredDeviceSerialNo = mPreferences!!.getString("SignedInDeviceSerialNo", "SerialNo").toString()
        lcStoredLastCheckDate = mPreferences!!.getString("SignedInDeviceLastCheckDate", "LastCheckDate").toString()

        val dateformat2 = SimpleDateFormat("dd/MM/yyyy")
        val currentDate = dateformat2.format(Date())

        // No check date stored yet: start counting from today
        if (lcStoredLastCheckDate == "LastCheckDate") {
            lcStoredLastCheckDate = currentDate
            preferencesEditor!!.putString("SignedInDeviceLastCheckDate", lcStoredLastCheckDate)
        }

        // Unregistered device gets a serial derived from the hardware; registered ones reuse the stored one
        if (lcStoredCustomerCode == "Device") {
            // This serial is saved only if the server accepts it.
            lcDeviceSerialNo = DeviceInfo.getSerialNumber() + "_01"
        } else {
            // parse throws ParseException if the stored text is not in dd/MM/yyyy form, and
            // onCreate does not catch it.
            val startDate = dateformat2.parse(lcStoredLastCheckDate)
            val endDate = dateformat2.parse(currentDate)
            // abs makes a stored date later than today count as a positive gap too.
            val mills = abs(endDate.time - startDate.time)

            // 86,400,000 ms per day, so a gap of 604,800,000 ms gives 7; integer division drops
            // any remainder.
            val lnDaysDifference = mills / DateUtils.DAY_IN_MILLIS

            lcDeviceSerialNo = lcStoredDeviceSerialNo

            // Refresh the check date after a week
            if (lnDaysDifference >= 7) {
                // This changes only the in-memory value. It reaches preferences when a success
                // reply is saved.
                lcStoredLastCheckDate = currentDate
            }
        }

        // The request is asynchronous, so onCreate goes on to wire the buttons before any reply.
        ConnectDevices()

        val mainmenubtn = findViewById<Button>(R.id.loginbutton)
        mainmenubtn.setOnClickListener(View.OnClickListener { v ->
            val lcMainMenu = Intent(this@LoginActivity, MenuActivity::class.java)
            startActivity(lcMainMenu)
        })

        val exitbtn = findViewById<Button>(R.id.Exit)
        exitbtn.setOnClickListener(View.OnClickListener { v ->
            finish()
        })

    }

    fun ConnectDevices() {
        val loginRequest: StringRequest = object : StringRequest(Request.Method.POST, URL_VALIDATE_DEVICES, Response.Listener { response ->
            Log.e("LoginActivity", response)
            try {
                // Each getString throws JSONException when its key is missing, so a reply without
                // any one of these fields ends in the catch and closes the screen.
                val jsonObject = JSONObject(response)
                val success = jsonObject.getString("success")
                jsonObject.getString("message")
                val cname = jsonObject.getString("cname")
                val cserialno = jsonObject.getString("cserialno")
                val cstatus = jsonObject.getString("cstatus")
                val cserver = jsonObject.getString("cserver")
                val cdbname = jsonObject.getString("cdbname")
                val cusername = jsonObject.getString("cusername")

                // Saves the returned fields together with the local serial, timestamp and check
                // date in one apply, then reloads the lcStored fields from preferences.
                if (success == "1") {
                    preferencesEditor!!.putString("SignedInDevice", "true")
                    preferencesEditor!!.putString("SignedInDeviceName", cname)
                    preferencesEditor!!.putString("SignedInDeviceSerialno", cserialno)
                    preferencesEditor!!.putString("SignedInDeviceStatus", cstatus)
                    preferencesEditor!!.putString("SignedInDeviceServer", cserver)
                    preferencesEditor!!.putString("SignedInDeviceDBName", cdbname)
                    preferencesEditor!!.putString("SignedInDeviceUserName", cusername)
                    preferencesEditor!!.putString("SignedInDateTime", lcDeviceSqlDateTime)
                    preferencesEditor!!.putString("SignedInDeviceSerialNo", lcDeviceSerialNo)
                    preferencesEditor!!.putString("SignedInDeviceLastCheckDate", lcStoredLastCheckDate)
                    preferencesEditor!!.apply()

                    lcStoredCustomerCode = mPreferences!!.getString("SignedInDeviceName", "Device").toString()
                    lcStoredServer = mPreferences!!.getString("SignedInDeviceServer", "Server").toString()
                    lcStoredDBName = mPreferences!!.getString("SignedInDeviceDBName", "DBName").toString()
                    lcStoredUserName = mPreferences!!.getString("SignedInDeviceUserName", "UserName").toString()
                    lcStoredDateTime = mPreferences!!.getString("SignedInDateTime", "DateTime").toString()
                    lcStoredDeviceSerialNo = mPreferences!!.getString("SignedInDeviceSerialNo", "SerialNo").toString()
                }
                // A success value other than "1" or "0" leaves the screen open and saves nothing.
                if (success == "0") {
                    finish()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                finish()
            }
        }, Response.ErrorListener {
            // Called on a timeout or an HTTP error once the retry policy is used up.
            finish()
        }) {
            // Volley form-encodes this map as the POST body.
            override fun getParams(): Map<String, String> {
                val params: MutableMap<String, String> = HashMap()
                params["serialno"] = lcDeviceSerialNo
                params["sqldatetime"] = lcDeviceSqlDateTime
                return params
            }
        }
        // Sets a 100000 ms timeout and one retry. The backoff multiplier of 1 keeps the same
        // timeout for the retry.
        loginRequest.retryPolicy = DefaultRetryPolicy(100000, 1, 1f)
        // Each call builds a new queue and replaces the reference held in requestQueue.
        requestQueue = Volley.newRequestQueue(this)
        requestQueue!!.add(loginRequest)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The safe call skips this when no queue was created.
        requestQueue?.stop()
    }
}
