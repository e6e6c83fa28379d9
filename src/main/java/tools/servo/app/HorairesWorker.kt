package tools.servo.app

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.io.IOException

/**
 * Récupère les horaires prochains auprès du serveur, les enregistre et pose l'alarme sur le
 * premier ; en cas d'erreur réseau, réessaie jusqu'à trois tentatives.
 */
class HorairesWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result = try {
        val reponse = Pointage.appeler(applicationContext, "GET", null)
        // An HTTP error leaves the saved times as they are.
        val prochains = reponse.json.optJSONArray("prochains")
        if (reponse.code < 400 && prochains != null) {
            Reglages.enregistrerProchains(applicationContext, List(prochains.length(), prochains::getLong))
            Pointage.programmerAlarme(applicationContext)
        }
        Result.success()
    } catch (e: IOException) {
        Log.w("ServoPointage", "horaires", e)
        if (runAttemptCount < 3) Result.retry() else Result.failure()
    }
}
