package tools.servo.app

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.Uri
import android.os.Looper
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.sun.net.httpserver.HttpServer
import java.time.Duration
import java.time.LocalTime
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import serveur.ServeurMagasin

@RunWith(RobolectricTestRunner::class)
class PointageTest {

    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val connectivite = ctx.getSystemService(ConnectivityManager::class.java)
    private val alarmes = ctx.getSystemService(AlarmManager::class.java)
    private val notifications = ctx.getSystemService(NotificationManager::class.java)
    private lateinit var serveur: HttpServer
    private lateinit var origine: String

    @Before
    fun demarrer() {
        // Un Wi-Fi connecté et validé, sans quoi les travaux « avec réseau » attendent.
        shadowOf(connectivite).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        shadowOf(connectivite).setNetworkCapabilities(connectivite.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
        Robolectric.setupContentProvider(InitializationProvider::class.java, "tools.servo.app.androidx-startup")
        serveur = ServeurMagasin("secret", listOf(LocalTime.now().plusHours(2), LocalTime.now().plusHours(4))).demarrer(0)
        origine = "http://127.0.0.1:${serveur.address.port}"
    }

    @After
    fun arreter() {
        serveur.stop(0)
        // Android part d'un processus neuf ; Robolectric garde les singletons d'un test à l'autre.
        val singletons = listOf(WorkManagerImpl::class.java to "sDefaultInstance", WorkManagerImpl::class.java to "sDelegatedInstance", AppInitializer::class.java to "sInstance")
        for ((classe, champ) in singletons) {
            classe.getDeclaredField(champ).apply { isAccessible = true }.set(null, null)
        }
    }

    /** Lance TwaActivity comme Android, et rend l'URL qu'elle ouvre. */
    private fun ouvrir(lien: String?): Uri? {
        val intention = Intent(ctx, TwaActivity::class.java).setData(lien?.let(Uri::parse))
        Robolectric.buildActivity(TwaActivity::class.java, intention).create()
        return shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.data
    }

    private fun configurer(jeton: String = "secret") {
        Reglages.enregistrerOrigine(ctx, origine)
        Reglages.enregistrerJeton(ctx, jeton)
    }

    /** Fait avancer l'horloge jusqu'à ce que le travail `nom` soit dans l'état voulu. */
    private fun attendre(nom: String, etat: WorkInfo.State): WorkInfo {
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            WorkManager.getInstance(ctx).getWorkInfosForUniqueWork(nom).get().firstOrNull { it.state == etat }?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("$nom n'est jamais $etat : " + WorkManager.getInstance(ctx).getWorkInfosForUniqueWork(nom).get())
    }

    private fun textes() = shadowOf(notifications).allNotifications.map { it.extras.getString("android.text") }

    @Test
    fun ouvreLeMagasinConnuOuLAccueil() {
        assertEquals("https://pointeuse.example/", ouvrir(null).toString())
        Reglages.enregistrerOrigine(ctx, "https://demo.pointeuse.example")
        assertEquals("https://demo.pointeuse.example/", ouvrir(null).toString())
    }

    @Test
    fun retientLeMagasinDUnLienValideSeulement() {
        assertEquals("https://demo.pointeuse.example/x", ouvrir("https://demo.pointeuse.example/x").toString())
        assertEquals("https://demo.pointeuse.example", Reglages.origine(ctx))
        for (lien in listOf("https://a.b.pointeuse.example/", "https://x.example/", "http://autre.pointeuse.example/")) {
            assertEquals("https://demo.pointeuse.example/", ouvrir(lien).toString())
        }
    }

    @Test
    fun leJetonDuLienArmeLePointage() {
        // Pas de réseau ici : les travaux restent en attente.
        shadowOf(connectivite).setActiveNetworkInfo(null)
        ouvrir("https://demo.pointeuse.example/?jeton=abc")
        assertEquals("abc", Reglages.jeton(ctx))
        assertEquals(1, shadowOf(connectivite).networkCallbackPendingIntents.size)
        attendre("horaires", WorkInfo.State.ENQUEUED)
        attendre("horaires-jour", WorkInfo.State.ENQUEUED)
    }

    @Test
    fun recupereLesHorairesEtPoseLAlarme() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        configurer()
        Pointage.armer(ctx)
        attendre("horaires", WorkInfo.State.SUCCEEDED)
        val prochains = Reglages.prochains(ctx)
        assertEquals(2, prochains.size)
        val alarme = shadowOf(alarmes).peekNextScheduledAlarm()!!
        assertEquals(prochains.min(), alarme.triggerAtTime)
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarme.windowLengthMs)
    }

    @Test
    fun leWifiMeneALaNotificationDuServeur() {
        configurer()
        Pointage.armer(ctx)
        shadowOf(connectivite).networkCallbackPendingIntents.single().send()
        attendre("signal-wifi", WorkInfo.State.SUCCEEDED)
        assertTrue(textes().single().startsWith("Pointage : arrivee (wifi, "))
    }

    @Test
    fun lAlarmeSignaleEtPoseLaSuivante() {
        configurer()
        val suivant = System.currentTimeMillis() + 3_600_000
        Reglages.enregistrerProchains(ctx, listOf(System.currentTimeMillis() + 60_000, suivant))
        Pointage.programmerAlarme(ctx)
        Reglages.enregistrerProchains(ctx, listOf(System.currentTimeMillis(), suivant))
        shadowOf(alarmes).peekNextScheduledAlarm()!!.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(suivant, shadowOf(alarmes).peekNextScheduledAlarm()!!.triggerAtTime)
        attendre("signal-alarme", WorkInfo.State.SUCCEEDED)
        assertTrue(textes().single().contains("(alarme, "))
    }

    @Test
    fun laNotificationOuvreLEcranDePointage() {
        Reglages.enregistrerOrigine(ctx, "https://demo.pointeuse.example")
        Pointage.notifier(ctx, "Pointez")
        shadowOf(notifications).allNotifications.single().contentIntent.send()
        val intention = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        Robolectric.buildActivity(TwaActivity::class.java, intention).create()
        assertEquals("https://demo.pointeuse.example/pointer", shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.data.toString())
    }

    @Test
    fun unJetonVideDesarmeTout() {
        shadowOf(connectivite).setActiveNetworkInfo(null)
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        ouvrir("https://demo.pointeuse.example/?jeton=abc")
        Reglages.enregistrerProchains(ctx, listOf(System.currentTimeMillis() + 60_000))
        Pointage.programmerAlarme(ctx)
        ouvrir("https://demo.pointeuse.example/?jeton=")
        assertNull(Reglages.jeton(ctx))
        assertEquals(emptyList<Long>(), Reglages.prochains(ctx))
        assertEquals(0, shadowOf(connectivite).networkCallbackPendingIntents.size)
        assertNull(shadowOf(alarmes).peekNextScheduledAlarm())
        attendre("horaires", WorkInfo.State.CANCELLED)
        attendre("horaires-jour", WorkInfo.State.CANCELLED)
    }

    // ── Règles et chemins d'erreur ────────────────────────────────────────

    @Test
    fun rienNEstArmeNiSignaleSansMagasinEtJeton() {
        Reglages.enregistrerJeton(ctx, "secret")
        Pointage.armer(ctx)
        Pointage.signaler(ctx, "wifi")
        assertEquals(0, shadowOf(connectivite).networkCallbackPendingIntents.size)
        for (nom in listOf("horaires", "horaires-jour", "signal-wifi")) {
            assertTrue(WorkManager.getInstance(ctx).getWorkInfosForUniqueWork(nom).get().isEmpty())
        }
    }

    @Test
    fun unJetonRefuseNeChangeNiHorairesNiNotification() {
        configurer("faux")
        Reglages.enregistrerProchains(ctx, listOf(42L))
        Pointage.armer(ctx)
        attendre("horaires", WorkInfo.State.SUCCEEDED)
        Pointage.signaler(ctx, "alarme")
        attendre("signal-alarme", WorkInfo.State.SUCCEEDED)
        assertEquals(listOf(42L), Reglages.prochains(ctx))
        assertEquals(emptyList<String>(), textes())
    }

    @Test
    fun unSignalIgnoreParLeServeurNeNotifiePas() {
        configurer()
        Pointage.signaler(ctx, "wifi")
        attendre("signal-wifi", WorkInfo.State.SUCCEEDED)
        notifications.cancelAll()
        Pointage.signaler(ctx, "wifi")
        attendre("signal-wifi", WorkInfo.State.SUCCEEDED)
        assertEquals(emptyList<String>(), textes())
    }

    @Test
    fun uneErreurReseauReessaieTroisFois() {
        configurer()
        serveur.stop(0)
        Pointage.signaler(ctx, "wifi")
        assertEquals(4, attendre("signal-wifi", WorkInfo.State.FAILED).runAttemptCount)
    }

    @Test
    fun lAlarmeVisePlusDe30SecondesEtSeReplieSansDroitExact() {
        val maintenant = System.currentTimeMillis()
        Reglages.enregistrerProchains(ctx, listOf(maintenant + 20_000, maintenant + 60_000))
        Pointage.programmerAlarme(ctx)
        val alarme = shadowOf(alarmes).peekNextScheduledAlarm()!!
        assertEquals(maintenant + 60_000, alarme.triggerAtTime)
        assertTrue(alarme.windowLengthMs != ShadowAlarmManager.WINDOW_EXACT)
        Reglages.enregistrerProchains(ctx, listOf(maintenant))
        Pointage.programmerAlarme(ctx)
        assertNull(shadowOf(alarmes).peekNextScheduledAlarm())
    }

    @Test
    fun reglesDesReglages() {
        for (saisie in listOf("demo", " Demo.pointeuse.example/x", "https://demo.pointeuse.example/x")) {
            assertEquals("https://demo.pointeuse.example", Reglages.origineValide(saisie))
        }
        for (saisie in listOf(null, " ", "a.b.pointeuse.example", "https://x.example", "http://demo.pointeuse.example")) {
            assertNull(Reglages.origineValide(saisie))
        }
        ctx.getSharedPreferences("servo", Context.MODE_PRIVATE).edit().putString("prochains", "5,x,9").commit()
        assertEquals(listOf(5L, 9L), Reglages.prochains(ctx))
        Reglages.enregistrerProchains(ctx, emptyList())
        assertEquals(emptyList<Long>(), Reglages.prochains(ctx))
    }
}
