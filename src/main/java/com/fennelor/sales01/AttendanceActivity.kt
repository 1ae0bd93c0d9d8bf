/*
 * Lets a user pick a date range and an optional name, posts them together with stored sign-in
 * values to an attendance endpoint, and lists the returned rows with salesman, present and absent
 * totals. onCreate reads four stored strings, fills both the visible and the hidden date fields
 * with today, and wires the Enter key, the preview button and two date pickers. The pickers write
 * the chosen dates into the text views, and loadAttendanceView reads them back from there, so
 * those views are the state shared between picking and sending. Each successful response replaces
 * the list's adapter, and the Volley queue is created on first use and stopped in onDestroy.
 */
package com.fennelor.sales01

import android.app.DatePickerDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import org.json.JSONArray
import org.json.JSONException

class AttendanceActivity : AppCompatActivity() {

    /**
     * Form-encoded POST target used by every preview request.
     */
    var URL_ATTENDANCE = "http://billing-host.example/php/billing/Attendance.php";
    /**
     * Preferences file holding the sign-in values read in onCreate and sent with each request.
     */
    var sharedprofFile = "com.fennelor.loginapp"
    /**
     * These four are filled in onCreate and fall back to placeholder words when a key is absent.
     */
    var lcStoredServer = ""
    var lcStoredDBName = ""
    var lcStoredUserName = ""
    var lcStoredDeviceSerialNo = ""
    var mPreferences: SharedPreferences? = null
    var preferencesEditor: SharedPreferences.Editor? = null
    var progressBar: ProgressBar? = null
    var pdDialog: ProgressDialog? = null
    var requestQueue: RequestQueue? = null
    private var recyclerView: RecyclerView? = null
    private var layoutManager: RecyclerView.LayoutManager? = null
    /**
     * Empty list backing the first adapter, so the list has an adapter before any load.
     */
    private var data: ArrayList<AttendanceData>? = null
    /**
     * Cleared and refilled on each successful response, then handed to a new adapter.
     */
    private lateinit var attendanceList: ArrayList<AttendanceData>
    var lcDesign:String?=null
    var lcSize:String?=null
    var lcSupplier:String?=null
    var lcCompany:String?=null
    /**
     * Set by loadAttendanceView just before queuing, and read later in getParams, whose non-null
     * assertions depend on that order.
     */
    var lcDateFrom:String?=null
    var lcDateTo:String?=null
    var lcName:String?=null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_attendance)
        mPreferences = getSharedPreferences(sharedprofFile, Context.MODE_PRIVATE)
        preferencesEditor = mPreferences!!.edit()
        lcStoredDeviceSerialNo = mPreferences!!.getString("SignedInDeviceSerialNo", "SerialNo").toString()
        lcStoredServer = mPreferences!!.getString("SignedInDeviceServer", "Server").toString()
        lcStoredDBName = mPreferences!!.getString("SignedInDeviceDBName", "DBName").toString()
        lcStoredUserName = mPreferences!!.getString("SignedInDeviceUserName", "UserName").toString()
        progressBar = findViewById(R.id.prograssAT)
        progressBar!!.visibility=View.GONE
        // The visible fields use dd-MM-yyyy for reading, while the hidden fields hold the same day
        // as yyyy-MM-dd, which is what gets sent.
        val todayDate = SimpleDateFormat("dd-MM-yyyy").format(System.currentTimeMillis())
        findViewById<TextView>(R.id.tvATDateFrom).setText(todayDate)
        findViewById<TextView>(R.id.tvATDateTo).setText(todayDate)
        val sqltodayDate = SimpleDateFormat("yyyy-MM-dd").format(System.currentTimeMillis())
        findViewById<TextView>(R.id.tvATSqlDateFrom).setText(sqltodayDate)
        findViewById<TextView>(R.id.tvATSqlDateTo).setText(sqltodayDate)

        recyclerView = findViewById(R.id.recyclerAT)
        recyclerView!!.setHasFixedSize(true)
        layoutManager = LinearLayoutManager(this)
        recyclerView!!.layoutManager = layoutManager
        recyclerView!!.itemAnimator = DefaultItemAnimator()
        data = ArrayList()
        attendanceList = ArrayList()
        // Starts with the empty data list; a populated adapter replaces it after the first
        // response.
        recyclerView!!.adapter = AttendanceAdapter(data!!)
        pdDialog = ProgressDialog(this)
        pdDialog!!.setTitle("Loading Please wait...")
        // Not cancelable, so the user cannot dismiss it by tapping outside or pressing back.
        pdDialog!!.setCancelable(false)

        findViewById<EditText>(R.id.edATName).setOnKeyListener(View.OnKeyListener() { view, keyCode, keyEvent ->
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                // The listener fires for both the down and up events of Enter, so loading only on
                // down sends one request per press, while returning true for both keeps the key
                // from reaching the field.
                if (keyEvent.action == KeyEvent.ACTION_DOWN) loadAttendanceView()
                closeKeyBoard()
                true
            } else {
                // Other keys are not consumed and reach the EditText as normal input.
                false
            }
        })
        findViewById<Button>(R.id.btATPreview).setOnClickListener {
            loadAttendanceView()
        }
        findViewById<TextView>(R.id.tvATDateFrom).setOnClickListener {
            // A fresh Calendar, so the picker always opens on the current day, not on the date
            // chosen before.
            val myCalendar = Calendar.getInstance()
            val dateSetListener = DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
                myCalendar.set(Calendar.YEAR, year)
                // The picker's month is zero-based like Calendar.MONTH, so it is set without
                // adjustment.
                myCalendar.set(Calendar.MONTH, monthOfYear)
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
                val myFormat = "dd-MM-yyyy"
                val sdf = SimpleDateFormat(myFormat, Locale.US)
                findViewById<TextView>(R.id.tvATDateFrom).text = sdf.format(myCalendar.time)
                val myFormat2 = "yyyy-MM-dd"
                val sdf2 = SimpleDateFormat(myFormat2, Locale.US)
                // The hidden field is written together with the visible one, so the next preview
                // sends the chosen start date.
                findViewById<TextView>(R.id.tvATSqlDateFrom).text = sdf2.format(myCalendar.time)
            }
            DatePickerDialog(this,dateSetListener,
                        myCalendar.get(Calendar.YEAR),    // set initial year
                        myCalendar.get(Calendar.MONTH),   // set initial month
                        myCalendar.get(Calendar.DAY_OF_MONTH) // set initial day
                    )
                .show()
        }
        findViewById<TextView>(R.id.tvATDateTo).setOnClickListener {
            // Same as the start picker, but writes the end-date fields.
            val myCalendar = Calendar.getInstance()
            val dateSetListener = DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
                myCalendar.set(Calendar.YEAR, year)
                myCalendar.set(Calendar.MONTH, monthOfYear)
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
                val myFormat = "dd-MM-yyyy"
                val sdf = SimpleDateFormat(myFormat, Locale.US)
                findViewById<TextView>(R.id.tvATDateTo).text = sdf.format(myCalendar.time)
                val myFormat2 = "yyyy-MM-dd"
                val sdf2 = SimpleDateFormat(myFormat2, Locale.US)
                findViewById<TextView>(R.id.tvATSqlDateTo).text = sdf2.format(myCalendar.time)
            }
            DatePickerDialog(
                this,
                dateSetListener,
                // set DatePickerDialog to point to today's date when it loads up
                myCalendar.get(Calendar.YEAR),
                myCalendar.get(Calendar.MONTH),
                myCalendar.get(Calendar.DAY_OF_MONTH)
            ).show()
        }
    }

