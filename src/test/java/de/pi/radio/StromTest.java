/*
 * Dienst plays the stream through its own MediaPlayer and polls the server for the current title.
 * Robolectric's MediaPlayer shadow is given media info up front. Each test drives Dienst by
 * service intents, Schalter links, notification actions or session buttons, then reads the player
 * and the notification back.
 */
package de.pi.radio;

import static de.pi.radio.App.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/// Stream-Modus: testres/values-mcc999 setzt stream_url und titel_url auf den Server hier.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "mcc999")
public class StromTest {
    /**
     * The server thread reads this map while the tests change it, hence the concurrent map.
     */
    private final Map<String, byte[]> inhalt = new ConcurrentHashMap<>();
    private HttpServer server;

    @Before public void vorher() throws Exception {
        neu();
        // The port is fixed because the mcc999 resources name it.
        server = server(18099, inhalt);
        // The shadow player needs media info for each source; this gives every source one hour of
        // length (3600000 ms) and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(q -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
    }
    @After public void nachher() { server.stop(0); }

    /**
     * Null while Dienst is not playing.
     */
    private static MediaPlayer mp(Dienst d) { return ReflectionHelpers.getField(d, "mp"); }

    @Test public void linkSchaltetDienstNachPfad() {
        // Each row holds a link path, the expected service action and the toast word. The services
        // are only queued here, not run, so each toggle still finds the radio off and reports
        // läuft.
        String[][] faelle = { { "/an", Dienst.AN, "läuft" }, { "/ausschalten", Dienst.AUS, "aus" },
                              { "/", Dienst.UMSCHALTEN, "läuft" }, { "", Dienst.UMSCHALTEN, "läuft" } };
        for (String[] f : faelle) {
            Schalter s = Robolectric.buildActivity(Schalter.class,
                    new Intent(Intent.ACTION_VIEW, Uri.parse("truckradio://x" + f[0]))).setup().get();
            assertTrue(s.isFinishing());
            assertEquals(f[0], f[1], shadowOf(app()).getNextStartedService().getAction());
            assertEquals("Truck Radio " + f[2], ShadowToast.getTextOfLatestToast());
        }
        // No row opens Haupt in stream mode.
        assertNull(shadowOf(app()).getNextStartedActivity());
        dienst(Dienst.AN);
        // With Dienst playing, the path /weiter gives the toast aus.
        Robolectric.buildActivity(Schalter.class, new Intent(Intent.ACTION_VIEW, Uri.parse("truckradio://x/weiter"))).setup();
        assertEquals("Truck Radio aus", ShadowToast.getTextOfLatestToast());
    }

    @Test public void nativesSpielenMitFokusNeuVersuchUndEinAus() {
        ServiceController<Dienst> c = dienst(Dienst.AN);
        Dienst d = c.get();
        // Idling lets the player finish preparing and start.
        shadowOf(Looper.getMainLooper()).idle();
        MediaPlayer erst = mp(d);
        String quelle = ReflectionHelpers.getField(shadowOf(erst).getDataSource(), "dataSource");
        assertTrue(quelle, quelle.startsWith("http://127.0.0.1:18099/strom?"));
        assertTrue(shadowOf(erst).isReallyPlaying());
        assertNotNull(shadowOf(app().getSystemService(AudioManager.class)).getLastAudioFocusRequest());
        assertEquals("Läuft", text(meldung()));
        assertEquals("Aus", meldung().actions[0].title);

        // A player error shows the reconnect text, and five seconds later a new player has
        // replaced the failed one.
        shadowOf(erst).invokeErrorListener(1, 0);
        assertEquals("Verbinde …", text(meldung()));
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertNotSame(erst, mp(d));
        assertEquals("Läuft", text(meldung()));

        Intent knopf = shadowOf(meldung().actions[0].actionIntent).getSavedIntent();
        assertEquals(Dienst.UMSCHALTEN, knopf.getAction());
        // The notification button sends UMSCHALTEN, which stops playback, drops the player, gives
        // up audio focus and turns the button into Ein.
        c.withIntent(knopf).startCommand(0, 2);
        assertFalse(Dienst.nativAktiv);
        assertNull(mp(d));
        assertNotNull(shadowOf(app().getSystemService(AudioManager.class)).getLastAbandonedAudioFocusRequest());
        assertEquals("Ein", meldung().actions[0].title);

        c.withIntent(new Intent(app(), Dienst.class).setAction(Dienst.AN)).startCommand(0, 3);
        shadowOf(mp(d)).invokeErrorListener(1, 0);
        // Here AUS arrives before the pending retry: ten seconds later there is still no player,
        // and Dienst has stopped itself.
        c.withIntent(new Intent(app(), Dienst.class).setAction(Dienst.AUS)).startCommand(0, 4);
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertNull(mp(d));
        assertTrue(shadowOf(d).isStoppedBySelf());
        c.destroy();
        assertNull(meldung());
    }

    @Test public void titelAbfrageZeigtKuenstlerUndTitel() throws Exception {
        inhalt.put("/titel", "{\"jetzt\":\"A - B\"}".getBytes("UTF-8"));
        Dienst d = dienst(Dienst.AN).get();
        Map<String, Object> an = mitschneiden(d);
        // The title is fetched on another thread, so the test waits. "A - B" splits into artist A
        // and title B and is shown with an en dash; " - C", with an empty artist, is shown
        // unchanged after the next poll within 15 s.
        warten(() -> text(meldung()).equals("A – B"));
        assertEquals("A – B", text(meldung()));
        MediaMetadata m = (MediaMetadata) an.get("setMetadata");
        assertEquals("B", m.getString(MediaMetadata.METADATA_KEY_TITLE));
        assertEquals("A", m.getString(MediaMetadata.METADATA_KEY_ARTIST));
        inhalt.put("/titel", "{\"jetzt\":\" - C\"}".getBytes("UTF-8"));
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        warten(() -> text(meldung()).equals(" - C"));
        assertEquals(" - C", text(meldung()));
    }

    @Test public void medienKnoepfeSteuernDenSpieler() {
        Dienst d = dienst(Dienst.AN).get();
        // Pause and stop end native play and release the player; play starts it again.
        knoepfe(d).onPause();
        assertFalse(Dienst.nativAktiv);
        assertNull(mp(d));
        knoepfe(d).onPlay();
        assertTrue(Dienst.nativAktiv);
        assertNotNull(mp(d));
        knoepfe(d).onStop();
        assertFalse(Dienst.nativAktiv);
    }

    @Test public void schliessenLaesstNativesSpielenLaufen() {
        ActivityController<Haupt> h = launcher();
        ServiceController<Dienst> c = dienst(Dienst.AN);
        h.destroy();
        // While native play runs, closing Haupt leaves Dienst alive; once play is toggled off,
        // closing the next Haupt stops it.
        assertNull(shadowOf(app()).getNextStoppedService());
        c.withIntent(new Intent(app(), Dienst.class).setAction(Dienst.UMSCHALTEN)).startCommand(0, 2);
        launcher().destroy();
        assertNotNull(shadowOf(app()).getNextStoppedService());
    }
}
