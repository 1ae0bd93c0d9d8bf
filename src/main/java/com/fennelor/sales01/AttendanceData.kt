/*
 * Holds one attendance row as six strings that AttendanceAdapter shows as they are.
 */
package com.fennelor.sales01

data class AttendanceData(
    var cname: String,
    var cin: String,
    var cout: String,
    var nhours: String,
    var nrest: String,
    var ncounts: String
)
