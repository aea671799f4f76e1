/*
 * Hosts a single WebView that shows a web page and serves that page's files either from a
 * downloadable page folder or from the APK assets. It exposes a JavaScript bridge named RadioApp
 * that lets the page store an encrypted secret through the Android Keystore, fetch and stage new
 * page bundles, download and install APK updates, and pass playback metadata to the Dienst
 * service. The eigen flag is recomputed on every page start and gates the key, install and
 * bundle-download calls. Page bundles move through the folders seite-tmp, seite-neu, seite-aktiv
 * and seite-gut. On every start, seiteStart decides which folder is live and rolls back after
 * repeated unconfirmed starts. The static fields offen and ich tell other code whether the
 * activity is open and let js() push script into it.
 */
package de.pi.radio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;

public class Haupt extends Activity {

    /**
     * Set true in onCreate and false in onDestroy.
     */
    static boolean offen;
    /**
     * The live instance, which js() uses to reach the WebView from any thread. It is cleared in
     * onDestroy, so later js() calls do nothing.
     */
    static Haupt ich;
    /// Einen Schnippel JS in die Seite ruecken, von beliebigem Thread aus.
    static void js(final String s) { final Haupt h = ich; if (h != null) h.runOnUiThread(() -> h.web.evaluateJavascript("try{" + s + "}catch(e){}", null)); }

    private WebView web;
    private android.widget.Button knopf;

    /**
     * The URL last passed to loadUrl. It is saved with the instance state, and onNewIntent
     * compares against it to skip reloading the same address.
     */
    private String geladen;
    /**
     * Volatile because bridge methods read it on a WebView background thread, while onPageStarted
     * writes it on the UI thread.
     */
    private volatile boolean eigen;   // Hauptseite von appassets.androidplatform.net? Nur sie darf an Schluessel und Installationen
    /**
     * Taken from the intent extra "still". When it is true, the page is auto-started after loading
     * and the activity is moved to the back.
     */
    private boolean stillOffen = false;
    /**
     * The WebView microphone request parked while the runtime RECORD_AUDIO dialog is open.
     * onRequestPermissionsResult answers it and clears it.
     */
    private android.webkit.PermissionRequest micAnfrage;

    /// Meldet der Seite immer Sichtbarkeit, solange das Fenster nicht GONE ist.
    static class ImmerSichtbar extends WebView {
        ImmerSichtbar(Context c) { super(c); }
        @Override protected void onWindowVisibilityChanged(int vis) {
            // INVISIBLE is passed up as VISIBLE, while GONE never reaches the superclass at all.
            if (vis != GONE) super.onWindowVisibilityChanged(VISIBLE);
        }
    }

