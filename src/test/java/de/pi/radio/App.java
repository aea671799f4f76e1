/*
 * Helpers that build Haupt and Dienst through Robolectric controllers, reset their static state,
 * and reach private fields (the WebView, the media session and its callback) by reflection. The
 * tests call neu() first, then launcher() or haupt(), then dienst() to run the service start that
 * Haupt queued. A recording proxy captures what the session sends on, and warten() together with
 * the local HTTP server covers answers that arrive from other threads.
 */
package de.pi.radio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Looper;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.security.Security;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/// Fuer die Tests: die Teile der App, wie Robolectric sie verbindet, und ein lokaler Server.
class App {
    static final String START = "https://appassets.androidplatform.net/index.html";

    static Application app() { return RuntimeEnvironment.getApplication(); }

    /**
     * Robolectric keeps the statics of the app classes across tests in this runner, so the
     * instances and flags left by an earlier test are cleared here. Security.addProvider returns
     * -1 and changes nothing when a provider of that name is already installed, so calling this
     * before every test adds it once.
     */
    static void neu() {
        Security.addProvider(new AndroidKeyStore());
        Haupt.ich = null; Haupt.offen = false; Dienst.ich = null; Dienst.nativAktiv = false;
    }

    static ActivityController<Haupt> haupt(Intent i) { return Robolectric.buildActivity(Haupt.class, i).setup(); }
    static ActivityController<Haupt> launcher() {
        return haupt(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName()));
    }
    static WebView web(Haupt h) { return ReflectionHelpers.getField(h, "web"); }
    /// Die Bruecke, wie die geladene Seite sie sieht: die WebView meldet zuvor den Seitenstart.
    static Object bruecke(Haupt h) {
        shadowOf(web(h)).getWebViewClient().onPageStarted(web(h), web(h).getUrl(), null);
        return shadowOf(web(h)).getJavascriptInterface("RadioApp");
    }
    static String skript(Haupt h) { return shadowOf(web(h)).getLastEvaluatedJavascript(); }

    /// Was Haupts WebViewClient fuer die Adresse liefert: null (Netz), "404" oder der Inhalt.
    static String seite(Haupt h, String url) throws Exception {
        WebResourceResponse r = shadowOf(web(h)).getWebViewClient().shouldInterceptRequest(web(h), Start.anfrage(url));
        return r == null ? null : r.getStatusCode() == 404 ? "404" : new String(r.getData().readAllBytes(), "UTF-8");
    }

    /// Dienst aus dem zuletzt gestarteten Service-Intent, wie startForegroundService ihn schickt.
    static ServiceController<Dienst> dienst() {
        // getNextStartedService removes the intent from Robolectric's queue, so each call takes
        // the next queued start; the command then runs with flags 0 and start id 1.
        return Robolectric.buildService(Dienst.class, shadowOf(app()).getNextStartedService()).create().startCommand(0, 1);
    }
    static ServiceController<Dienst> dienst(String aktion) {
        return Robolectric.buildService(Dienst.class, new Intent(app(), Dienst.class).setAction(aktion)).create().startCommand(0, 1);
    }
    static Notification meldung() { return shadowOf(app().getSystemService(NotificationManager.class)).getNotification(1); }
    static String text(Notification n) { return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)); }

    static MediaSession sitzung(Dienst d) { return ReflectionHelpers.getField(d, "ms"); }
    static MediaSession.Callback knoepfe(Dienst d) {
        // The session's mCallback field holds a wrapper whose own mCallback field is the Callback
        // that Dienst registered, hence the two lookups.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(sitzung(d), "mCallback"), "mCallback");
    }
    /**
     * Throws a NullPointerException if Dienst has not set any playback state yet.
     */
    static int zustand(Dienst d) { return ReflectionHelpers.<PlaybackState>getField(sitzung(d), "mPlaybackState").getState(); }
    /// Robolectrics Sitzung verwirft, was an das System geht; hier wird es mitgeschrieben.
    static Map<String, Object> mitschneiden(Dienst d) {
        Map<String, Object> an = new ConcurrentHashMap<>();
        Object alt = ReflectionHelpers.getField(sitzung(d), "mBinder");
        ReflectionHelpers.setField(sitzung(d), "mBinder", Proxy.newProxyInstance(alt.getClass().getClassLoader(),
                alt.getClass().getInterfaces(), (p, m, a) -> {
                    // Each call with a non-null first argument is recorded under its method name,
                    // and a later call replaces an earlier one; ConcurrentHashMap rejects null
                    // values, which is why null arguments are skipped.
                    if (a != null && a.length > 0 && a[0] != null) an.put(m.getName(), a[0]);
                    // Forwarding to the original binder keeps the session working as before.
                    return m.invoke(alt, a);
                }));
        return an;
    }

    /// Hauptschleife laufen lassen, bis die Bedingung gilt (Antworten aus Threads), hoechstens 5 s.
    static void warten(BooleanSupplier b) throws InterruptedException {
        // The condition is checked before each pause, so at most 100 rounds of 50 ms pass; if it
        // never holds, the method just returns and the caller's next assertion fails.
        for (int i = 0; i < 100 && !b.getAsBoolean(); i++) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle(); }
    }

    /// Lokaler Server: Pfad -> Inhalt, sonst 404.
    static HttpServer server(int port, Map<String, byte[]> inhalt) throws Exception {
        // Port 0 lets the system pick a free port.
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.createContext("/", x -> {
            byte[] b = inhalt.get(x.getRequestURI().getPath());
            // A length of -1 tells the exchange that no body follows, which suits the 404 case.
            x.sendResponseHeaders(b == null ? 404 : 200, b == null ? -1 : b.length);
            if (b != null) x.getResponseBody().write(b);
            x.close();
        });
        s.start();
        return s;
    }
}
