package tools.servo.app

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.io.IOException
import org.json.JSONObject

/**
 * Rapporte au serveur un signalement fait par le téléphone. Si le serveur le demande, affiche
 * la notification de pointage ; en cas d'erreur réseau, réessaie jusqu'à trois tentatives.
 */
class SignalWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result {
        // Missing input cannot succeed later, so it fails without retrying.
        val source = inputData.getString("source") ?: return Result.failure()
        return try {
            val reponse = Pointage.appeler(
                applicationContext,
                "POST",
                JSONObject().put("source", source).put("appareil", "android")
            )
            Log.i("ServoPointage", "signal $source → ${reponse.code} ${reponse.json.optString("action")} ${reponse.json.optString("code")}")
            // Only the exact string "oui" notifies; an absent field reads as "".
            if (reponse.json.optString("notifier") == "oui") {
                Pointage.notifier(applicationContext, reponse.json.optString("message", "Pointage"))
            }
            Result.success()
        } catch (e: IOException) {
            Log.w("ServoPointage", "signal $source", e)
            // runAttemptCount is 0 on the first run: counts 0 to 2 ask for a retry, and count 3
            // gives up.
            if (runAttemptCount < 3) Result.retry() else Result.failure()
        }
    }
}
