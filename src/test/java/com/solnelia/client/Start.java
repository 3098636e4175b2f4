/*
 * Test helpers shared by the other tests, plus a manual run. starten builds the activity through
 * Robolectric from the package's launch intent and runs it up to resumed and visible. bisRuhe
 * alternates between idling the main looper, so the worker's posted UI changes apply, and briefly
 * joining the thread named "Aktualisierung". It stops once that thread is gone or buttons are
 * waiting for input. zeigen uses these to print the final screen, the started activity and the
 * files under the files dir, optionally against a server passed as -Dserver.
 */
package com.solnelia.client;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Der Start: Robolectric ist hier der Wirt. Startet Aktualisierung aus dem Start-Intent des Pakets
 * und zeigt, was der Bildschirm am Ende zeigt, was gestartet wurde und welche Dateien es gibt.
 * mvn -B -q test -Dtest=Start [-Dserver=http://127.0.0.1:8080/]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /** Startet den Launcher wie das System: aus dem Start-Intent des Pakets. */
    static Aktualisierung starten() {
        Context app = RuntimeEnvironment.getApplication();
        // This is the same intent the home screen would use, so the activity named as the launcher
        // entry in the manifest is the one tested.
        Intent start = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(Aktualisierung.class, start).setup().get();
    }

    /** Der Thread "Aktualisierung", solange er läuft, sonst null. */
    static Thread arbeiter() {
        // Threads are found by name; the worker is the only one the launcher names
        // "Aktualisierung".
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals("Aktualisierung")).findFirst().orElse(null);
    }

    /** Läuft, bis der Thread "Aktualisierung" endet oder Knöpfe auf eine Antwort warten. */
    static void bisRuhe(Aktualisierung launcher) throws InterruptedException {
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread arbeiter = arbeiter();
            // Buttons mean the worker is blocked on the user, so waiting for it to end would never
            // return.
            if (arbeiter == null || launcher.knoepfe.getChildCount() > 0) {
                break;
            }
            // The short join lets the worker run on between idles; the loop then flushes whatever
            // it posted.
            arbeiter.join(20);
        }
        // A final idle applies UI updates posted just before the worker ended.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Die Beschriftungen der Knöpfe, die gerade zu sehen sind. */
    static List<String> knoepfe(Aktualisierung launcher) {
        List<String> namen = new ArrayList<>();
        for (int i = 0; i < launcher.knoepfe.getChildCount(); i++) {
            // Every child of knoepfe is taken to be a Button.
            namen.add(((Button) launcher.knoepfe.getChildAt(i)).getText().toString());
        }
        return namen;
    }

    @Test
    public void zeigen() throws Exception {
        File wurzel = RuntimeEnvironment.getApplication().getFilesDir();
        String server = System.getProperty("server");
        // Without -Dserver, patch_server.txt keeps whatever it already holds.
        if (server != null) {
            Files.writeString(new File(wurzel, "patch_server.txt").toPath(), server);
        }
        Aktualisierung launcher = starten();
        bisRuhe(launcher);
        System.out.println("Status:  " + launcher.status.getText());
        System.out.println("Detail:  " + launcher.detail.getText());
        System.out.println("Version: " + launcher.version.getText());
        for (String knopf : knoepfe(launcher)) {
            System.out.println("Knopf:   " + knopf);
        }
        Intent gestartet = shadowOf(launcher).getNextStartedActivity();
        System.out.println("Gestartet: " + (gestartet == null ? "-" : gestartet.getComponent()));
        List<Path> dateien;
        try (Stream<Path> baum = Files.walk(wurzel.toPath())) {
            // Directories are skipped, and the paths are sorted so the output is stable; symlinks
            // are printed together with their targets.
            dateien = baum.filter(p -> !Files.isDirectory(p)).sorted().collect(Collectors.toList());
        }
        for (Path datei : dateien) {
            System.out.println("Datei:   " + wurzel.toPath().relativize(datei)
                    + (Files.isSymbolicLink(datei) ? " -> " + Files.readSymbolicLink(datei) : ""));
        }
    }
}
