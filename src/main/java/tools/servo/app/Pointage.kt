package tools.servo.app

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.io.BufferedReader
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * === Pointage automatique ===
 *
 * Le téléphone surveille le réseau Wi-Fi ; chaque signalement est posté au serveur par un
 * `POST api/pointage/signal`. Si la réponse porte `notifier: oui`, SERVO affiche une notification
 * qui ouvre l'écran de pointage.
 *
 * Une alarme exacte est posée sur le premier des horaires prochains enregistrés. Un travail
 * unique posé à l'armement et un travail périodique (12 h, avec réseau) s'occupent des horaires.
 */
object Pointage {

    private const val CANAL = "pointage"
    private const val TAG = "ServoPointage"

    // ── Armement ──────────────────────────────────────────────────────────

    /** Surveillance du Wi-Fi, travail immédiat et filet périodique des horaires — si le
     *  pointage est activé. */
    fun armer(ctx: Context) {
        // Arming does nothing until both a store origin and a token are saved, so the Wi-Fi watch
        // and the jobs never run unconfigured.
        if (!Reglages.actif(ctx)) return
        surveillerWifi(ctx)
        val travail = WorkManager.getInstance(ctx)
        // REPLACE restarts the one-off schedule fetch on every arming, so it runs again with the
        // current token.
        travail.enqueueUniqueWork(
            "horaires",
            ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequestBuilder<HorairesWorker>()
                .setConstraints(reseau())
                .build()
        )
        // KEEP leaves an existing 12 h job and its timing as they are, so repeated arming does not
        // push the next run back.
        travail.enqueueUniquePeriodicWork(
            "horaires-jour",
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<HorairesWorker>(12, TimeUnit.HOURS)
                .setConstraints(reseau())
                .build()
        )
    }

    /** Arrête la surveillance, l'alarme et les travaux ; efface le jeton et les horaires. */
    fun desarmer(ctx: Context) {
        val connectivite = ctx.getSystemService(ConnectivityManager::class.java)
        // Unregistering needs a PendingIntent equal to the registered one; intentionWifi rebuilds
        // it with the same request code and target. The call throws when nothing is registered,
        // which is only logged.
        try { connectivite.unregisterNetworkCallback(intentionWifi(ctx)) } catch (e: Exception) {
            Log.w(TAG, "désinscription Wi-Fi", e)
        }
        ctx.getSystemService(AlarmManager::class.java).cancel(intentionAlarme(ctx))
        // This cancels every WorkManager job of the app, not only the pointage ones.
        WorkManager.getInstance(ctx).cancelAllWork()
        Reglages.enregistrerJeton(ctx, null)
        Reglages.enregistrerProchains(ctx, emptyList())
    }

    private fun reseau(): Constraints =
        Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

    /**
     * Request codes 1, 2 and 3 keep the Wi-Fi, alarm and notification intents apart.
     */
    private fun intentionWifi(ctx: Context): PendingIntent = PendingIntent.getBroadcast(
        ctx, 1, Intent(ctx, ReseauReceiver::class.java),
        PendingIntent.FLAG_UPDATE_CURRENT or
            // Mutable sur Android 12+ : le système y ajoute les informations du réseau.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
    )

