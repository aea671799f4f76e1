/*
 * Runs a foreground service that keeps audio playing in the background and mirrors its state to a
 * media session and an ongoing notification. When the string resource stream_url exists, start
 * commands, session buttons and audio focus changes drive a MediaPlayer through nativStart,
 * verbinden, abgerissen and nativStopp, with reconnects and title polls scheduled on the
 * main-thread handler h. Without stream_url, the page reports metadata through seite, session
 * buttons are forwarded as script calls through Haupt.js, and a ten-second heartbeat on hz keeps
 * the session active. Each state change ends in zeigen, which rebuilds playback state, metadata
 * and the notification.
 */
package de.pi.radio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

// Dauerspiel im Hintergrund mit Bedienung auf dem Sperrbild.
// Zwei Betriebsarten: mit stream_url (natives MediaPlayer) oder ohne (YouTube-Seite).
public class Dienst extends Service {
    /**
     * Action strings for start intents, sent both by the notification button and by Schalter;
     * onStartCommand compares the incoming action against them.
     */
    static final String AN = "de.pi.radio.AN";
    static final String AUS = "de.pi.radio.AUS";   // endgültig aus, kein Neuversuch
    static final String UMSCHALTEN = "de.pi.radio.UMSCHALTEN";

    // laufende Instanz, fuer seite()
    static Dienst ich;
    /**
     * Static so Schalter can read it without an instance. It is true from nativStart until
     * nativStopp, including while reconnecting or while paused by a transient focus loss.
     */
    static boolean nativAktiv = false;

    /**
     * Two main-thread handlers: h carries reconnects and title polls, hz only the heartbeat, so
     * onDestroy can drop every hz message at once without touching h.
     */
    private final Handler h = new Handler(Looper.getMainLooper());
    private MediaPlayer mp;
    private MediaSession ms;
    private AudioManager am;
    private AudioFocusRequest fokus;
    /**
     * True only between onPrepared and the next error, completion, pause or stop, whereas
     * nativAktiv stays true during reconnects.
     */
    private boolean spielt = false;
    private String titel = "";
    private String kuenstler = "";
    private String album = "";
    private boolean spieltSeite = false;  // Seite spielt -> Sperrbild zeigt Wiedergabe
    private final Handler hz = new Handler(Looper.getMainLooper());
    /**
     * Set once per instance and never reset, so zeigen measures the 45 s from service creation.
     */
    private long startZeit = System.currentTimeMillis(); // die ersten 45 s gelten als Verbinden
    private boolean herzLaeuft = false;
    private PowerManager.WakeLock wl;
    private WifiManager.WifiLock wf;

    @Override public void onCreate() {
        super.onCreate();
        // Published so the static seite() can reach the running instance; onDestroy clears it so
        // later reports are dropped.
        ich = this;
    }
    @Override public IBinder onBind(Intent i) { return null; }

    // Meldung der Seite; wirkt nicht, solange nativ gespielt wird
    static void seite(String t, String k, String a, boolean spielt) {
        // Reading the field once means the null check and the call use the same instance.
        Dienst d = ich;
        if (d != null) d.seiteMeta(t, k, a, spielt);
    }
    private void seiteMeta(String t, String k, String a, boolean spielt) {
        // While native playback runs, the title poll owns the metadata, so page reports are
        // ignored.
        if (nativAktiv) return;
        sitzung();
        // Only redraws on a change; the same title with the same playing flag leaves the
        // notification untouched. t must be non-null, and k and a too whenever the earlier
        // comparisons match, since equals is called on them.
        boolean geaendert = !t.equals(titel) || !k.equals(kuenstler) || !a.equals(album)
                || spielt != spieltSeite;
        titel = t; kuenstler = k; album = a; spieltSeite = spielt;
        if (geaendert) zeigen();
    }

    /**
     * App label, used as fallback title and album and in the notification title.
     */
    private String name() {
        return String.valueOf(getApplicationInfo().loadLabel(getPackageManager()));
    }

    @Override public int onStartCommand(Intent in, int f, int id) {
        // A null intent gives a null action, which matches no branch below and only refreshes the
        // display.
        String aktion = in == null ? null : in.getAction();
        // startForeground gleich am Anfang: startForegroundService verlangt es innerhalb weniger
        // Sekunden.
        startForeground(1, meldung());
        // Locks are taken only once per instance, since wachHalten returns early once wl is set.
        wachHalten();
        // Ohne stream_url: Sitzung anlegen und regelmaessig auffrischen
        if (res(this, "stream_url").isEmpty()) { sitzung(); herz(); }
        if (AN.equals(aktion)) nativStart();
        else if (AUS.equals(aktion)) { nativStopp(); if (!Haupt.offen) { stopForeground(true); stopSelf(); return START_NOT_STICKY; } }
        else if (UMSCHALTEN.equals(aktion)) {
            // A pending reconnect (nativAktiv without spielt) counts as on, so the toggle stops it
            // instead of opening a second connection.
            if (spielt || nativAktiv) nativStopp();
            else nativStart();
        }
        // Replaces the notification posted by startForeground with the state after the action.
        zeigen();
        return START_NOT_STICKY;
    }

