/*
 * Each test resets the statics and opens Haupt from the launcher or through Schalter. It then
 * drives Haupt as the WebView, the system or the user would: through the WebViewClient, through
 * the RadioApp bridge via Start.rufen, through the media buttons on the session callback, or
 * through permission and activity results.
 */
package de.pi.radio;

import static de.pi.radio.App.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.webkit.PermissionRequest;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/// Seitenmodus (ohne stream_url): Haupt mit der Seite, Dienst mit Meldung und Sitzung.
@RunWith(RobolectricTestRunner.class)
public class SeiteTest {
    @Before public void vorher() { neu(); }

    /**
     * The interceptor serves the same index for START and for the bare root, answers 404 for an
     * unknown asset, and returns null for another host, which leaves that request to the network.
     * In page mode the notification has no action buttons.
     */
    @Test public void oeffnenLaedtSeiteAusAssetsUndStartetDienst() throws Exception {
        Haupt h = launcher().get();
        assertEquals(START, shadowOf(web(h)).getLastLoadedUrl());
        String seite = seite(h, START);
        assertTrue(seite.contains("id=\"go\""));
        assertEquals(seite, seite(h, "https://appassets.androidplatform.net/"));
        assertEquals("404", seite(h, "https://appassets.androidplatform.net/fehlt.js"));
        assertNull(seite(h, "https://example.org/index.html"));
        assertEquals("Truck Radio · Version 1.0", ShadowToast.getTextOfLatestToast());
        Dienst d = dienst().get();
        Notification n = shadowOf(d).getLastForegroundNotification();
        assertEquals("Truck Radio · Version 1.0", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Läuft im Hintergrund", text(n));
        assertNull(n.actions);
    }

    @Test public void linkOeffnetHauptStillUndLaedtNurNeueAbfrageNeu() {
        Schalter s = Robolectric.buildActivity(Schalter.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("truckradio://x/an?sender=2"))).setup().get();
        assertTrue(s.isFinishing());
        Intent i = shadowOf(app()).getNextStartedActivity();
        assertTrue(i.getBooleanExtra("still", false));
        assertEquals("truckradio://x?sender=2", i.getDataString());
        ActivityController<Haupt> c = haupt(i);
        Haupt h = c.get();
        assertEquals(START + "?sender=2", shadowOf(web(h)).getLastLoadedUrl());
        assertTrue(shadowOf(h).isTaskMovedToBack());
        assertEquals(0, ShadowToast.shownToastCount());
        assertEquals(View.VISIBLE, ReflectionHelpers.<View>getField(h, "knopf").getVisibility());

        // Loading about:blank first makes a reload visible: the same intent again leaves
        // about:blank in place and only runs a script on #go, while a different query loads the
        // page anew.
        web(h).loadUrl("about:blank");
        c.newIntent(new Intent(i));
        assertEquals("about:blank", shadowOf(web(h)).getLastLoadedUrl());
        assertTrue(skript(h).contains("#go"));
        c.newIntent(new Intent(i).setData(Uri.parse("truckradio://x?sender=3")));
        assertEquals(START + "?sender=3", shadowOf(web(h)).getLastLoadedUrl());
    }

    /**
     * Each button becomes a call into the page wrapped in try/catch, so a page without yt or
     * senderWeiter raises no error.
     */
    @Test public void medienKnoepfeGehenAnDieSeiteUndHerzHaeltSitzungAktiv() {
        Haupt h = launcher().get();
        Dienst d = dienst().get();
        MediaSession.Callback k = knoepfe(d);
        k.onPlay();
        assertEquals("try{yt.playVideo()}catch(e){}", skript(h));
        k.onStop();
        assertEquals("try{yt.pauseVideo()}catch(e){}", skript(h));
        k.onSkipToNext();
        assertEquals("try{senderWeiter(1)}catch(e){}", skript(h));
        k.onSkipToPrevious();
        assertEquals("try{senderWeiter(-1)}catch(e){}", skript(h));
        // After the session is switched off, ten seconds of main-looper time are enough for Dienst
        // to make it active again.
        sitzung(d).setActive(false);
        ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(sitzung(d).isActive());
    }

    @Test public void metaDerSeiteGehtAnSitzung() throws Exception {
        Haupt h = launcher().get();
        Dienst d = dienst().get();
        Map<String, Object> an = mitschneiden(d);
        // Start.rufen splits the text at each comma, so meta gets four arguments: title, artist,
        // album and a playing flag, which here leads to STATE_PLAYING.
        Start.rufen(bruecke(h), "meta", "Lied,Sänger · Sender 2,Truck Radio · Sender 2,true");
        MediaMetadata m = (MediaMetadata) an.get("setMetadata");
        assertEquals("Lied", m.getString(MediaMetadata.METADATA_KEY_TITLE));
        assertEquals("Sänger · Sender 2", m.getString(MediaMetadata.METADATA_KEY_ARTIST));
        assertEquals("Truck Radio · Sender 2", m.getString(MediaMetadata.METADATA_KEY_ALBUM));
        assertEquals(PlaybackState.STATE_PLAYING, zustand(d));
        assertEquals("Läuft im Hintergrund", text(meldung()));
    }

