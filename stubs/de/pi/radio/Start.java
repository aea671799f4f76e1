/*
 * The start, run here as the host would: plays the launcher's (or a navigation app's link), the
 * WebView engine's and the user's part through the real classes under Robolectric and prints what
 * the app shows. Not a test; surefire runs it only when asked: mvn -q test -Dtest=Start
 *   -Dlink=truckradio://...   open this link through Schalter instead of the launcher
 *   -Druf=a,b                 call these methods of the page bridge RadioApp, in order
 *   -Dargs=x,y;z              their arguments: calls separated by ";", arguments by ","
 */
package de.pi.radio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.security.Security;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class Start {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<Dienst> dienst;

    @Test public void start() throws Exception {
        Security.addProvider(new AndroidKeyStore());
        String link = System.getProperty("link");
        Activity a = link == null
                ? Robolectric.buildActivity(Haupt.class, new Intent(Intent.ACTION_MAIN)
                        .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName())).setup().get()
                : Robolectric.buildActivity(Schalter.class,
                        new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        System.out.println("gestartet: " + a.getClass().getSimpleName() + (a.isFinishing() ? " (beendet sich)" : ""));
        folgen();
        Haupt h = Haupt.ich;
        if (h != null) {
            WebView web = ReflectionHelpers.getField(h, "web");
            seiteLaden(web);
            String[] rufe = System.getProperty("ruf", "").split(",");
            String[] args = System.getProperty("args", "").split(";", -1);
            Object bruecke = shadowOf(web).getJavascriptInterface("RadioApp");
            for (int i = 0; i < rufe.length; i++)
                if (!rufe[i].isEmpty()) {
                    String w = i < args.length ? args[i] : "";
                    System.out.println("RadioApp." + rufe[i] + "(" + w + ") -> " + rufen(bruecke, rufe[i], w));
                }
            folgen();
            System.out.println("Skript an die Seite: " + shadowOf(web).getLastEvaluatedJavascript());
        }
        zeigen();
    }

    /// Die Seite laden, wie die WebView es taete: jede Anfrage geht an Haupts WebViewClient.
    private void seiteLaden(WebView web) throws Exception {
        String url = shadowOf(web).getLastLoadedUrl();
        // Only the main document passes through here, while a WebView would also send the page's
        // scripts, styles and images through shouldInterceptRequest.
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        WebResourceResponse r = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, anfrage(url));
        int n = 0;
        if (r != null && r.getData() != null) try (InputStream in = r.getData()) { n = in.readAllBytes().length; }
        System.out.println("geladen: " + url + " -> " + (r == null ? "Netz" : (r.getStatusCode() == 0 ? 200 : r.getStatusCode()) + " " + r.getMimeType() + ", " + n + " Bytes"));
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Every request here reports a main-frame GET with no headers, no redirect and no gesture,
     * whatever is asked for; a real WebView fills these in per request.
     */
    static WebResourceRequest anfrage(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /// Eine Methode der Bruecke mit Argumenten aus Text; wartet auf die Threads, die sie startet.
    static Object rufen(Object bruecke, String name, String text) throws Exception {
        String[] w = text.isEmpty() ? new String[0] : text.split(",", -1);
        // Any public method of the bridge with a matching name and argument count is called,
        // whether or not it carries @JavascriptInterface, which a WebView requires before it
        // exposes a method to the page.
        for (Method m : bruecke.getClass().getMethods()) {
            if (!m.getName().equals(name) || m.getParameterCount() != w.length) continue;
            Object[] a = new Object[w.length];
            for (int i = 0; i < w.length; i++) {
                Class<?> t = m.getParameterTypes()[i];
                a[i] = t == int.class ? Integer.valueOf(w[i]) : t == long.class ? Long.valueOf(w[i])
                     : t == boolean.class ? Boolean.valueOf(w[i]) : w[i];
            }
            Set<Thread> vorher = new HashSet<>(Thread.getAllStackTraces().keySet());
            m.setAccessible(true);
            // The method runs on the calling thread, whereas a WebView runs bridge calls on a
            // background thread of its own.
            Object r = m.invoke(bruecke, a);
            for (Thread t : Thread.getAllStackTraces().keySet()) if (!vorher.contains(t)) t.join(60000);
            shadowOf(Looper.getMainLooper()).idle();
            return r;
        }
        throw new NoSuchMethodException("RadioApp." + name + " mit " + w.length + " Argumenten");
    }

    /// Gestartete Activities zeigen und Haupt dazu bauen; Dienst mit jedem Start-Intent.
    private void folgen() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent i;
        while ((i = shadowOf(app).getNextStartedActivity()) != null) {
            System.out.println("Activity gestartet: " + i + (i.getExtras() != null ? " " + i.getExtras() : ""));
            if (i.getComponent() != null && i.getComponent().getClassName().equals(Haupt.class.getName()))
                Robolectric.buildActivity(Haupt.class, i).setup();
        }
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            System.out.println("Dienst gestartet: " + i);
            if (dienst == null) dienst = Robolectric.buildService(Dienst.class, i).create();
            else dienst.withIntent(i);
            dienst.startCommand(0, 1);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void zeigen() {
        for (Toast t : shadowOf(app).getShownToasts())
            System.out.println("Toast: " + ReflectionHelpers.getField(shadowOf(t), "text"));
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            System.out.println("Meldung: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            if (n.actions != null) for (Notification.Action x : n.actions) System.out.println("  Knopf: " + x.title);
        }
        if (dienst == null) return;
        MediaSession ms = ReflectionHelpers.getField(dienst.get(), "ms");
        if (ms == null) return;
        PlaybackState st = ReflectionHelpers.getField(ms, "mPlaybackState");
        System.out.println("Sitzung: aktiv=" + ms.isActive() + ", Zustand=" + (st == null ? "-" : st.getState())
                + ", Titel=" + ReflectionHelpers.getField(dienst.get(), "titel")
                + ", Künstler=" + ReflectionHelpers.getField(dienst.get(), "kuenstler")
                + ", Album=" + ReflectionHelpers.getField(dienst.get(), "album"));
    }
}
