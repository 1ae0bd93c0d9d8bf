// Stand-in for the app's two servers, on this machine's loopback address: the maker's device
// licence check, which refuses every serial, and a working replacement of the attendance report,
// computed from the check-ins in stubs/checkins.csv.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/** Listens on the port that the system property stubs.port gives, or on one it picks. */
class StubServer {

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.getInteger("stubs.port", 0)), 0)
    private val checkins = File("stubs/checkins.csv")

    /** The fields of the last request answered. */
    @Volatile var lastForm: Map<String, String> = emptyMap()

    init {
        server.createContext("/PHP/loginphp/ValidateSalesdevices.php") { answer(it) {
            val refusal = JSONObject().put("success", "0")
            listOf("message", "cname", "cserialno", "cstatus", "cserver", "cdbname", "cusername").forEach { refusal.put(it, "") }
            refusal.toString()
        } }
        server.createContext("/php/billing/Attendance.php") { answer(it, ::attendance) }
        server.start()
    }

    /** [appUrl] with its host swapped for this server's address. */
    fun url(appUrl: String) = "http://${server.address.hostString}:${server.address.port}${URI(appUrl).path}"

    fun stop() = server.stop(0)

    private fun answer(exchange: HttpExchange, reply: (Map<String, String>) -> String) {
        val form = String(exchange.requestBody.readBytes()).split("&").filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
        }
        lastForm = form
        val body = reply(form).toByteArray()
        println("stubs: ${exchange.requestURI.path} $form -> ${String(body)}")
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    /** One row a salesman whose name holds the posted name, over the visits from datefrom to dateto. */
    private fun attendance(form: Map<String, String>): String {
        val from = LocalDate.parse(form["datefrom"])
        val to = LocalDate.parse(form["dateto"])
        val visits = checkins.readLines().filter { it.isNotBlank() && !it.startsWith("#") }.map {
            val (name, date, checkIn, checkOut) = it.split(",")
            Triple(name, LocalDateTime.parse("${date}T$checkIn"), LocalDateTime.parse("${date}T$checkOut"))
        }
        val rows = JSONArray()
        visits.map { it.first }.distinct().sorted()
            .filter { it.contains(form["name"].orEmpty(), ignoreCase = true) }
            .forEach { name ->
                val own = visits.filter { it.first == name && it.second.toLocalDate() in from..to }.sortedBy { it.second }
                var worked = Duration.ZERO
                var rest = Duration.ZERO
                own.forEachIndexed { i, visit ->
                    worked += Duration.between(visit.second, visit.third)
                    if (i > 0 && own[i - 1].third.toLocalDate() == visit.second.toLocalDate()) {
                        rest += Duration.between(own[i - 1].third, visit.second)
                    }
                }
                rows.put(JSONObject()
                    .put("cname", name)
                    // blank, but as wide as a time, for an absent salesman
                    .put("cin", own.firstOrNull()?.let { TIME.format(it.second) } ?: " ".repeat(11))
                    .put("cout", own.lastOrNull()?.let { TIME.format(it.third) } ?: "")
                    .put("nhours", hours(worked))
                    .put("nrest", hours(rest))
                    .put("ncounts", own.size.toString()))
            }
        return rows.toString()
    }

    private fun hours(time: Duration) = "%d:%02d".format(time.toHours(), time.toMinutesPart())

    companion object {
        private val TIME = DateTimeFormatter.ofPattern("hh:mm:ss a", Locale.US)
    }
}
