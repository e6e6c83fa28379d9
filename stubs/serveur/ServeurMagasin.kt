// Stand-in for the store's server behind api/pointage/signal (not to be had here): a small working
// replacement on 127.0.0.1, with the JDK's HTTP server. Start: see README.
package serveur

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.LocalTime
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject

/** Accepte le seul jeton donné ; `horaires` sont les heures de pointage du jour. */
class ServeurMagasin(private val jeton: String, private val horaires: List<LocalTime>) {

    private var signaux = 0
    private val derniers = HashMap<String, Long>()

    /** Port 0 : un port libre, lu ensuite sur `address.port`. */
    fun demarrer(port: Int): HttpServer =
        HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/api/pointage/signal", ::repondre)
            start()
        }

    @Synchronized
    private fun repondre(echange: HttpExchange) {
        val (code, json) = when {
            echange.requestHeaders.getFirst("Authorization") != "Bearer $jeton" ->
                401 to JSONObject().put("erreur", "jeton refusé")
            echange.requestMethod == "GET" -> 200 to JSONObject().put("prochains", JSONArray(prochains()))
            else -> 200 to signal(JSONObject(echange.requestBody.reader().readText()).optString("source"))
        }
        val octets = json.toString().toByteArray()
        echange.responseHeaders.add("Content-Type", "application/json")
        echange.sendResponseHeaders(code, octets.size.toLong())
        echange.responseBody.use { it.write(octets) }
    }

    /** Prochaine occurrence de chaque horaire, en ms epoch, croissantes. */
    private fun prochains(): List<Long> {
        val maintenant = ZonedDateTime.now()
        return horaires.map { h -> maintenant.with(h).let { if (it.isAfter(maintenant)) it else it.plusDays(1) } }
            .map { it.toInstant().toEpochMilli() }.sorted()
    }

    /** Arrivée au premier signal, puis départ, arrivée… ; même source à moins de 5 min : ignoré. */
    private fun signal(source: String): JSONObject {
        val maintenant = System.currentTimeMillis()
        if (derniers[source]?.let { maintenant - it < 5 * 60_000 } == true) return JSONObject().put("notifier", "non")
        derniers[source] = maintenant
        signaux++
        val action = if (signaux % 2 == 1) "arrivee" else "depart"
        val heure = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm"))
        return JSONObject().put("action", action).put("code", signaux).put("notifier", "oui")
            .put("message", "Pointage : $action ($source, $heure)")
    }
}

/** Arguments : port, jeton, horaires `HH:MM`… */
fun main(args: Array<String>) {
    ServeurMagasin(args[1], args.drop(2).map(LocalTime::parse)).demarrer(args[0].toInt())
    println("Serveur du magasin : http://127.0.0.1:${args[0]}/api/pointage/signal")
}