    private fun intentionAlarme(ctx: Context): PendingIntent = PendingIntent.getBroadcast(
        ctx, 2, Intent(ctx, AlarmeReceiver::class.java),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

    private fun surveillerWifi(ctx: Context) {
        val connectivite = ctx.getSystemService(ConnectivityManager::class.java)
        val demande = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        val pendingIntent = intentionWifi(ctx)
        // Réarmer = se désinscrire d'abord, puis se réinscrire.
        try { connectivite.unregisterNetworkCallback(pendingIntent) } catch (e: Exception) { }
        connectivite.registerNetworkCallback(demande, pendingIntent)
    }

    // ── Signalement ───────────────────────────────────────────────────────

    /** Poste un signal au serveur via le WorkManager (20 s de délai pour le Wi-Fi). File
     *  d'attente unique par source : le Wi-Fi qui clignote ne spamme rien. */
    fun signaler(ctx: Context, source: String) {
        if (!Reglages.actif(ctx)) return
        val travail = OneTimeWorkRequestBuilder<SignalWorker>()
            .setInputData(workDataOf("source" to source))
            .setConstraints(reseau())
            .setInitialDelay(if (source == "wifi") 20L else 0L, TimeUnit.SECONDS)
            .build()
        // One unique name per source, so a Wi-Fi signal never replaces a pending signal from
        // another source.
        WorkManager.getInstance(ctx).enqueueUniqueWork(
            "signal-$source", ExistingWorkPolicy.REPLACE, travail
        )
    }

    /** Pose l'alarme exacte sur le prochain horaire (annule la précédente). Sans droit d'alarme
     *  exacte (Android 12+ refusé), repli inexact. */
    fun programmerAlarme(ctx: Context) {
        val gestionnaire = ctx.getSystemService(AlarmManager::class.java)
        val pendingIntent = intentionAlarme(ctx)
        // Cancelled first so a stale alarm cannot fire when no future time is left.
        gestionnaire.cancel(pendingIntent)
        // Only times more than 30 s ahead count. With now = 100 000 ms, a time at 120 000 is
        // skipped and one at 140 000 is kept. No time left means no alarm.
        val horaire = Reglages.prochains(ctx).filter { it > System.currentTimeMillis() + 30_000 }.minOrNull()
            ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !gestionnaire.canScheduleExactAlarms()) {
            // The inexact fallback may fire later than the chosen time.
            gestionnaire.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, horaire, pendingIntent)
        } else {
            gestionnaire.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, horaire, pendingIntent)
        }
    }

    // ── Appels au serveur ─────────────────────────────────────────────────

    class Reponse(val code: Int, val json: JSONObject)

    /** Un appel à l'API pointage, avec ou sans corps JSON. Jeton en en-tête. */
    suspend fun appeler(ctx: Context, methode: String, corps: JSONObject?): Reponse =
        withContext(Dispatchers.IO) {
            // A missing origin or token surfaces as IOException, so SignalWorker treats it like a
            // network error and retries.
            val origine = Reglages.origine(ctx) ?: throw IOException("magasin inconnu")
            val jeton = Reglages.jeton(ctx) ?: throw IOException("jeton absent")
            // Every method targets the same signal endpoint.
            val connexion = URL("$origine/api/pointage/signal").openConnection() as HttpURLConnection
            try {
                connexion.requestMethod = methode
                connexion.connectTimeout = 15_000
                connexion.readTimeout = 20_000
                connexion.setRequestProperty("Authorization", "Bearer $jeton")
                connexion.setRequestProperty("Accept", "application/json")
                if (corps != null) {
                    connexion.doOutput = true
                    connexion.setRequestProperty("Content-Type", "application/json")
                    connexion.outputStream.use { it.write(corps.toString().toByteArray()) }
                }
                val code = connexion.responseCode
                // An HTTP error code is returned as a Reponse, not thrown. errorStream can be
                // null, in which case the body reads as "{}".
                val flux = if (code >= 400) connexion.errorStream else connexion.inputStream
                val texte = flux?.bufferedReader()?.use(BufferedReader::readText) ?: "{}"
                // A non-JSON body becomes an empty object, so callers' optString calls return "".
                val json = try { JSONObject(texte) } catch (e: Exception) { JSONObject() }
                Reponse(code, json)
            } finally {
                // Runs on success and on failure, releasing the connection each time.
                connexion.disconnect()
            }
        }

    fun notifier(ctx: Context, texte: String) {
        val gestionnaire = ctx.getSystemService(NotificationManager::class.java)
        // Channels exist only from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            gestionnaire.createNotificationChannel(
                NotificationChannel(CANAL, "Pointage", NotificationManager.IMPORTANCE_DEFAULT)
            )
        }
        // FLAG_UPDATE_CURRENT refreshes the target URI if the stored origin has changed.
        val ouvrir = PendingIntent.getActivity(
            ctx, 3,
            Intent(ctx, TwaActivity::class.java)
                .setData(Uri.parse("${Reglages.origine(ctx)}/pointer"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(ctx, CANAL)
            .setSmallIcon(R.drawable.logo)
            .setContentTitle("SERVO")
            .setContentText(texte)
            .setStyle(NotificationCompat.BigTextStyle().bigText(texte))
            .setContentIntent(ouvrir)
            .setAutoCancel(true)
            .build()
        try {
            // Fixed id 10: a new notification replaces the previous one instead of stacking.
            NotificationManagerCompat.from(ctx).notify(10, notification)
        } catch (e: SecurityException) {
            // Permission de notification refusée.
            Log.w(TAG, "notification refusée", e)
        }
    }
}
