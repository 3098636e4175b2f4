/*
 * Checks the launch screen, the translation table and the restart paths without a real server.
 * halter is a loopback socket that accepts connections and never answers, so the launcher stays on
 * "Checking for updates" until the test closes the socket. Closing it makes the fetch fail with
 * the no-connection message, and bisRuhe then lets the worker end before the next test.
 */
package com.solnelia.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Bildschirm, Sprachen und Neustart: der Launcher, wie ihn das System startet. */
@RunWith(RobolectricTestRunner.class)
public class AktualisierungTest {

    File wurzel;
    // nimmt Verbindungen an und antwortet nie; close() lässt sie scheitern: kein Server
    ServerSocket halter;

    @Before
    public void vorher() throws Exception {
        Aktualisierung.spielLaeuft = false;
        wurzel = RuntimeEnvironment.getApplication().getFilesDir();
        // Port 0 picks a free port; connections wait in the backlog because nothing ever accepts
        // or reads them.
        halter = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Files.writeString(new File(wurzel, "patch_server.txt").toPath(),
                "http://127.0.0.1:" + halter.getLocalPort() + "/");
    }

    @After
    public void nachher() throws Exception {
        halter.close();
    }

    @Test
    public void startbildschirm() throws Exception {
        Aktualisierung launcher = Start.starten();
        assertEquals("Checking for updates …", launcher.status.getText().toString());
        assertEquals("App 1.0", launcher.version.getText().toString());
        // The bar is indeterminate while the manifest is outstanding.
        assertTrue(launcher.balken.unbestimmt);
        assertTrue((launcher.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // The first child of the content view is the launcher's layout: child 0 is the background
        // and child 2 the logo, with bitmap widths of 160 and 192 expected.
        ViewGroup ansicht = (ViewGroup) ((ViewGroup) launcher.findViewById(android.R.id.content))
                .getChildAt(0);
        ImageView hintergrund = (ImageView) ansicht.getChildAt(0);
        ImageView logo = (ImageView) ansicht.getChildAt(2);
        assertEquals(160, ((BitmapDrawable) hintergrund.getDrawable()).getBitmap().getWidth());
        assertEquals(192, ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth());
        halter.close();
        Start.bisRuhe(launcher);
    }

    @Test
    public void sprachen() throws Exception {
        for (String[] zeile : Aktualisierung.TEXTE) {
            // Every row holds a key followed by one column per SPRACHEN entry; zeile[0] names the
            // key in the failure message.
            assertEquals(zeile[0], Aktualisierung.SPRACHEN.length + 1, zeile.length);
        }
        Locale vorher = Locale.getDefault();
        try {
            Locale.setDefault(Locale.forLanguageTag("cs"));
            Aktualisierung launcher = Start.starten();
            assertEquals("Hledání aktualizací …", launcher.status.getText().toString());
            halter.close();
            Start.bisRuhe(launcher);
            assertEquals("Zkusit znovu", Start.knoepfe(launcher).get(0));
            // pt-BR and pt-PT give different texts, so the region counts; ja has no column and
            // falls back to English.
            String[][] faelle = {
                    {"pt-BR", "Procurando atualizações …"}, {"pt-PT", "A procurar atualizações …"},
                    {"el", "Αναζήτηση ενημερώσεων …"}, {"ja", "Checking for updates …"}};
            for (String[] fall : faelle) {
                Locale.setDefault(Locale.forLanguageTag(fall[0]));
                // texteLaden reloads the texts for the current default locale without building a
                // new activity.
                launcher.texteLaden();
                assertEquals(fall[0], fall[1], launcher.t("pruefen"));
            }
        } finally {
            Locale.setDefault(vorher);
        }
    }

    @Test
    public void neustart() throws Exception {
        // With spielLaeuft true, the launcher starts the game at once, without any check.
        Aktualisierung.spielLaeuft = true;
        Aktualisierung launcher = Start.starten();
        AblaufTest.spielGestartet(launcher);

        // Die Marker-Datei gilt nur im Debug-Paket.
        Aktualisierung.spielLaeuft = false;
        // The app is not debuggable yet, so the marker is ignored and the check runs and fails.
        assertTrue(new File(wurzel, "yabuki_kein_patch").createNewFile());
        launcher = Start.starten();
        halter.close();
        Start.bisRuhe(launcher);
        assertNull(shadowOf(launcher).getNextStartedActivity());
        assertEquals("No connection to the update server.", launcher.status.getText().toString());

        // Once the app is debuggable the marker skips the check, and status stays null because the
        // screen is never built.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |=
                ApplicationInfo.FLAG_DEBUGGABLE;
        launcher = Start.starten();
        AblaufTest.spielGestartet(launcher);
        assertNull(launcher.status);
    }
}
