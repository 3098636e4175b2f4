/*
 * Drives the launcher Aktualisierung from start to finish against a MockWebServer whose answers
 * come from the in-memory map dateien. Each request is logged in anfragen as its path, with the
 * Range header appended when one was sent. Ranged requests get a 206 with the tail of the archive,
 * unless the archive's name is in ohneRange. Each test first builds zips and a manifest with
 * archiv and manifest. It then calls lauf, which clears the log, starts the activity through Start
 * and waits until the worker ends or shows buttons. Finally it checks the requests, the unpacked
 * files under the app's files dir, .patch/stand.json, the status text, the buttons and the started
 * activity. Tests that launch twice set Aktualisierung.spielLaeuft back to false in between.
 */
package com.solnelia.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NativeActivity;
import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Der Ablauf gegen einen Patch-Server in diesem Test, auf Archiven, die der Test baut. */
@RunWith(RobolectricTestRunner.class)
public class AblaufTest {

    /**
     * Status text expected whenever the manifest cannot be fetched; ohneServer also expects it as
     * the first line when an archive entry points outside the root.
     */
    static final String NETZ = "No connection to the update server.";

    /**
     * JUnit makes a new instance per test, so every test gets its own server, started in vorher.
     */
    final MockWebServer server = new MockWebServer();
    /**
     * Keyed by the request path without its leading slash or query. It is a concurrent map because
     * the dispatcher reads it on MockWebServer threads while the test thread puts and removes
     * entries.
     */
    final Map<String, byte[]> dateien = new ConcurrentHashMap<>();
    // Archive, bei denen der Server Range übergeht und mit 200 antwortet
    final Set<String> ohneRange = new HashSet<>();
    // jede Anfrage als "pfad" oder "pfad bytes=N-"
    final List<String> anfragen = new ArrayList<>();
    /**
     * The app's files dir: the launcher reads patch_server.txt from here and unpacks into it.
     */
    File wurzel;

