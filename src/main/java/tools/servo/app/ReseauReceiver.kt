package tools.servo.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Cible de la surveillance Wi-Fi : chaque réseau Wi-Fi trouvé est signalé au serveur. */
class ReseauReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) = Pointage.signaler(ctx, "wifi")
}
