package tools.servo.app

import android.net.Uri
import com.google.androidbrowserhelper.trusted.LauncherActivity

class TwaActivity : LauncherActivity() {
    override fun getLaunchingUrl(): Uri {
        val entrante = intent?.data
        // Un lien profond https vers un magasin valide est retenu comme origine.
        val origine = Reglages.origineValide(entrante?.let { "https://${it.host}" })
        if (entrante != null && entrante.scheme == "https" && origine != null) {
            // A valid deep link overwrites any stored origin.
            Reglages.enregistrerOrigine(this, origine)
            // Le jeton du canal natif arrive dans le lien : vide, il désarme le pointage.
            when (val jeton = entrante.getQueryParameter("jeton")) {
                null -> {}
                "" -> Pointage.desarmer(this)
                else -> { Reglages.enregistrerJeton(this, jeton); Pointage.armer(this) }
            }
            return entrante
        }
        // Sinon : le magasin connu, ou à défaut l'accueil.
        val maison = Reglages.origine(this) ?: "https://pointeuse.example"
        return Uri.parse("$maison/")
    }
}