    @Before
    public void vorher() throws Exception {
        // The field is static, so a value left over from an earlier test or an earlier launch is
        // cleared before each test.
        Aktualisierung.spielLaeuft = false;
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest anfrage) {
                // Strips the leading slash and any query, so "/a.zip?x=1" becomes "a.zip", the
                // same key that archiv stores under.
                String pfad = anfrage.getPath().replaceAll("^/|\\?.*", "");
                String range = anfrage.getHeader("Range");
                // The dispatcher thread appends while lauf clears on the test thread; both lock
                // anfragen.
                synchronized (anfragen) {
                    anfragen.add(range == null ? pfad : pfad + " " + range);
                }
                byte[] inhalt = dateien.get(pfad);
                // A missing name, such as manifest.json before a test calls manifest, gives 404;
                // ohneServer relies on this to make the launcher report NETZ.
                if (inhalt == null) {
                    return new MockResponse().setResponseCode(404);
                }
                // A plain 200 with the whole archive, either because no range was asked for or
                // because the archive is in ohneRange and the server acts as one that ignores
                // Range.
                if (range == null || ohneRange.contains(pfad)) {
                    return new MockResponse().setBody(new Buffer().write(inhalt));
                }
                // Keeps only the digits, which fits the open-ended form "bytes=N-": "bytes=40-"
                // gives 40, and the 206 body is inhalt from index 40 to the end.
                int ab = Integer.parseInt(range.replaceAll("\\D", ""));
                return new MockResponse().setResponseCode(206)
                        .setBody(new Buffer().write(inhalt, ab, inhalt.length - ab));
            }
        });
        server.start();
        wurzel = RuntimeEnvironment.getApplication().getFilesDir();
        // server.url("/") ends in a slash, so the launcher gets the base URL in its full form;
        // serverEinstellung overwrites this file to test other spellings.
        Files.writeString(new File(wurzel, "patch_server.txt").toPath(), server.url("/").toString());
    }

    @After
    public void nachher() throws Exception {
        server.shutdown();
    }

    // --- Hilfen --------------------------------------------------------------------------------

    /** Ein Zip aus Paaren Name, Inhalt. */
    static byte[] zip(String... paare) throws Exception {
        ByteArrayOutputStream puffer = new ByteArrayOutputStream();
        // An odd number of arguments throws ArrayIndexOutOfBoundsException at paare[i + 1];
        // entries keep the given order.
        try (ZipOutputStream zip = new ZipOutputStream(puffer)) {
            for (int i = 0; i < paare.length; i += 2) {
                zip.putNextEntry(new ZipEntry(paare[i]));
                zip.write(paare[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        // Read only after try-with-resources has closed the stream, because closing writes the
        // zip's central directory.
        return puffer.toByteArray();
    }

    static String sha256(byte[] daten) throws Exception {
        // BigInteger with signum 1 reads the digest as unsigned, and "%064x" puts back leading
        // zeros it would drop, so the result is always 64 hex digits.
        return String.format("%064x",
                new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(daten)));
    }

    /** Legt das Archiv auf den Server und gibt seinen Manifest-Eintrag. */
    JSONObject archiv(String name, byte[] daten) throws Exception {
        dateien.put(name, daten);
        // size and unpacked are both the archive's own length; tests call put on the returned
        // object to override sha256, unpacked or size.
        return new JSONObject().put("name", name).put("size", daten.length)
                .put("sha256", sha256(daten)).put("unpacked", daten.length);
    }

    void manifest(int version, JSONArray links, JSONObject... archive) throws Exception {
        // apk version_code 1 lets the launcher go on to the archives, while appAktualisierung's 2
        // demands an app update. Archives keep the given order, which the request order in the
        // tests follows.
        dateien.put("manifest.json", new JSONObject()
                .put("version", version).put("apk", new JSONObject().put("version_code", 1))
                .put("archives", new JSONArray(Arrays.asList(archive)))
                .put("links", links).toString().getBytes(StandardCharsets.UTF_8));
    }

    Aktualisierung lauf() throws Exception {
        synchronized (anfragen) {
            // Clearing first means each assertion on anfragen sees only this run's requests.
            anfragen.clear();
        }
        Aktualisierung launcher = Start.starten();
        Start.bisRuhe(launcher);
        return launcher;
    }

    String lesen(String pfad) throws Exception {
        return Files.readString(new File(wurzel, pfad).toPath());
    }

    static void klicken(Aktualisierung launcher, int knopf) throws Exception {
        // knopf is the child index in the button row; bisRuhe runs again because a click can send
        // the worker on.
        launcher.knoepfe.getChildAt(knopf).performClick();
        Start.bisRuhe(launcher);
    }

    static void spielGestartet(Aktualisierung launcher) {
        // getNextStartedActivity consumes the intent, so a second call for the same launch would
        // return null.
        Intent spiel = shadowOf(launcher).getNextStartedActivity();
        assertEquals(NativeActivity.class.getName(), spiel.getComponent().getClassName());
        assertTrue(launcher.isFinishing());
    }

    // --- Tests -------------------------------------------------------------------------------

    @Test
    public void serverEinstellung() throws Exception {
        String url = server.url("/").toString();
        Files.writeString(new File(wurzel, "patch_server.txt").toPath(),
                " " + url.substring(0, url.length() - 1) + "\n");
        Aktualisierung launcher = lauf();
        assertEquals(url, launcher.server);
        assertEquals(List.of("manifest.json"), anfragen);

        // ohne http gilt der eingebaute Server, dieser bekommt keine Anfrage
        Files.writeString(new File(wurzel, "patch_server.txt").toPath(),
                url.replace("http://", ""));
        launcher = lauf();
        assertEquals(Aktualisierung.SERVER, launcher.server);
        assertEquals(List.of(), anfragen);
        assertEquals(NETZ, launcher.status.getText().toString());
    }

    @Test
    public void ersteInstallation() throws Exception {
        JSONObject grund = archiv("grund.zip", zip("daten/welt.txt", "Welt", "daten/k/a.txt", "A"));
        JSONObject klang = archiv("klang.zip", zip("klang/musik.txt", "Musik"));
        manifest(3, new JSONArray(), grund, klang);
        Aktualisierung launcher = lauf();

        // Downloads run one after another in manifest order, after the manifest.
        assertEquals(List.of("manifest.json", "grund.zip", "klang.zip"), anfragen);
        assertEquals("Welt", lesen("daten/welt.txt"));
        assertEquals("A", lesen("daten/k/a.txt"));
        assertEquals("Musik", lesen("klang/musik.txt"));
        // stand.json records the manifest version and, per archive name, the sha256 that was
        // installed.
        JSONObject stand = new JSONObject(lesen(".patch/stand.json"));
        assertEquals(3, stand.getLong("version"));
        assertEquals(grund.get("sha256"), stand.getJSONObject("archives").get("grund.zip"));
        assertEquals(klang.get("sha256"), stand.getJSONObject("archives").get("klang.zip"));
        assertEquals("Starting game …", launcher.status.getText().toString());
        // peek leaves the intent in place so spielGestartet can still consume it below.
        Intent spiel = shadowOf(launcher).peekNextStartedActivity();
        assertTrue((spiel.getFlags() & Intent.FLAG_ACTIVITY_NO_ANIMATION) != 0);
        spielGestartet(launcher);
    }

    @Test
    public void aktualisierung() throws Exception {
        JSONObject a = archiv("a.zip", zip("a/1.txt", "1"));
        JSONObject c = archiv("c.zip", zip("c/1.txt", "1"));
        // The first state: version 1 with a, b (two files) and c.
        manifest(1, new JSONArray(), a, archiv("b.zip", zip("b/1.txt", "alt", "b/2.txt", "2")), c);
        lauf();
        assertEquals("2", lesen("b/2.txt"));

        Aktualisierung.spielLaeuft = false;
        // Version 2 keeps a unchanged, shrinks b to one changed file and drops c.
        JSONObject b = archiv("b.zip", zip("b/1.txt", "neu"));
        manifest(2, new JSONArray(), a, b);
        Aktualisierung launcher = lauf();
        // Only b.zip is fetched, because a's hash still matches stand.json.
        assertEquals(List.of("manifest.json", "b.zip"), anfragen);
        assertEquals("neu", lesen("b/1.txt"));
        // b/2.txt disappears along with c's files and its .patch/c.zip.list, so files no longer
        // listed by any archive are deleted.
        assertFalse(new File(wurzel, "b/2.txt").exists());
        assertFalse(new File(wurzel, "c/1.txt").exists());
        assertFalse(new File(wurzel, ".patch/c.zip.list").exists());
        JSONObject archive = new JSONObject(lesen(".patch/stand.json")).getJSONObject("archives");
        assertEquals(2, archive.length());
        assertEquals(a.get("sha256"), archive.get("a.zip"));
        assertEquals(b.get("sha256"), archive.get("b.zip"));
        spielGestartet(launcher);
    }

    @Test
    public void fortsetzen() throws Exception {
        byte[] teil = zip("t/teil.txt", "Teil");
        byte[] voll = zip("t/voll.txt", "Voll");
        byte[] lang = zip("t/lang.txt", "Lang");
        ohneRange.add("voll.zip");
        manifest(1, new JSONArray(), archiv("teil.zip", teil), archiv("voll.zip", voll),
                archiv("lang.zip", lang));
        // Partial downloads live in cacheDir/patch as NAME.part; mkdirs returning true proves the
        // dir did not exist before.
        File lade = new File(RuntimeEnvironment.getApplication().getCacheDir(), "patch");
        assertTrue(lade.mkdirs());
        // 40 bytes already present, so the launcher resumes with "bytes=40-" and the 206 tail
        // completes the archive.
        Files.write(new File(lade, "teil.zip.part").toPath(), Arrays.copyOf(teil, 40));
        // Also resumes with a range, but the server sends the whole archive with 200; the launcher
        // still unpacks it correctly.
        Files.write(new File(lade, "voll.zip.part").toPath(), Arrays.copyOf(voll, 40));
        // A part one byte longer than the archive is thrown away and fetched again without Range.
        Files.write(new File(lade, "lang.zip.part").toPath(), new byte[lang.length + 1]);
        Aktualisierung launcher = lauf();

        assertEquals(List.of("manifest.json", "teil.zip bytes=40-", "voll.zip bytes=40-",
                "lang.zip"), anfragen);
        assertEquals("Teil", lesen("t/teil.txt"));
        assertEquals("Voll", lesen("t/voll.txt"));
        assertEquals("Lang", lesen("t/lang.txt"));
        spielGestartet(launcher);
    }

    @Test
    public void beschaedigt() throws Exception {
        // The hash of a single zero byte never matches the zip, so every download fails the check.
        JSONObject eintrag = archiv("a.zip", zip("a/1.txt", "1")).put("sha256", sha256(new byte[1]));
        manifest(1, new JSONArray(), eintrag);
        Aktualisierung launcher = lauf();
        // The archive is fetched three times in all before the launcher gives up, and nothing gets
        // unpacked.
        assertEquals(List.of("manifest.json", "a.zip", "a.zip", "a.zip"), anfragen);
        assertEquals("Download corrupted. Please try again.", launcher.status.getText().toString());
        assertEquals(List.of("Try again", "Exit"), Start.knoepfe(launcher));
        assertFalse(new File(wurzel, "a/1.txt").exists());
    }

    @Test
    public void verweise() throws Exception {
        // Each pair is [link, target], relative to wurzel. Only l/welt is valid; the others have a
        // link outside the root, a missing target or a target outside the root, and none of them
        // is created.
        manifest(1, new JSONArray("[[\"l/welt\", \"d/welt.txt\"], [\"../aussen\", \"d/welt.txt\"],"
                        + " [\"l/fehlt\", \"d/fehlt.txt\"], [\"l/raus\", \"../../etwas\"]]"),
                archiv("d.zip", zip("d/welt.txt", "Welt")));
        lauf();
        File welt = new File(wurzel, "l/welt");
        assertTrue(Files.isSymbolicLink(welt.toPath()));
        assertEquals("Welt", lesen("l/welt"));
        assertFalse(new File(wurzel.getParentFile(), "aussen").exists());
        assertFalse(new File(wurzel, "l/fehlt").exists());
        assertFalse(new File(wurzel, "l/raus").exists());

        // ein Verweis, den das Manifest nicht mehr führt, wird gelöscht, sein Ziel bleibt
        Aktualisierung.spielLaeuft = false;
        // Same version and same d.zip, so only the manifest is fetched, yet the links are still
        // brought in line with it.
        manifest(1, new JSONArray("[[\"l/neu\", \"d/welt.txt\"]]"),
                archiv("d.zip", zip("d/welt.txt", "Welt")));
        Aktualisierung launcher = lauf();
        assertEquals(List.of("manifest.json"), anfragen);
        // NOFOLLOW_LINKS checks for the link itself, not for its target.
        assertFalse(Files.exists(welt.toPath(), LinkOption.NOFOLLOW_LINKS));
        assertEquals("Welt", lesen("l/neu"));
        assertEquals("Welt", lesen("d/welt.txt"));
        spielGestartet(launcher);
    }

    @Test
    public void appAktualisierung() throws Exception {
        // version_code 2 above the app's and a file name: the launcher asks for an app update
        // before touching any archive.
        dateien.put("manifest.json", ("{\"apk\": {\"version_code\": 2, \"file\": \"neu.apk\"},"
                + " \"archives\": []}").getBytes(StandardCharsets.UTF_8));
        Aktualisierung launcher = lauf();
        assertEquals("A new app version is required.", launcher.status.getText().toString());
        assertEquals(List.of("Update app", "Exit"), Start.knoepfe(launcher));
        klicken(launcher, 0);
        Intent laden = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, laden.getAction());
        // The apk URL is resolved against the patch server; the launcher stays open after handing
        // it off.
        assertEquals(server.url("/neu.apk").toString(), laden.getDataString());
        assertFalse(launcher.isFinishing());
        klicken(launcher, 1);
        assertTrue(launcher.isFinishing());
        // Exit finishes the launcher without starting the game.
        assertNull(shadowOf(launcher).getNextStartedActivity());
    }

    @Test
    public void ohneServer() throws Exception {
        // No manifest is stored yet, so the server answers 404.
        Aktualisierung launcher = lauf();
        assertEquals(NETZ, launcher.status.getText().toString());
        assertEquals(List.of("Try again", "Exit"), Start.knoepfe(launcher));

        // erneut versuchen prüft von vorn
        manifest(1, new JSONArray(), archiv("a.zip", zip("a/1.txt", "1")));
        // Try again runs the whole check again and now installs and starts.
        klicken(launcher, 0);
        spielGestartet(launcher);

        // installiert: trotzdem starten
        Aktualisierung.spielLaeuft = false;
        dateien.remove("manifest.json");
        launcher = lauf();
        // A version is already installed, so with no manifest the second button is "Start anyway"
        // in place of Exit.
        assertEquals(List.of("Try again", "Start anyway"), Start.knoepfe(launcher));
        klicken(launcher, 1);
        spielGestartet(launcher);

        // ein Eintrag mit "../" scheitert ebenso
        Aktualisierung.spielLaeuft = false;
        // A "../" entry counts as a failure too: NETZ on the first line, followed by a detail
        // line, and nothing is written outside the root.
        manifest(2, new JSONArray(), archiv("b.zip", zip("../boese.txt", "x")));
        launcher = lauf();
        assertTrue(launcher.status.getText().toString().startsWith(NETZ + "\n"));
        assertFalse(new File(wurzel.getParentFile(), "boese.txt").exists());
    }

    @Test
    public void speicher() throws Exception {
        // unpacked of 2^50 bytes is more than any free space, so the launcher stops before
        // downloading.
        manifest(1, new JSONArray(), archiv("a.zip", zip("a/1.txt", "1"))
                .put("unpacked", 1L << 50));
        Aktualisierung launcher = lauf();
        assertEquals("Not enough free storage. Required: 1048576.10 GB",
                launcher.status.getText().toString());
        assertEquals(List.of("Try again", "Exit"), Start.knoepfe(launcher));
        assertEquals(List.of("manifest.json"), anfragen);
    }

    @Test
    public void mobileDaten() throws Exception {
        // 60 MiB is shown as "60.0 MB", so MB here means 1024 * 1024 bytes. The test sets no
        // network, so the launcher treats Robolectric's default network as mobile data.
        manifest(1, new JSONArray(), archiv("a.zip", zip("a/1.txt", "1"))
                .put("size", 60L * 1024 * 1024));
        Aktualisierung launcher = lauf();
        assertEquals("You are on mobile data. Download 60.0 MB now?",
                launcher.status.getText().toString());
        assertEquals(List.of("Download", "Exit"), Start.knoepfe(launcher));
        assertEquals(List.of("manifest.json"), anfragen);
        // Agreeing lets the worker go on and fetch the archive.
        klicken(launcher, 0);
        assertTrue(anfragen.contains("a.zip"));

        // Beenden schließt den Launcher, und das beendet das Warten
        launcher = lauf();
        // Exit while the worker is still waiting for the answer.
        klicken(launcher, 1);
        assertTrue(launcher.isFinishing());
        Thread arbeiter = Start.arbeiter();
        // onDestroy must wake the waiting worker; the join then proves the thread ends within 5 s
        // and that no archive was requested.
        launcher.onDestroy();
        arbeiter.join(5000);
        assertFalse(arbeiter.isAlive());
        assertEquals(List.of("manifest.json"), anfragen);
    }
}