    /**
     * Before anything is saved, the bridge returns an empty string; after saving, the prefs file
     * konto holds a non-empty sk value. A Haupt whose WebView shows another host gets an empty key
     * and a refused save.
     */
    @Test public void schluesselWirdVerschluesseltGesichertUndGeholt() throws Exception {
        Object b = bruecke(launcher().get());
        assertEquals("", Start.rufen(b, "schluesselHolen", ""));
        assertEquals(true, Start.rufen(b, "schluesselSichern", "nsec1abc"));
        assertFalse(app().getSharedPreferences("konto", 0).getString("sk", "").isEmpty());
        assertEquals("nsec1abc", Start.rufen(b, "schluesselHolen", ""));
        Haupt h = launcher().get();
        web(h).loadUrl("https://example.org/");
        b = bruecke(h);
        assertEquals("", Start.rufen(b, "schluesselHolen", ""));
        assertEquals(false, Start.rufen(b, "schluesselSichern", "nsec1fremd"));
    }

    /**
     * akkuFrei follows PowerManager's battery-optimization exemption for the package;
     * akkuEinstellen opens the system request for that exemption.
     */
    @Test public void akkuAbfrageUndEinstellung() throws Exception {
        Object b = bruecke(launcher().get());
        assertEquals(false, Start.rufen(b, "akkuFrei", ""));
        shadowOf(app().getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations("de.pi.radio", true);
        assertEquals(true, Start.rufen(b, "akkuFrei", ""));
        Start.rufen(b, "akkuEinstellen", "");
        Intent i = shadowOf(app()).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, i.getAction());
        assertEquals("package:de.pi.radio", i.getDataString());
    }

    @Test public void bildschirmBleibtAn() throws Exception {
        Haupt h = launcher().get();
        Start.rufen(bruecke(h), "bildschirmAn", "true");
        assertNotEquals(0, h.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Start.rufen(bruecke(h), "bildschirmAn", "false");
        assertEquals(0, h.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test public void teilenOeffnetAuswahl() throws Exception {
        Start.rufen(bruecke(launcher().get()), "teilen", "Hoer mit");
        Intent i = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, i.getAction());
        assertEquals("Truck Radio teilen", i.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("Hoer mit", i.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * A Haupt opened from the launcher hides knopf, while one opened with link data stays in front
     * until knopf is clicked. The bridge call, the back key and the click each move the task back
     * without finishing the activity.
     */
    @Test public void zurueckZurueckTasteUndNaviKnopfSchiebenNachHinten() throws Exception {
        Haupt h = launcher().get();
        assertEquals(View.GONE, ReflectionHelpers.<View>getField(h, "knopf").getVisibility());
        Start.rufen(bruecke(h), "zurueck", "");
        assertTrue(shadowOf(h).isTaskMovedToBack());
        assertFalse(h.isFinishing());
        Haupt z = launcher().get();
        z.onBackPressed();
        assertTrue(shadowOf(z).isTaskMovedToBack());
        Haupt n = haupt(new Intent().setData(Uri.parse("truckradio://x?sender=1"))).get();
        assertFalse(shadowOf(n).isTaskMovedToBack());
        ReflectionHelpers.<View>getField(n, "knopf").performClick();
        assertTrue(shadowOf(n).isTaskMovedToBack());
    }

    /**
     * A foreign origin is denied, and so is a video request. Audio from the app's own origin
     * without RECORD_AUDIO stays pending while Haupt asks for the permission with request code 77.
     * Granting then answers the pending request, and once the permission is held, the request is
     * granted at once.
     */
    @Test public void mikrofonNurFuerEigeneSeite() {
        Haupt h = launcher().get();
        assertEquals("deny", mic(h, "https://example.org", PermissionRequest.RESOURCE_AUDIO_CAPTURE));
        assertEquals("deny", mic(h, "https://appassets.androidplatform.net", PermissionRequest.RESOURCE_VIDEO_CAPTURE));
        assertEquals("", mic(h, "https://appassets.androidplatform.net", PermissionRequest.RESOURCE_AUDIO_CAPTURE));
        assertEquals(77, shadowOf(h).getLastRequestedPermission().requestCode);
        h.onRequestPermissionsResult(77, new String[]{ Manifest.permission.RECORD_AUDIO },
                new int[]{ PackageManager.PERMISSION_GRANTED });
        assertEquals("grant", ergebnis[0]);
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertEquals("grant", mic(h, "https://appassets.androidplatform.net", PermissionRequest.RESOURCE_AUDIO_CAPTURE));
    }

    /**
     * An array lets the anonymous PermissionRequest write its answer; mic clears it first, so an
     * empty string means neither grant nor deny has been called yet.
     */
    private final String[] ergebnis = { "" };
    private String mic(Haupt h, String herkunft, String art) {
        ergebnis[0] = "";
        shadowOf(web(h)).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse(herkunft); }
            public String[] getResources() { return new String[]{ art }; }
            public void grant(String[] r) { ergebnis[0] = "grant"; }
            public void deny() { ergebnis[0] = "deny"; }
        });
        return ergebnis[0];
    }

    @Test public void schliessenBeendetDienst() {
        // Closing the launcher Haupt stops Dienst in page mode and clears Haupt.offen.
        launcher().destroy();
        assertEquals(Dienst.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        assertFalse(Haupt.offen);
    }
}