    // Haelt die Sitzung alle 10 s aktiv und frischt Zustand und Meldung auf.
    private void herz() {
        if (herzLaeuft) return;
        herzLaeuft = true;
        hz.postDelayed(new Runnable() { public void run() {
            // The loop ends itself once the session is gone and clears the flag so a later herz
            // call can start it again.
            if (ms == null) { herzLaeuft = false; return; }
            if (!ms.isActive()) ms.setActive(true);
            zeigen();
            // Reposting the same runnable makes it tick every 10000 ms until ms is null or
            // onDestroy clears hz.
            hz.postDelayed(this, 10000);
        } }, 10000);
    }

    // CPU und WLAN wach halten, damit der Ton bei abgeschaltetem Bildschirm nicht aussetzt.
    private void wachHalten() {
        // Both locks stay held until onDestroy; no other method releases them.
        if (wl != null) return;
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "radio:ton");
        wl.acquire();
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        wf = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "radio:wlan");
        wf.acquire();
    }

    // Natives Abspielen mit Audiofokus.
    private void nativStart() {
        String link = res(this, "stream_url");
        // Without stream_url native mode is never entered and nativAktiv stays false.
        if (link.isEmpty()) return;
        nativAktiv = true;
        sitzung();
        if (am == null) am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        AudioAttributes att = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
        // The request and its listener are built once and reused, so nativStopp abandons the same
        // request that was asked for.
        if (fokus == null) {
            fokus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(att)
                    .setWillPauseWhenDucked(false)
                    .setOnAudioFocusChangeListener(new AudioManager.OnAudioFocusChangeListener() {
                        public void onAudioFocusChange(int f) {
                            // Permanent loss stops for good; transient loss only releases the
                            // player and keeps nativAktiv, so the next gain reconnects through
                            // verbinden.
                            if (f == AudioManager.AUDIOFOCUS_LOSS) nativStopp();
                            else if (f == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) pausiere();
                            else if (f == AudioManager.AUDIOFOCUS_GAIN && nativAktiv && !spielt) verbinden();
                        }
                    }).build();
        }
        am.requestAudioFocus(fokus);
        verbinden();
        // Removing before posting keeps a single title-poll chain when nativStart runs again.
        h.removeCallbacks(titelHolen);
        h.post(titelHolen);
    }

    // Stream verbinden; bei Abbruch nach 5 s neu. Der Zeitstempel macht jede Adresse neu.
    private void verbinden() {
        // Cancels a pending retry and releases the old player first, so at most one MediaPlayer
        // exists at a time.
        h.removeCallbacks(neuVersuch);
        if (mp != null) { mp.release(); mp = null; }
        try {
            mp = new MediaPlayer();
            mp.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());
            mp.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
            // The "?" is appended directly, so stream_url must not already carry a query.
            mp.setDataSource(res(this, "stream_url") + "?" + System.currentTimeMillis());
            mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                // The only place spielt becomes true; start runs asynchronously after
                // prepareAsync.
                public void onPrepared(MediaPlayer m) { m.start(); spielt = true; zeigen(); }
            });
            mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                // Returning true marks the error handled, so MediaPlayer does not also call
                // onCompletion.
                public boolean onError(MediaPlayer m, int a, int b) { abgerissen(); return true; }
            });
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                // An ended live stream is treated like a dropped connection and retried.
                public void onCompletion(MediaPlayer m) { abgerissen(); }
            });
            mp.prepareAsync();
        } catch (Exception e) { abgerissen(); }
    }

    private void abgerissen() {
        spielt = false;
        zeigen();
        // Retries only while native mode is wanted; an error after nativStopp just updates the
        // display. Removing first keeps at most one pending retry.
        if (nativAktiv) { h.removeCallbacks(neuVersuch); h.postDelayed(neuVersuch, 5000); }
    }

    private final Runnable neuVersuch = new Runnable() {
        // Checks again because a stop may have come during the 5 s wait.
        public void run() { if (nativAktiv) verbinden(); }
    };

    private void pausiere() {
        // Unlike nativStopp, keeps nativAktiv and the focus request, and leaves title polling
        // running, so a regained focus reconnects.
        h.removeCallbacks(neuVersuch);
        if (mp != null) { mp.release(); mp = null; }
        spielt = false;
        zeigen();
    }

    private void nativStopp() {
        // Cleared first so callbacks fired by the release see the stopped state and schedule no
        // retry.
        nativAktiv = false;
        h.removeCallbacks(neuVersuch);
        h.removeCallbacks(titelHolen);
        if (mp != null) { mp.release(); mp = null; }
        spielt = false;
        if (am != null && fokus != null) am.abandonAudioFocusRequest(fokus);
        zeigen();
    }

    // --- Sperrbild ---

    private void sitzung() {
        // One session per instance, created lazily by seiteMeta, onStartCommand without
        // stream_url, or nativStart.
        if (ms != null) return;
        ms = new MediaSession(this, "radio");
        ms.setCallback(new MediaSession.Callback() {
            @Override public void onPlay() {
                // The mode is chosen on each press by reading stream_url again.
                if (res(Dienst.this, "stream_url").isEmpty()) Haupt.js("yt.playVideo()");
                else nativStart();
            }
            // Pause stoppt nativ endgueltig, ohne Neuversuch.
            @Override public void onPause() {
                if (res(Dienst.this, "stream_url").isEmpty()) Haupt.js("yt.pauseVideo()");
                else nativStopp();
            }
            @Override public void onStop() {
                if (res(Dienst.this, "stream_url").isEmpty()) Haupt.js("yt.pauseVideo()");
                else nativStopp();
            }
            // Skip buttons are always forwarded through Haupt.js, in both modes.
            @Override public void onSkipToNext() { Haupt.js("senderWeiter(1)"); }
            @Override public void onSkipToPrevious() { Haupt.js("senderWeiter(-1)"); }
        });
        ms.setActive(true);
    }

    private void zeigen() {
        if (ms != null) {
            // Spielt nativ oder die Seite: STATE_PLAYING. Nativ am Verbinden oder ohne stream_url
            // in den ersten 45 s: STATE_BUFFERING. Sonst: STATE_PAUSED.
            int zustand;
            // Examples: nativAktiv with spielt false gives buffering; stream_url present, not
            // native and page not playing gives paused; without stream_url and no page playback,
            // 20 s after creation gives buffering and 50 s gives paused.
            if (spielt) {
                zustand = PlaybackState.STATE_PLAYING;
            } else if (!nativAktiv && spieltSeite) {
                zustand = PlaybackState.STATE_PLAYING;
            } else {
                zustand = !nativAktiv
                          && (!res(this, "stream_url").isEmpty()
                              || System.currentTimeMillis() - startZeit >= 45000)
                          ? PlaybackState.STATE_PAUSED : PlaybackState.STATE_BUFFERING;
            }
            // Position -1: unbekannt
            ms.setPlaybackState(new PlaybackState.Builder()
                    .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
                            | PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_STOP
                            | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS)
                    .setState(zustand, -1, 1f)
                    .build());
            // An empty title or album falls back to the app label; the artist may stay empty.
            ms.setMetadata(new MediaMetadata.Builder()
                    .putString(MediaMetadata.METADATA_KEY_TITLE, titel.isEmpty() ? name() : titel)
                    .putString(MediaMetadata.METADATA_KEY_ARTIST, kuenstler)
                    .putString(MediaMetadata.METADATA_KEY_ALBUM, album.isEmpty() ? name() : album)
                    .build());
        }
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(1, meldung());
    }

    /**
     * Request code n keeps PendingIntents for different actions apart; here only UMSCHALTEN with 1
     * is built.
     */
    private PendingIntent aktion(String w, int n) {
        return PendingIntent.getService(this, n,
                new Intent(this, Dienst.class).setAction(w),
                PendingIntent.FLAG_IMMUTABLE);
    }

    private Notification meldung() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // meldung runs before the first startForeground, so the channel is created here on first
        // use.
        NotificationChannel k = new NotificationChannel(
                "radio", "Radio laeuft", NotificationManager.IMPORTANCE_LOW);
        nm.createNotificationChannel(k);

        PendingIntent auf = PendingIntent.getActivity(this, 0,
                new Intent(this, Haupt.class), PendingIntent.FLAG_IMMUTABLE);
        // Examples: playing with titel "B" and kuenstler "A" shows "A – B"; empty titel shows
        // "Läuft"; still connecting shows "Verbinde …"; outside native mode the text is fixed
        // whatever the page does.
        String text = nativAktiv
                ? (spielt
                    ? (titel.isEmpty() ? "Läuft" : (kuenstler.isEmpty() ? titel : kuenstler + " – " + titel))
                    : "Verbinde …")
                : "Läuft im Hintergrund";
        // Die Meldung traegt die Versionsnummer im Titel.
        Notification.Builder mb = new Notification.Builder(this, "radio")
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(name() + " · Version " + version(this))
                .setContentText(text)
                .setContentIntent(auf)
                .setOngoing(true);

        // Bedienung nur bei nativer Wiedergabe oder vorhandener Sitzung
        if (nativAktiv || ms != null) {
            // Ein/Aus-Knopf nur mit stream_url
            if (!res(this, "stream_url").isEmpty())
                mb.addAction(new Notification.Action.Builder(null, nativAktiv ? "Aus" : "Ein",
                            aktion(UMSCHALTEN, 1)).build());

            Notification.MediaStyle s = new Notification.MediaStyle();
            // Compact index 0 is the Ein/Aus action, added under the same condition, so the index
            // exists.
            if (!res(this, "stream_url").isEmpty()) s.setShowActionsInCompactView(0);
            // The session token ties the notification to the lock screen controls.
            if (ms != null) s.setMediaSession(ms.getSessionToken());
            mb.setStyle(s);
        }
        return mb.build();
    }

    @Override public void onDestroy() {
        // Cleared first so seite() no longer reaches this instance during teardown.
        ich = null;
        hz.removeCallbacksAndMessages(null);
        herzLaeuft = false;
        // Also releases the player and abandons audio focus; its zeigen posts the notification
        // again, so it is cancelled after.
        nativStopp();
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(1);
        if (ms != null) { ms.release(); ms = null; }
        // isHeld guards each release, since a lock may be absent or already released.
        if (wl != null && wl.isHeld()) wl.release();
        if (wf != null && wf.isHeld()) wf.release();
        super.onDestroy();
    }

    static String version(Context c) {
        // Any failure yields "?", which then appears in the notification title.
        try { return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName; }
        catch (Exception e) { return "?"; }
    }

    // Zeichenkette aus den Ressourcen nach Namen, leer wenn es sie nicht gibt.
    static String res(Context c, String name) {
        // getIdentifier returns 0 for an unknown name, mapped to "", so every mode check compares
        // against the empty string.
        int id = c.getResources().getIdentifier(name, "string", c.getPackageName());
        return id == 0 ? "" : c.getString(id);
    }

    // Holt alle 15 s den laufenden Titel, solange nativ gespielt wird.
    private final Runnable titelHolen = new Runnable() {
        public void run() {
            // The chain ends once native playback stops; nativStopp also removes the pending post.
            if (!nativAktiv) return;
            final String u = res(Dienst.this, "titel_url");
            // The network fetch runs on its own thread because the main thread may not do network
            // I/O.
            if (!u.isEmpty()) new Thread(new Runnable() { public void run() {
                // Format "Kuenstler - Titel"
                String neuTitel = "", neuKuenstler = "";
                HttpURLConnection c = null;
                try {
                    c = (HttpURLConnection)
                            new URL(u).openConnection();
                    c.setConnectTimeout(5000);
                    c.setReadTimeout(5000);
                    final InputStream in = c.getInputStream();
                    ByteArrayOutputStream b = new ByteArrayOutputStream();
                    byte[] y = new byte[4096];
                    int n;
                    while ((n = in.read(y)) > 0) b.write(y, 0, n);
                    in.close();
                    // A missing "jetzt" key yields an empty string, which clears title and artist.
                    String s = new JSONObject(b.toString("UTF-8")).optString("jetzt", "");
                    // Example: "A - B" gives artist "A" and title "B"; " - B" has t equal to 0, so
                    // the whole string becomes the title and the artist stays empty.
                    int t = s.indexOf(" - ");
                    if (t > 0) neuKuenstler = s.substring(0, t);
                    neuTitel = t > 0 ? s.substring(t + 3) : s;
                } catch (Exception e) { if (c != null) c.disconnect(); return; }
                final String nt = neuTitel, nk = neuKuenstler;
                // Results go back through h, so titel and kuenstler are only written on the main
                // thread.
                h.post(new Runnable() { public void run() {
                    if (!nt.equals(titel) || !nk.equals(kuenstler)) {
                        titel = nt; kuenstler = nk;
                        zeigen();
                    }
                } });
            } }).start();
            // The next poll is scheduled 15 s ahead whatever the fetch does.
            h.postDelayed(this, 15000);
        }
    };
}