//  KeyBoard Handling
    private fun closeKeyBoard() {
        // Null when no view has focus, in which case there is no window token and nothing is
        // hidden.
        val view = this.currentFocus
        if (view != null) {
            val imm: InputMethodManager =
                getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // hide virtual keyboard
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    private fun loadAttendanceView() {
        // Reads the hidden yyyy-MM-dd fields, not the visible ones.
        lcDateFrom= findViewById<TextView>(R.id.tvATSqlDateFrom).text.toString()
        lcDateTo= findViewById<TextView>(R.id.tvATSqlDateTo).text.toString()
        // Trimmed, so a blank name is sent as an empty string.
        lcName=findViewById<EditText>(R.id.edATName).text.toString().trim()
        // Shown until the success, parse-failure or network-error path hides it again.
        progressBar!!.visibility=View.VISIBLE
        var stringRequest: StringRequest = object : StringRequest(
            Request.Method.POST, URL_ATTENDANCE,
            { response ->
                try {
                    // The body must be a top-level JSON array; anything else throws JSONException
                    // and lands in the catch below.
                    val array = JSONArray(response)
                    var salesmanCount = 0
                    var lnPresent:Int=0
                    var lnAbsent:Int=0
                    // Cleared first so repeated previews do not append to earlier results.
                    attendanceList.clear()
                    val length: Int = array.length()
                    // The do-while body runs at least once, so this guard keeps an empty array
                    // from reaching getJSONObject(0).
                    if (length > 0){
                        var i = 0
                        do {
                            val salesman = array.getJSONObject(i++)
                            var lcIN : String
                            var lcINRecd=salesman.getString("cin")
                            // Keeps the first five characters and whatever follows the first
                            // space, so "09:15:00 AM" becomes "09:15 AM".
                            var lcIN1 = lcINRecd.take(5)
                            var lcIN2 = lcINRecd.substringAfter(' ')
                            lcIN=lcIN1+" "+lcIN2
                            var lcOUT : String=""
                            var lcOUTRecd=salesman.getString("cout")
                            // An empty check-out value stays an empty string in the row.
                            if( lcOUTRecd.length >  0) {
                                var lcOUT1 = lcOUTRecd.substring(0, 5)
                                var lcOUT2 = lcOUTRecd.substringAfter(' ')
                                lcOUT = lcOUT1 + " " + lcOUT2
                            }
                            // a filled check-in time counts as present
                            if(lcIN1.trim().length > 4 ) {lnPresent++}else { lnAbsent++}
                            // Any missing key throws JSONException here, which abandons the rest
                            // of the list and leaves the totals unchanged.
                            attendanceList.add(
                                AttendanceData(
                                    salesman.getString("cname"),
                                    lcIN,
                                    lcOUT,
                                    salesman.getString("nhours"),
                                    salesman.getString("nrest"),
                                    salesman.getString("ncounts")
                                )
                            )
                            // Ends equal to the array length and to present plus absent, since
                            // each row counts once in each.
                            salesmanCount++
                        } while (i < length)
                    }
                    // A new adapter is set rather than notifying the old one, so the view rebinds
                    // to the refilled list.
                    recyclerView!!.adapter = AttendanceAdapter(attendanceList)
                    findViewById<TextView>(R.id.tvATItemCount).text = "Salesman : " + salesmanCount.toString()
                    findViewById<TextView>(R.id.tvATPresent).text = "Present : " + lnPresent.toString()
                    findViewById<TextView>(R.id.tvATAbsent).text = "Absent : " + lnAbsent.toString()
                    progressBar!!.visibility=View.GONE
                    pdDialog!!.dismiss()
                } catch (e: JSONException) {
                    // On a parse failure the totals and the adapter are left as they were.
                    e.printStackTrace()
                    progressBar!!.visibility=View.GONE
                    Toast.makeText(getApplicationContext(), "Registration Error !2" + e, Toast.LENGTH_LONG).show()
                }
            },
            { error ->
                progressBar!!.visibility=View.GONE
                // Runs for network failures, server error statuses and timeouts once the retry is
                // used up.
                pdDialog!!.dismiss()
                Toast.makeText(getApplicationContext(), "Registration Error !2" + error, Toast.LENGTH_LONG).show()
            }
        ) {
            // Volley calls this while building the request body, which is why the fields above
            // must already be set.
            override fun getParams(): Map<String, String> {
                val params: MutableMap<String, String> = HashMap()
                params.put("datefrom",lcDateFrom!!)
                params.put("dateto",lcDateTo!!)
                params.put("name",lcName!!)
                params.put("devicecode", lcStoredDeviceSerialNo)
                params.put("server", lcStoredServer)
                params.put("dbname", lcStoredDBName)
                params.put("username", lcStoredUserName)
                return params
            }
        }
        // 100000 ms timeout, one retry, backoff multiplier 1.0, so at most two attempts of up to
        // 100 seconds each.
        stringRequest.retryPolicy = DefaultRetryPolicy(
            100000,
            1,
            1.0f
        )

        // Created once per activity and reused by later previews.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(this)
        requestQueue!!.add(stringRequest)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the queue's dispatcher threads so requests still queued are not sent after the
        // screen is destroyed.
        requestQueue?.stop()
    }

}
