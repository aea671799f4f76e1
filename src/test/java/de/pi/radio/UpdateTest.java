/*
 * Downloads come from a local server on a free port: an app update handed to the PackageInstaller,
 * and a page bundle that is unpacked, activated, confirmed or rolled back. sha() and zip() build
 * the hashes and archives that the bridge calls expect. Arguments are separated by commas, and
 * several mirror addresses are separated by spaces and tried in order.
 */
package de.pi.radio;

import static de.pi.radio.App.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInstaller;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/// App-Update und Seitenbundle vom lokalen Server.
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private final Map<String, byte[]> inhalt = new ConcurrentHashMap<>();
    private HttpServer server;
    private String url;

    @Before public void vorher() throws Exception {
        neu();
        server = server(0, inhalt);
        // The real port is read back because the server was bound to port 0.
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }
    @After public void nachher() { server.stop(0); }

    static String sha(byte[] b) throws Exception {
        StringBuilder s = new StringBuilder();
        // Two lowercase hex digits per byte, so 64 characters for SHA-256.
        for (byte x : MessageDigest.getInstance("SHA-256").digest(b)) s.append(String.format("%02x", x));
        return s.toString();
    }
    /// Zip aus Name, Inhalt, Name, Inhalt, ...
    static byte[] zip(Object... teile) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(b)) {
            for (int i = 0; i < teile.length; i += 2) {
                z.putNextEntry(new ZipEntry((String) teile[i]));
                // Each value is either bytes or a String written as UTF-8; an odd number of
                // arguments throws on the missing value.
                z.write(teile[i + 1] instanceof byte[] ? (byte[]) teile[i + 1] : ((String) teile[i + 1]).getBytes("UTF-8"));
            }
        }
        return b.toByteArray();
    }

    @Test public void updateWirdGeprueftInstalliertUndGemeldet() throws Exception {
        byte[] apk = "apk".getBytes();
        inhalt.put("/radio.apk", apk);
        ActivityController<Haupt> c = launcher();
        Object b = bruecke(c.get());
        // A wrong hash (00) makes the update fail, with a message to the page and no installer
        // session.
        Start.rufen(b, "installieren", url + "/radio.apk,00");
        assertTrue(skript(c.get()).contains("Update konnte nicht geladen werden"));
        PackageInstaller pi = app().getPackageManager().getPackageInstaller();
        assertTrue(pi.getAllSessions().isEmpty());

        // The first mirror answers 404, so the second one is used.
        Start.rufen(b, "installieren", url + "/fehlt.apk " + url + "/radio.apk," + sha(apk));
        List<PackageInstaller.SessionInfo> s = pi.getAllSessions();
        assertEquals(1, s.size());
        assertEquals("de.pi.radio", s.get(0).getAppPackageName());
        assertTrue(skript(c.get()).contains("Aktualisieren"));
        // A failed session makes the installer send de.pi.radio.UPDATE back; passing that intent
        // to Haupt tells the page the update was aborted.
        shadowOf(pi).setSessionFails(s.get(0).getSessionId());
        Intent antwort = shadowOf(app()).getNextStartedActivity();
        assertEquals("de.pi.radio.UPDATE", antwort.getAction());
        c.newIntent(antwort);
        assertEquals("try{updateStand('Update abgebrochen.', true)}catch(e){}", skript(c.get()));
    }

    private byte[] bundle(int sv, String text) throws Exception {
        // A bundle with index.html and a version.json that gives sv.
        return zip("index.html", text, "version.json", "{\"sv\":" + sv + "}");
    }
    /**
     * Folder where a downloaded bundle is unpacked before it is activated.
     */
    private File neuOrdner() { return new File(app().getFilesDir(), "seite-neu"); }

    @Test public void seiteLadenAktivierenProbeUndRueckfall() throws Exception {
        inhalt.put("/s2.zip", bundle(2, "zwei"));
        ActivityController<Haupt> c = launcher();
        shadowOf(web(c.get())).pushEntryToHistory(START);
        Haupt h = c.recreate().get();
        // The arguments are the address, the SHA-256 of the zip and the expected sv.
        Start.rufen(bruecke(h), "seiteLaden", url + "/s2.zip," + sha(inhalt.get("/s2.zip")) + ",2");
        assertTrue(new File(neuOrdner(), "index.html").isFile());
        assertTrue(skript(h).contains("seiteBereit()"));
        assertEquals(2, Start.rufen(bruecke(h), "seiteVersion", ""));
        Start.rufen(bruecke(h), "seiteAktivieren", "");
        assertEquals(START, shadowOf(web(h)).getLastLoadedUrl());
        assertEquals("zwei", seite(h, START));
        Start.rufen(bruecke(h), "seiteOk", "");
        // After seiteOk, the bundle survives further launches.
        for (int i = 0; i < 3; i++) h = launcher().get();
        assertEquals("zwei", seite(h, START));

        inhalt.put("/s3.zip", bundle(3, "drei"));
        Start.rufen(bruecke(h), "seiteLaden", url + "/s3.zip," + sha(inhalt.get("/s3.zip")) + ",3");
        // Without seiteAktivieren or seiteOk, the new bundle is served on the next two launches
        // and the third falls back to zwei; loading the same bundle again afterwards leaves no
        // staging folder.
        h = launcher().get();
        assertEquals("drei", seite(h, START));
        h = launcher().get();
        assertEquals("drei", seite(h, START));
        h = launcher().get();
        assertEquals("zwei", seite(h, START));
        Start.rufen(bruecke(h), "seiteLaden", url + "/s3.zip," + sha(inhalt.get("/s3.zip")) + ",3");
        assertFalse(neuOrdner().exists());
    }

    /// Jedes kaputte Bundle bleibt draussen; Eintraege ausserhalb des Ordners werden uebersprungen.
    @Test public void seitenBundleWirdGeprueft() throws Exception {
        Object b = bruecke(launcher().get());
        // Every bundle below carries a correct hash, so its rejection comes from the content
        // checks; the second element is the assertion message, and the large entry has 30000001
        // bytes.
        Object[][] schlecht = {
            { zip("version.json", "{\"sv\":2}"), "ohne index.html" },
            { bundle(3, "x"), "sv passt nicht" },
            { zip("index.html", "x", "version.json", "{\"sv\":2,\"min_apk\":5}"), "min_apk zu hoch" },
            { zip("index.html", "x", "version.json", "{\"sv\":2}", "gross.bin", new byte[30000001]), "zu gross" },
        };
        for (Object[] f : schlecht) {
            inhalt.put("/s.zip", (byte[]) f[0]);
            Start.rufen(b, "seiteLaden", url + "/s.zip," + sha((byte[]) f[0]) + ",2");
            assertFalse((String) f[1], neuOrdner().exists());
        }
        // A hash of 00 keeps the bundle out. With the right hash, fetched through the second
        // mirror, it is unpacked, while the ../boese.txt entry is written neither into the files
        // folder nor into its parent.
        inhalt.put("/s.zip", zip("../boese.txt", "x", "index.html", "x", "version.json", "{\"sv\":2}"));
        Start.rufen(b, "seiteLaden", url + "/s.zip,00,2");
        assertFalse("falscher sha", neuOrdner().exists());
        Start.rufen(b, "seiteLaden", url + "/fehlt.zip " + url + "/s.zip," + sha(inhalt.get("/s.zip")) + ",2");
        assertTrue("naechster Spiegel", new File(neuOrdner(), "index.html").isFile());
        assertFalse(new File(app().getFilesDir(), "boese.txt").exists());
        assertFalse(new File(app().getFilesDir().getParentFile(), "boese.txt").exists());
    }
}
