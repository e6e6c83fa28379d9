package tools.servo.app

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri

/**
 * Réglages propres au pointage automatique, stockés dans les préférences de SERVO.
 *
 * - `origine` : le magasin auquel l'appli est liée (retenue depuis l'URL de lancement).
 * - `jeton` : le jeton du canal natif, envoyé en en-tête aux appels du pointage.
 * - `prochains` : les horaires prochains — c'est eux qui portent les alarmes exactes.
 */
object Reglages {

    /**
     * One private file, "servo", holds every key read and written here.
     */
    private fun preferences(ctx: Context) = ctx.getSharedPreferences("servo", Context.MODE_PRIVATE)

    fun origine(ctx: Context): String? = preferences(ctx).getString("origine", null)

    fun jeton(ctx: Context): String? = preferences(ctx).getString("jeton", null)

    /** Pointage prêt à signaler : un magasin ET un jeton. */
    fun actif(ctx: Context): Boolean = origine(ctx) != null && jeton(ctx) != null

    fun enregistrerOrigine(ctx: Context, origine: String) =
        preferences(ctx).edit().putString("origine", origine).apply()

    /** `null` efface le jeton. */
    fun enregistrerJeton(ctx: Context, jeton: String?) =
        preferences(ctx).edit().putString("jeton", jeton).apply()

    /**
     * An empty or absent value splits to [""], which gives an empty list. Unparsable parts are
     * dropped: "5,x,9" gives [5, 9].
     */
    fun prochains(ctx: Context): List<Long> =
        preferences(ctx).getString("prochains", "")!!
            .split(",")
            .mapNotNull(String::toLongOrNull)

    /**
     * An empty list is stored as "", which prochains reads back as empty.
     */
    fun enregistrerProchains(ctx: Context, instants: List<Long>) =
        preferences(ctx).edit().putString("prochains", instants.joinToString(",")).apply()

    /**
     * Valide une origine `https://<nom>.pointeuse.example` avant de l'enregistrer. Accepte le nom
     * seul (`demo`), l'hôte complet (`demo.pointeuse.example`) ou l'URL https — tout le reste
     * est refusé.
     */
    fun origineValide(brut: String?): String? {
        if (brut.isNullOrBlank()) return null
        val saisie = brut.trim().lowercase()
        val hote = when {
            saisie.startsWith("https://") -> Uri.parse(saisie).host ?: return null
            "." in saisie -> saisie.substringBefore("/")
            else -> "$saisie.pointeuse.example"
        }
        // A single label before the domain: "a.b.pointeuse.example" is refused.
        if (!Regex("^[a-z0-9-]+\\.pointeuse\\.example$").matches(hote)) return null
        return "https://$hote"
    }
}
