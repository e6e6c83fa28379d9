package tools.servo.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Cible de l'alarme exacte : signale l'horaire, puis pose l'alarme sur le suivant. */
class AlarmeReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        Pointage.signaler(ctx, "alarme")
        Pointage.programmerAlarme(ctx)
    }
}
