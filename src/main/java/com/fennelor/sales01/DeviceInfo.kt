package com.fennelor.sales01

import android.os.Build

object DeviceInfo {

    /**
     * The hardware serial number as the platform reports it.
     */
    fun getSerialNumber(): String = Build.getSerial()
}