    @Override protected void onCreate(Bundle gi) {
        super.onCreate(gi);
        // Must run before setContentView further down, or Android throws.
        requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        web = new ImmerSichtbar(this);
        offen = true;
        ich = this;
        // Started before any page loads. onDestroy stops it again unless Dienst.nativAktiv is set.
        startForegroundService(new Intent(this, Dienst.class));

        WebSettings ws = web.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setMediaPlaybackRequiresUserGesture(false);   // Wiedergabe ohne Antippen
        // Remote debugging and mixed content are switched on only when the package name matches
        // this one value, so other package names keep the WebView defaults.
        if ("de.pi.nostrradio".equals(getPackageName()))
            android.webkit.WebView.setWebContentsDebuggingEnabled(true);
        if ("de.pi.nostrradio".equals(getPackageName()))
            ws.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        web.setWebViewClient(new WebViewClient() {
            @Override public void onPageStarted(WebView v, String url, android.graphics.Bitmap b) {
                // Recomputed on every navigation start, so a navigation to any other host loses
                // the bridge rights that depend on eigen.
                eigen = "appassets.androidplatform.net".equals(android.net.Uri.parse(url).getHost());
            }
            @Override public void onPageFinished(WebView v, String url) {
                // Injected after each load. The script's window.__rm guard stops a second
                // onPageFinished on the same page from starting a second timer.
                titelMelden();
                if (stillOffen) stillAusloesen();
            }
            // Seiten von appassets.androidplatform.net kommen aus dem aktiven Seitenordner oder den Assets.
            @Override public android.webkit.WebResourceResponse shouldInterceptRequest(WebView v, android.webkit.WebResourceRequest req) {
                android.net.Uri u = req.getUrl();
                if (!"appassets.androidplatform.net".equals(u.getHost())) return null;   // alles andere normal durchlassen
                // An empty or root path maps to /index.html, so the bare host serves index.html.
                String pfad = (u.getPath() == null || u.getPath().equals("/")) ? "/index.html" : u.getPath();
                try {
                    // oeffnen prefers the active page folder and falls back to the assets. If
                    // neither has the file, the IOException becomes the 404 below.
                    java.io.InputStream in = oeffnen(pfad);
                    // The MIME type is chosen by file extension only. For example, /app.js gives
                    // text/javascript, and an unknown extension such as .woff2 falls to
                    // application/octet-stream.
                    String typ = pfad.endsWith(".html") ? "text/html"
                        : pfad.endsWith(".js")   ? "text/javascript"
                        : pfad.endsWith(".svg")  ? "image/svg+xml"
                        : pfad.endsWith(".png")  ? "image/png"
                        : pfad.endsWith(".jpg")  ? "image/jpeg"
                        : pfad.endsWith(".css")  ? "text/css"
                        : pfad.endsWith(".json") ? "application/json" : "application/octet-stream";
                    android.webkit.WebResourceResponse r = new android.webkit.WebResourceResponse(typ, "utf-8", in);
                    java.util.Map<String,String> h = new java.util.HashMap<>();
                    h.put("Cache-Control", "no-cache");   // IMMER frisch
                    r.setResponseHeaders(h);
                    return r;
                } catch (java.io.IOException e) {
                    // Status 404 with a null body gives the page a real not-found response for
                    // files that exist nowhere.
                    return new android.webkit.WebResourceResponse("text/plain", "utf-8", 404, "Not Found", null, null);
                }
            }
        });

        // Bruecke fuer die Seite (window.RadioApp).
        web.addJavascriptInterface(new Object() {
            // Every @JavascriptInterface method runs on a WebView background thread, which is why
            // UI work below goes through runOnUiThread. This method decrypts the value written by
            // schluesselSichern. It returns an empty string when eigen is false or nothing is
            // stored, and "FEHLER:" plus the exception text when decryption fails.
            @android.webkit.JavascriptInterface public String schluesselHolen() {
                if (!eigen) return "";   // fremde Seite
                try {
                    SharedPreferences sp = getSharedPreferences("konto", MODE_PRIVATE);
                    String wrap = sp.getString("sk", "");
                    if (wrap.isEmpty()) return "";   // noch kein Schluessel gespeichert
                    // The decoded blob is the 12-byte GCM IV followed by the ciphertext and its
                    // 128-bit tag.
                    byte[] roh = Base64.decode(wrap, Base64.DEFAULT);
                    javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
                    c.init(javax.crypto.Cipher.DECRYPT_MODE, aes(),
                           new javax.crypto.spec.GCMParameterSpec(128, roh, 0, 12));
                    return new String(c.doFinal(roh, 12, roh.length - 12), "UTF-8");
                } catch (Exception e) { return "FEHLER:" + e; }
            }
            // Returns false when eigen is false or on any exception. Otherwise the result of
            // commit() is returned, so true means the value reached storage. Each call overwrites
            // the earlier value under "sk".
            @android.webkit.JavascriptInterface public boolean schluesselSichern(String nsec) {
                // true NUR wenn es wirklich gespeichert ist
                if (!eigen) return false;
                try {
                    javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
                    c.init(javax.crypto.Cipher.ENCRYPT_MODE, aes());
                    // The IV is read back from the cipher after init because the Keystore
                    // generates it. Each encryption therefore gets a fresh IV, which is stored in
                    // front of the ciphertext.
                    byte[] iv = c.getIV(), enc = c.doFinal(nsec.getBytes("UTF-8"));
                    byte[] roh = new byte[iv.length + enc.length];
                    System.arraycopy(iv, 0, roh, 0, iv.length);
                    System.arraycopy(enc, 0, roh, iv.length, enc.length);
                    return getSharedPreferences("konto", MODE_PRIVATE).edit()
                        .putString("sk", Base64.encodeToString(roh, Base64.NO_WRAP)).commit();
                } catch (Exception e) { return false; }   // "commit", nicht "apply": synchron gespeichert
            }
            @android.webkit.JavascriptInterface public long versionCode() {
                // Returns 0 if the package lookup throws.
                try { return getPackageManager().getPackageInfo(getPackageName(), 0).getLongVersionCode(); }
                catch (Exception e) { return 0; }
            }
            @android.webkit.JavascriptInterface public boolean darfInstallieren() {
                // Reports whether the user has allowed this app to install packages.
                // installErlauben opens the settings screen where that is changed.
                return getPackageManager().canRequestPackageInstalls();
            }
            // Einstellungsseite zum Zulassen von Installationen
            @android.webkit.JavascriptInterface public void installErlauben() {
                startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    android.net.Uri.parse("package:" + getPackageName())));
            }
            // urls is a space-separated mirror list tried in order. The download runs on its own
            // thread, so the bridge call returns at once.
            @android.webkit.JavascriptInterface public void installieren(final String urls, final String sha) {
                if (!eigen) return;
                new Thread(new Runnable() { public void run() { updateLaden(urls.split(" "), sha); } }).start();
            }
            // Akku-Optimierung fuer die App aus?
            @android.webkit.JavascriptInterface public boolean akkuFrei() {
                return ((android.os.PowerManager) getSystemService(POWER_SERVICE))
                    .isIgnoringBatteryOptimizations(getPackageName());
            }
            @android.webkit.JavascriptInterface public void akkuEinstellen() {
                // der Systemdialog; faellt er weg, die Akku-Uebersicht als Auffangnetz
                try {
                    startActivity(new Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        android.net.Uri.parse("package:" + getPackageName())));
                } catch (Exception e) {
                    startActivity(new Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
                }
            }
            // Bildschirm wach halten oder freigeben
            @android.webkit.JavascriptInterface public void bildschirmAn(final boolean an) {
                runOnUiThread(new Runnable() { public void run() {
                    if (an) getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    else    getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } });
            }
            // hoechste vorhandene Seitenversion (Assets, aktiv, neu geladen)
            @android.webkit.JavascriptInterface public int seiteVersion() {
                // Takes the highest sv of the assets, the active folder and the staged folder. A
                // missing folder or an unreadable version.json counts as 0.
                int a = assetsSv(), al = dirSv(seiteDir()), neu = dirSv(new File(getFilesDir(), "seite-neu"));
                return Math.max(Math.max(a, al), neu);
            }
            // Seiten-ZIP im Hintergrund laden
            @android.webkit.JavascriptInterface public void seiteLaden(final String urls, final String sha, final int sv) {
                // Uses the same mirror-list format as installieren. seiteHolen drops the job
                // unless sv is above every present version and above the last version marked bad.
                if (!eigen) return;
                new Thread(new Runnable() { public void run() { seiteHolen(urls.split(" "), sha, sv); } }).start();
            }
            // Seite hat sich bestaetigt: Probe beenden, Vorversion loeschen
            @android.webkit.JavascriptInterface public void seiteOk() {
                // Setting probe to 0 makes seiteStart stop counting trial starts. Deleting
                // seite-gut then removes the rollback copy.
                getSharedPreferences("seite", MODE_PRIVATE).edit()
                    .putInt("probe", 0).putInt("versuche", 0).commit();
                loeschen(new File(getFilesDir(), "seite-gut"));
            }
            // neu geladene Seite scharf schalten und neu laden
            @android.webkit.JavascriptInterface public void seiteAktivieren() {
                runOnUiThread(new Runnable() { public void run() {
                    // seiteStart decides whether seite-neu really goes live, and this call counts
                    // as one trial start. The reload then reads through shouldInterceptRequest
                    // from the chosen folder. Without a staged folder, nothing happens.
                    if (new File(getFilesDir(), "seite-neu").isDirectory()) { seiteStart(); web.loadUrl(geladen); }
                } });
            }
            @android.webkit.JavascriptInterface public void teilen(final String txt) {
                runOnUiThread(new Runnable() { public void run() {
                    Intent i = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, txt);
                    startActivity(Intent.createChooser(i, "Truck Radio teilen"));
                } });
            }
            // "Zurueck": nicht beenden, ganz nach hinten.
            @android.webkit.JavascriptInterface public void zurueck() {
                runOnUiThread(new Runnable() { public void run() {
                    // Cleared so that a later onPageFinished does not start the auto-play script
                    // again.
                    stillOffen = false;
                    moveTaskToBack(true);
                } });
            }
            // Titel, Untertitel, Sender und Wiedergabestatus an den Dienst
            @android.webkit.JavascriptInterface public void meta(String t, String k, String s, final boolean spielt) {
                // Null strings become empty before crossing to the UI thread, so Dienst.seite
                // always gets non-null texts.
                final String ti = t == null ? "" : t, ku = k == null ? "" : k, sn = s == null ? "" : s;
                runOnUiThread(new Runnable() { public void run() { Dienst.seite(ti, ku, sn, spielt); } });
            }
        }, "RadioApp");

        // Mikrofon nur fuer die eigene Seite
        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onPermissionRequest(final android.webkit.PermissionRequest req) {
                runOnUiThread(new Runnable() { public void run() {
                    boolean mic = false;
                    // All requested resources are scanned. A request without audio capture, or
                    // from a host other than the app's own asset host, is denied outright.
                    for (String r : req.getResources()) if (r.equals(android.webkit.PermissionRequest.RESOURCE_AUDIO_CAPTURE)) mic = true;
                    if (!mic || !"appassets.androidplatform.net".equals(req.getOrigin().getHost())) { req.deny(); return; }   // nur eigene Seite
                    // If the runtime permission is already granted, the WebView request is
                    // approved at once. Otherwise it is parked, and the system dialog is shown
                    // with request code 77.
                    if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                        req.grant(new String[]{ android.webkit.PermissionRequest.RESOURCE_AUDIO_CAPTURE });
                    } else {
                        micAnfrage = req;
                        requestPermissions(new String[]{ android.Manifest.permission.RECORD_AUDIO }, 77);
                    }
                } });
            }
        });

        web.setBackgroundColor(0xFF14110F);

        // Knopf zurueck zur Navi, nur sichtbar bei Aufruf mit Daten
        FrameLayout main = new FrameLayout(this);
        main.addView(web);
        knopf = new android.widget.Button(this);
        knopf.setText("\u2190 Zur Navi");
        knopf.setAllCaps(false);
        knopf.setTextColor(0xFF1B1208);
        knopf.setBackgroundColor(0xFFF0A23C);
        knopf.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { moveTaskToBack(true); } });   // nach hinten, nicht beenden
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.START);
        lp.setMargins(24, 24, 24, 48);
        main.addView(knopf, lp);
        // Hidden by default. knopfZeigen shows it when the launching intent carries a data URI.
        knopf.setVisibility(View.GONE);
        setContentView(main);

        // Must run before the first loadUrl so that request interception already reads from the
        // chosen folder.
        seiteStart();          // aktive Seite waehlen: neu geladene, Probe oder Rueckfall

        if (gi != null) {
            // On recreation the WebView restores its own page and history instead of loading
            // fresh, and geladen is read back from the bundle.
            web.restoreState(gi);   // Wiederaufnahme der Seite
            geladen = gi.getString("geladen");
        } else {
            // Only a fresh start reads "still". After recreation, stillOffen keeps its initial
            // false.
            stillOffen = getIntent().getBooleanExtra("still", false);
            geladen = adresse(getIntent());
            web.loadUrl(geladen);
        }
        if (stillOffen) sofortZurueck();   // still: sofort nach hinten
        knopfZeigen(getIntent());
        // Versionsanzeige nur beim echten Oeffnen, nicht bei Wiederaufnahme oder still
        if (gi == null && !stillOffen)
            android.widget.Toast.makeText(this,
                getApplicationInfo().loadLabel(getPackageManager()) + " · Version " + Dienst.version(this),
                android.widget.Toast.LENGTH_SHORT).show();
    }

    @Override public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
        // Only the parked WebView request for code 77 is answered here. An empty result array, as
        // when the dialog is cancelled, counts as denied.
        if (code == 77 && micAnfrage != null) {
            if (res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED)
                micAnfrage.grant(new String[]{ android.webkit.PermissionRequest.RESOURCE_AUDIO_CAPTURE });
            else micAnfrage.deny();
            // Cleared so that a later result cannot answer the same request again.
            micAnfrage = null;
        } else super.onRequestPermissionsResult(code, perms, res);
    }

    private void sofortZurueck() {
        moveTaskToBack(true);
        // Suppresses the transition animation of the preceding moveTaskToBack.
        overridePendingTransition(0, 0);   // ohne Animation
    }

    /// App-Name aus dem Manifest, ohne Zeichen, die das JS-Literal brechen.
    private String appName() {
        // Removing quotes and backslashes keeps the name valid inside the single-quoted literal of
        // the titelMelden script.
        return String.valueOf(getApplicationInfo().loadLabel(getPackageManager())).replace("'", "").replace("\\", "");
    }

    /// Meldet Titel, Kuenstler und Sender alle 3 s per RadioApp.meta.
    private void titelMelden() {
        // Each tick reads the title from the current plan item's name, or else from
        // yt.getVideoData with bracketed parts containing words such as official or lyric removed.
        // The artist comes from the author without a trailing " - Topic". A " - " in the title
        // splits it, so "Band - Song" gives artist "Band" and title "Song". The channel name comes
        // from KAN via kanal and is joined with a middle dot. The playing flag is
        // yt.getPlayerState()==1.
        web.evaluateJavascript("(function(){if(window.__rm)return;window.__rm=1;setInterval(function(){try{if(typeof yt==='undefined'||!yt||!yt.getVideoData)return;var it=null;try{it=plan.blocks[blk].items[lauf]}catch(e){}var d=yt.getVideoData()||{},t=(it&&it.name)||'',k=(d.author||'').replace(/ - Topic$/,'');if(!t)t=(d.title||'').replace(/\\s*[\\(\\[][^\\)\\]]*(official|lyric|video|audio|remaster|\\bhd\\b|4k|\\bmv\\b)[^\\)\\]]*[\\)\\]]/ig,'').replace(/\\s+/g,' ').trim();var i=t.indexOf(' - ');if(i>0){k=t.slice(0,i);t=t.slice(i+3);}var sn='';try{sn=(KAN.find(function(x){return x[0]==kanal})||[0,''])[1];}catch(e){}RadioApp.meta(t,sn?(k?k+' \u00b7 '+sn:sn):k,'" + appName() + "'+(sn?' \u00b7 '+sn:''),yt.getPlayerState()==1);}catch(e){}},3000);})()", null);
    }

    /**
     * Polls every 500 ms and clicks #go while the body lacks the class spielt. It stops once
     * spielt is set and yt.getPlayerState() is 1, or on the 51st tick, about 25 s. Either way it
     * calls RadioApp.zurueck, which clears stillOffen and moves the task back.
     */
    private void stillAusloesen() {
        // #go klicken, bis es spielt (hoechstens 50 Versuche), dann zurueck
        web.evaluateJavascript("(function(){var n=0,t=setInterval(function(){n++;var g=document.querySelector('#go');var sp=document.body.classList.contains('spielt')&&typeof yt!=='undefined'&&yt&&yt.getPlayerState&&yt.getPlayerState()==1;if(sp||n>50){clearInterval(t);RadioApp.zurueck();return;}if(g&&!document.body.classList.contains('spielt'))g.click();},500);})()", null);
    }

    /**
     * The live page folder. seiteStart swaps it with seite-neu and seite-gut, and oeffnen serves
     * files from it.
     */
    private File seiteDir() { return new File(getFilesDir(), "seite-aktiv"); }

    private static void loeschen(File f) {
        // Deletes recursively. A null or missing file returns quietly, and failed deletes are
        // ignored.
        if (f == null || !f.exists()) return;
        File[] k = f.listFiles();
        if (k != null) for (File x : k) loeschen(x);
        f.delete();
    }

    /// liest "sv" aus einer version.json
    private int svAus(java.io.InputStream in) {
        try {
            java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
            byte[] p = new byte[4096]; int n;
            while ((n = in.read(p)) > 0) b.write(p, 0, n);
            in.close();
            // Any read or parse error, or a missing sv key, yields 0, so such a bundle ranks as
            // version 0.
            return new org.json.JSONObject(b.toString("UTF-8")).optInt("sv", 0);
        } catch (Exception e) { return 0; }
    }
    private int assetsSv() {
        try { return svAus(getAssets().open("seite/version.json")); } catch (Exception e) { return 0; }
    }
    private int dirSv(File d) {
        // A missing folder or a folder without version.json counts as version 0.
        try { return d.isDirectory() ? svAus(new java.io.FileInputStream(new File(d, "version.json"))) : 0; } catch (Exception e) { return 0; }
    }
    /// min_apk aus der version.json eines Seitenordners
    private int minApk(File d) {
        try {
            java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
            java.io.InputStream in = new java.io.FileInputStream(new File(d, "version.json"));
            byte[] p = new byte[4096]; int n;
            while ((n = in.read(p)) > 0) b.write(p, 0, n);
            in.close();
            // A missing min_apk or a read error gives 0, which never blocks activation.
            return new org.json.JSONObject(b.toString("UTF-8")).optInt("min_apk", 0);
        } catch (Exception e) { return 0; }
    }

    /// Eine Seitendatei - aus dem aktiven Ordner, sonst aus den Assets
    private java.io.InputStream oeffnen(String pfad) throws java.io.IOException {
        File d = seiteDir();
        if (d.isDirectory()) try {
            File f = new File(d, pfad);
            // Only regular files whose canonical path lies under the folder are served from it. A
            // missing file, or one resolving outside the folder through /../, falls through to the
            // assets.
            if (f.isFile() && f.getCanonicalPath().startsWith(d.getCanonicalPath() + File.separator))
                return new java.io.FileInputStream(f);
        } catch (Exception ignore) {}
        // Asset paths get the prefix seite, so /index.html opens seite/index.html. A missing asset
        // throws IOException.
        return getAssets().open("seite" + pfad);
    }

    /// Beim Start: neu geladene Seite scharf schalten, wenn neuer als die aktive;
    /// nach 2 Starts ohne seiteOk() zurueck auf die Vorversion.
    private void seiteStart() {
        // State lives in the "seite" preferences: probe is the version on trial (0 for none),
        // versuche counts its starts, and schlecht is the last version rolled back.
        SharedPreferences pf = getSharedPreferences("seite", MODE_PRIVATE);
        File al = seiteDir(), neu = new File(getFilesDir(), "seite-neu"), gut = new File(getFilesDir(), "seite-gut");

        if (neu.isDirectory()) {
            int sv = dirSv(neu);
            // Promotion needs the staged sv to beat the bundled version, the active version and
            // schlecht. For example, assets 3, active 4, staged 5 and schlecht 0 gives promotion,
            // while staged 5 with schlecht 5 is deleted.
            if (sv > Math.max(assetsSv(), dirSv(al)) && sv > pf.getInt("schlecht", 0)) {
                // Any older fallback is cleared first, then the current active folder becomes
                // seite-gut, the rollback target.
                loeschen(gut);
                if (al.isDirectory()) al.renameTo(gut);
                neu.renameTo(al);
                // Starts a trial for sv with zero counted starts. commit writes it before the
                // rename results matter to later starts.
                pf.edit().putInt("probe", sv).putInt("versuche", 0).commit();
            } else loeschen(neu);   // nicht neuer oder schon gescheitert: raus damit
        }

        // läuft eben eine Probe?
        int probe = pf.getInt("probe", 0);
        if (probe > 0) {
            // Each start during a trial counts, this one included. The promoting start records 1
            // and the next records 2. The third start without seiteOk gives 3 and rolls back.
            int v = pf.getInt("versuche", 0) + 1;
            if (v > 2) {
                // On rollback, the trial folder is removed, seite-gut is restored if it exists,
                // and the failed version goes into schlecht. After that, neither seiteStart nor
                // seiteHolen accepts it or any lower version.
                loeschen(al);
                if (gut.isDirectory()) gut.renameTo(al);
                pf.edit().putInt("schlecht", probe).putInt("probe", 0).putInt("versuche", 0).commit();
            } else pf.edit().putInt("versuche", v).commit();
        }

        // nicht neuer als die gebuendelte Seite → aufs Asset fallen
        if (al.isDirectory() && dirSv(al) <= assetsSv()) loeschen(al);
    }

    /// Laedt die Seiten-ZIP, prueft SHA-256 und packt sie nach seite-neu aus.
    private void seiteHolen(String[] urls, String sha256, int sv) {
        try {
            SharedPreferences sp = getSharedPreferences("seite", MODE_PRIVATE);
            // Skips versions not above every present version or not above schlecht. For example,
            // with assets 3, active 4 and schlecht 6, sv 5 and 6 are dropped and 7 goes on.
            if (sv <= seiteVersionIntern() || sv <= sp.getInt("schlecht", 0)) return;

            byte[] zip = null;   // ERST komplett, DANN auspacken
            // Mirrors are tried in order. A non-200 response, a hash mismatch or an exception
            // moves on to the next, and zip stays null if all fail.
            for (String url : urls) try {
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                c.setConnectTimeout(15000); c.setReadTimeout(60000); c.setInstanceFollowRedirects(true);
                if (c.getResponseCode() != 200) continue;
                java.io.InputStream in = c.getInputStream();
                java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
                byte[] p = new byte[65536]; int n;
                // Reading stops once the buffer passes 20,000,000 bytes, and the truncated bytes
                // still go to the hash check.
                while ((n = in.read(p)) > 0) { buf.write(p, 0, n); if (buf.size() > 20000000) break; }
                in.close();
                zip = buf.toByteArray();
                byte[] dig = java.security.MessageDigest.getInstance("SHA-256").digest(zip);
                StringBuilder hex = new StringBuilder();
                // Produces lowercase hex, and equals is case-sensitive, so sha256 must be
                // lowercase to match.
                for (byte x : dig) hex.append(String.format("%02x", x));
                if (hex.toString().equals(sha256)) break;   // sonst: nächster Spiegel

                zip = null;
            } catch (Exception ignore) { zip = null; }
            if (zip == null) return;

            File tmp = new File(getFilesDir(), "seite-tmp");
            // Unpacking goes to a scratch folder, so seite-neu is only ever replaced by a
            // complete, checked bundle.
            loeschen(tmp);
            tmp.mkdirs();
            java.util.zip.ZipInputStream zis = new java.util.zip.ZipInputStream(new java.io.ByteArrayInputStream(zip));
            String root = tmp.getCanonicalPath() + File.separator;
            java.util.zip.ZipEntry ze; long gesamt = 0; int dateien = 0;
            while ((ze = zis.getNextEntry()) != null) {
                String name = ze.getName();
                // Directory entries are skipped because parent folders are created per file. Names
                // containing .. or starting with a slash are dropped.
                if (ze.isDirectory() || name.contains("..") || name.startsWith("/")) continue;
                // hoechstens 200 Dateien
                if (++dateien > 200) continue;
                File out = new File(tmp, name);
                if (!out.getCanonicalPath().startsWith(root)) continue;   // zip-slip
                out.getParentFile().mkdirs();
                java.io.FileOutputStream os = new java.io.FileOutputStream(out);
                byte[] p = new byte[65536]; int r;
                // The 30,000,000-byte cap counts unpacked bytes across all files. Exceeding it
                // deletes the scratch folder and abandons the bundle.
                while ((r = zis.read(p)) > 0) { gesamt += r; if (gesamt > 30000000) { os.close(); loeschen(tmp); return; } os.write(p, 0, r); }
                os.close();
            }
            // nie ein kaputtes Bundle scharf schalten
            if (!new File(tmp, "index.html").isFile() || dirSv(tmp) != sv || minApk(tmp) > (int) getPackageManager().getPackageInfo(getPackageName(), 0).getLongVersionCode()) { loeschen(tmp); return; }
            File neu = new File(getFilesDir(), "seite-neu");
            loeschen(neu);
            // The bundle only goes live later, through seiteStart on the next start or through
            // seiteAktivieren.
            tmp.renameTo(neu);
            js("try{seiteBereit()}catch(e){}");   // der Seite melden, dass eine neue Version bereitliegt
        } catch (Exception ignore) { }
    }

    private int seiteVersionIntern() {
        // Same calculation as the bridge's seiteVersion, usable from the download thread.
        return Math.max(Math.max(assetsSv(), dirSv(seiteDir())), dirSv(new File(getFilesDir(), "seite-neu")));
    }

    /// Laedt die Update-APK, prueft SHA-256 und uebergibt sie dem PackageInstaller (Nutzer bestaetigt).
    private void updateLaden(String[] urls, String sha256) {
        byte[] apk = null;
        for (String u : urls) try {
            // Posted before each mirror attempt, so the page sees it again on every retry.
            js("updateStand('Lade Update …')");
            HttpURLConnection c = (HttpURLConnection) new URL(u).openConnection();
            c.setConnectTimeout(15000); c.setReadTimeout(60000); c.setInstanceFollowRedirects(true);
            if (c.getResponseCode() != 200) continue;
            java.io.InputStream in = c.getInputStream();
            java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
            byte[] p = new byte[65536]; int n;
            // Caps the APK download at just over 50,000,000 bytes before hashing.
            while ((n = in.read(p)) > 0) { buf.write(p, 0, n); if (buf.size() > 50000000) break; }
            in.close();
            apk = buf.toByteArray();
            byte[] dig = java.security.MessageDigest.getInstance("SHA-256").digest(apk);
            StringBuilder hex = new StringBuilder();
            for (byte b : dig) hex.append(String.format("%02x", b));
            if (hex.toString().equals(sha256)) break;   // gefunden, geprüft
            apk = null;                       // der Hash prüft, also spielt der Spiegel keine Rolle
        } catch (Exception e) { apk = null; }
        // Reported when no mirror delivered bytes matching the expected hash.
        if (apk == null) { js("updateStand('Update konnte nicht geladen werden. Später nochmal.', true)"); return; }
        android.content.pm.PackageInstaller.Session s = null;
        try {
            android.content.pm.PackageInstaller pi = getPackageManager().getPackageInstaller();
            // A full-install session aimed at this app's own package name.
            android.content.pm.PackageInstaller.SessionParams par = new android.content.pm.PackageInstaller.SessionParams(android.content.pm.PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            par.setAppPackageName(getPackageName());
            int sid = pi.createSession(par);
            s = pi.openSession(sid);
            // The declared length tells the installer the size. fsync forces the bytes to storage
            // before the session is committed.
            java.io.OutputStream os = s.openWrite("app.apk", 0, apk.length);
            os.write(apk); s.fsync(os); os.close();
            // The installer reports back through a new intent to this activity with this action.
            // onNewIntent hands it to updateAntwort, and FLAG_MUTABLE lets the system add its
            // status extras.
            android.content.Intent hin = new android.content.Intent(this, Haupt.class).setAction("de.pi.radio.UPDATE");
            android.app.PendingIntent ap = android.app.PendingIntent.getActivity(this, 7, hin, android.app.PendingIntent.FLAG_UPDATE_CURRENT | android.app.PendingIntent.FLAG_MUTABLE);
            s.commit(ap.getIntentSender());
            s.close();
            js("updateStand('Bitte im Android-Fenster „Aktualisieren“ tippen.')");
        } catch (Exception e) {
            if (s != null) s.abandon();   // halb geschriebene Sitzung verwerfen
            // Single quotes in the message become spaces, so the JS string literal stays intact.
            js("updateStand('Installieren ging nicht: " + String.valueOf(e.getMessage()).replace("'", " ") + "', true)");
        }
    }

    /// Rueckmeldung des PackageInstallers.
    private boolean updateAntwort(Intent k) {
        if (k != null && "de.pi.radio.UPDATE".equals(k.getAction())) {
            // -999 stands for a missing status. Status 0 means success and gets no message.
            int st = k.getIntExtra(android.content.pm.PackageInstaller.EXTRA_STATUS, -999);
            if (st == android.content.pm.PackageInstaller.STATUS_PENDING_USER_ACTION) {
                // The system supplies its own confirmation activity, which must be started before
                // the user can approve the install.
                Intent bestaetigung = k.getParcelableExtra(Intent.EXTRA_INTENT);
                if (bestaetigung != null) { bestaetigung.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); startActivity(bestaetigung); }
            } else if (st != 0) js("updateStand('Update abgebrochen.', true)");
            return true;   // 0 = installiert
        }
        // Any other intent goes on to the normal handling in onNewIntent.
        return false;
    }

    private javax.crypto.SecretKey aes() throws Exception {
        // Creates the 256-bit AES-GCM key "hoerer" in the AndroidKeyStore on first use. Later
        // calls return the same entry, so values stored with it stay readable while the entry
        // exists.
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        if (!ks.containsAlias("hoerer")) {
            javax.crypto.KeyGenerator g = javax.crypto.KeyGenerator.getInstance("AES", "AndroidKeyStore");
            g.init(new KeyGenParameterSpec.Builder("hoerer",
                       KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256).build());
            return g.generateKey();
        }
        return (javax.crypto.SecretKey) ks.getKey("hoerer", null);
    }

    private String start() {
        // start_url is looked up by name as a string resource of the running package.
        return getString(getResources().getIdentifier("start_url", "string", getPackageName()));
    }

    /// Start-Adresse; eine Query aus den Intent-Daten wird angehaengt.
    private String adresse(Intent k) {
        android.net.Uri u = k == null ? null : k.getData();
        String q = u == null ? null : u.getEncodedQuery();
        // With start "p/index.html" and query "a=1" the result is "p/index.html?a=1". If the start
        // already contains ?, the query is joined with & instead.
        return q != null && !q.isEmpty() ? start() + (start().contains("?") ? "&" : "?") + q : start();
    }

    private void knopfZeigen(Intent k) {
        // Visible only when the intent carries a data URI.
        knopf.setVisibility(k != null && k.getData() != null ? View.VISIBLE : View.GONE);
    }

    @Override protected void onNewIntent(Intent k) {
        super.onNewIntent(k);
        if (updateAntwort(k)) return;   // Rueckmeldung des PackageInstallers
        // Stored so that later getIntent calls see this intent.
        setIntent(k);
        knopfZeigen(k);
        stillOffen = k.getBooleanExtra("still", false);
        String u = adresse(k);
        // Reloads only when the intent has a query and the resulting address differs from geladen.
        // Otherwise a still request replays stillAusloesen on the current page.
        if (k.getData() != null && k.getData().getEncodedQuery() != null && !u.equals(geladen)) {
            geladen = u; web.loadUrl(u);   // nur mit Query und neuer Adresse neu laden
        } else if (stillOffen) stillAusloesen();
        if (stillOffen) sofortZurueck();
    }

    /**
     * Saves the WebView state and geladen, which onCreate reads back on recreation.
     */
    @Override protected void onSaveInstanceState(Bundle gi) { super.onSaveInstanceState(gi); web.saveState(gi); gi.putString("geladen", geladen); }

    @Override public void onBackPressed() { moveTaskToBack(true); }   // nach hinten, nicht beenden

    @Override protected void onDestroy() {
        offen = false;
        ich = null;   // js() darf danach nichts mehr in die Seite rufen
        // The service outlives the activity only when Dienst.nativAktiv is set.
        if (!Dienst.nativAktiv) stopService(new Intent(this, Dienst.class));
        // Destroyed after ich is cleared, so js() can no longer reach this WebView.
        web.destroy();
        super.onDestroy();
    }
}
