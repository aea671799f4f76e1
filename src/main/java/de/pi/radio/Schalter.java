/*
 * An invisible activity opened with a link whose path and query decide what happens. Without
 * stream_url it opens Haupt with the extra still and passes on only the link's query; with
 * stream_url it maps the path to a service action, starts the service in the foreground and shows
 * a short toast with the expected state. Either way it closes at once without animation.
 */
package de.pi.radio;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

// Unsichtbarer Schalter: leitet an Haupt oder an den Dienst weiter und schliesst sich sofort.
public class Schalter extends Activity {

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Uri link = getIntent().getData();
        // Missing data or path gives "", which maps to UMSCHALTEN below.
        String pfad = (link != null && link.getPath() != null) ? link.getPath() : "";
        if (Dienst.res(this, "stream_url").isEmpty()) {
            // Ohne stream_url spielt die Seite in Haupt; Abfrage wird weitergereicht
            Intent h = new Intent(this, Haupt.class).putExtra("still", true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            if (link != null && link.getEncodedQuery() != null)
                h.setData(Uri.parse("truckradio://x?" + link.getEncodedQuery()));
            startActivity(h);
        } else {
            // Prefix match: "/aus" and "/ausschalten" give AUS, "/an" gives AN, "/" or anything
            // else gives UMSCHALTEN.
            String aktion = pfad.startsWith("/aus") ? Dienst.AUS
                          : pfad.startsWith("/an") ? Dienst.AN
                          : Dienst.UMSCHALTEN;
            // AN schaltet ein; UMSCHALTEN schaltet ein, wenn noch nicht nativ aktiv
            boolean an = Dienst.AN.equals(aktion)
                    || (Dienst.UMSCHALTEN.equals(aktion) && !Dienst.nativAktiv);
            // onStartCommand calls startForeground first, as startForegroundService requires.
            startForegroundService(new Intent(this, Dienst.class).setAction(aktion));
            String senderName = String.valueOf(getApplicationInfo().loadLabel(getPackageManager()));
            Toast.makeText(this, senderName + (an ? " läuft" : " aus"),
                    Toast.LENGTH_SHORT).show();
        }
        finish();
        // Zero animations keep the closing invisible.
        overridePendingTransition(0, 0);
    }
}
