/*
 * Runs as the launcher screen before the native game activity and brings the local game data up to
 * date with a server manifest. onCreate builds the screen and starts ablauf on a background
 * thread. ablauf fetches the manifest and compares each archive's SHA-256 with the hashes recorded
 * in stand.json. It removes archives and links the manifest no longer lists, then downloads
 * changed archives with resumable range requests while a single-thread executor unpacks the
 * previous one. Screen changes go through runOnUiThread, and the volatile flags abbrechen and
 * bestaetigt plus the monitor warten coordinate the worker with the buttons and onDestroy.
 */
package com.solnelia.client;

import android.app.Activity;
import android.app.NativeActivity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.system.ErrnoException;
import android.system.Os;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Startbildschirm vor der NativeActivity: Manifest laden, App-Version prüfen, fehlende oder
 * geänderte Archive herunterladen, per SHA-256 prüfen, entpacken, Verweise anlegen und erst dann
 * die NativeActivity starten.
 */
public class Aktualisierung extends Activity {

    /**
     * Base URL for the manifest, archives and APK. Every file name is appended directly, so the
     * value must end with a slash. onCreate can replace it through the server field when
     * patch_server.txt holds a URL.
     */
    static final String SERVER = "https://patch-server.example/android/";
    /**
     * Pending download volume in bytes above which a metered connection asks first: 50 × 1024 ×
     * 1024 = 52,428,800 bytes. So 60 MB of missing archive data on mobile data triggers the
     * prompt, while 40 MB does not.
     */
    static final long MOBIL_GRENZE = 50L * 1024 * 1024;

    /**
     * ARGB accent colors. GOLD is used for the status line and the primary button's border, HELL
     * for the detail text and secondary button labels.
     */
    static final int GOLD = 0xFFE8C46A;
    static final int HELL = 0xFFD8CBB0;

    // Unbekannte Gerätesprachen fallen auf Englisch zurück.
    static final String[] SPRACHEN = {
            "de", "en", "es", "fr", "it", "nl", "pl", "pt", "br", "ro", "cz", "hu", "dk",
            "tr", "ru", "gr", "ae"
    };
    /**
     * Each row holds a lookup key in column 0, followed by one translation per SPRACHEN entry in
     * the same order, so column i + 1 belongs to SPRACHEN[i]. A row with a missing or extra entry
     * would shift every later language. Patterns with %1$d/%2$d or %s are filled by t().
     */
    static final String[][] TEXTE = {
            // 0          1-17 → Sprachen der Reihe nach
            {"pruefen",
                    "Suche nach Updates …", "Checking for updates …", "Buscando actualizaciones …",
                    "Recherche de mises à jour …", "Ricerca aggiornamenti …", "Zoeken naar updates …",
                    "Szukanie aktualizacji …", "A procurar atualizações …", "Procurando atualizações …",
                    "Se caută actualizări …", "Hledání aktualizací …", "Frissítések keresése …",
                    "Søger efter opdateringer …", "Güncellemeler aranıyor …", "Поиск обновлений …",
                    "Αναζήτηση ενημερώσεων …", "جارٍ البحث عن تحديثات …"},
            {"laden",
                    "Spieldaten werden geladen (%1$d/%2$d)", "Downloading game data (%1$d/%2$d)",
                    "Descargando datos del juego (%1$d/%2$d)", "Téléchargement des données (%1$d/%2$d)",
                    "Download dati di gioco (%1$d/%2$d)", "Speldata downloaden (%1$d/%2$d)",
                    "Pobieranie danych gry (%1$d/%2$d)", "A transferir dados do jogo (%1$d/%2$d)",
                    "Baixando dados do jogo (%1$d/%2$d)", "Se descarcă datele jocului (%1$d/%2$d)",
                    "Stahování herních dat (%1$d/%2$d)", "Játékadatok letöltése (%1$d/%2$d)",
                    "Henter spildata (%1$d/%2$d)", "Oyun verileri indiriliyor (%1$d/%2$d)",
                    "Загрузка игровых данных (%1$d/%2$d)", "Λήψη δεδομένων παιχνιδιού (%1$d/%2$d)",
                    "جارٍ تنزيل بيانات اللعبة (%1$d/%2$d)"},
            {"entpacken",
                    "Installiere (%1$d/%2$d)", "Installing (%1$d/%2$d)", "Instalando (%1$d/%2$d)",
                    "Installation (%1$d/%2$d)", "Installazione (%1$d/%2$d)", "Installeren (%1$d/%2$d)",
                    "Instalowanie (%1$d/%2$d)", "A instalar (%1$d/%2$d)", "Instalando (%1$d/%2$d)",
                    "Se instalează (%1$d/%2$d)", "Instalace (%1$d/%2$d)", "Telepítés (%1$d/%2$d)",
                    "Installerer (%1$d/%2$d)", "Yükleniyor (%1$d/%2$d)", "Установка (%1$d/%2$d)",
                    "Εγκατάσταση (%1$d/%2$d)", "جارٍ التثبيت (%1$d/%2$d)"},
            {"starten",
                    "Spiel wird gestartet …", "Starting game …", "Iniciando el juego …",
                    "Lancement du jeu …", "Avvio del gioco …", "Spel wordt gestart …",
                    "Uruchamianie gry …", "A iniciar o jogo …", "Iniciando o jogo …",
                    "Se pornește jocul …", "Spouštění hry …", "A játék indul …",
                    "Starter spillet …", "Oyun başlatılıyor …", "Запуск игры …",
                    "Εκκίνηση παιχνιδιού …", "جارٍ تشغيل اللعبة …"},
            {"fehler_netz",
                    "Keine Verbindung zum Update-Server.", "No connection to the update server.",
                    "Sin conexión con el servidor de actualizaciones.", "Aucune connexion au serveur de mise à jour.",
                    "Nessuna connessione al server di aggiornamento.", "Geen verbinding met de updateserver.",
                    "Brak połączenia z serwerem aktualizacji.", "Sem ligação ao servidor de atualizações.",
                    "Sem conexão com o servidor de atualizações.", "Nicio conexiune la serverul de actualizări.",
                    "Žádné spojení s aktualizačním serverem.", "Nincs kapcsolat a frissítési szerverrel.",
                    "Ingen forbindelse til opdateringsserveren.", "Güncelleme sunucusuna bağlantı yok.",
                    "Нет соединения с сервером обновлений.", "Δεν υπάρχει σύνδεση με τον διακομιστή ενημερώσεων.",
                    "لا يوجد اتصال بخادم التحديثات."},
            {"fehler_platz",
                    "Nicht genug freier Speicher. Benötigt: %s", "Not enough free storage. Required: %s",
                    "No hay suficiente espacio libre. Necesario: %s", "Espace de stockage insuffisant. Requis : %s",
                    "Spazio libero insufficiente. Necessario: %s", "Onvoldoende vrije opslag. Nodig: %s",
                    "Za mało wolnego miejsca. Wymagane: %s", "Espaço livre insuficiente. Necessário: %s",
                    "Espaço livre insuficiente. Necessário: %s", "Spațiu liber insuficient. Necesar: %s",
                    "Nedostatek volného místa. Potřeba: %s", "Nincs elég szabad tárhely. Szükséges: %s",
                    "Ikke nok ledig plads. Påkrævet: %s", "Yeterli boş alan yok. Gerekli: %s",
                    "Недостаточно свободного места. Требуется: %s", "Δεν υπάρχει αρκετός ελεύθερος χώρος. Απαιτούνται: %s",
                    "لا توجد مساحة تخزين كافية. المطلوب: %s"},
            {"fehler_daten",
                    "Download beschädigt. Bitte erneut versuchen.", "Download corrupted. Please try again.",
                    "Descarga dañada. Inténtalo de nuevo.", "Téléchargement corrompu. Veuillez réessayer.",
                    "Download danneggiato. Riprova.", "Download beschadigd. Probeer het opnieuw.",
                    "Pobieranie uszkodzone. Spróbuj ponownie.", "Transferência danificada. Tente novamente.",
                    "Download corrompido. Tente novamente.", "Descărcare coruptă. Încearcă din nou.",
                    "Stažení je poškozené. Zkus to znovu.", "Sérült letöltés. Próbáld újra.",
                    "Download beskadiget. Prøv igen.", "İndirme bozuk. Lütfen tekrar dene.",
                    "Загрузка повреждена. Попробуй ещё раз.", "Η λήψη είναι κατεστραμμένη. Δοκίμασε ξανά.",
                    "التنزيل تالف. يرجى المحاولة مرة أخرى."},
            {"mobil",
                    "Du nutzt mobile Daten. Jetzt %s herunterladen?", "You are on mobile data. Download %s now?",
                    "Estás usando datos móviles. ¿Descargar %s ahora?", "Vous utilisez les données mobiles. Télécharger %s maintenant ?",
                    "Stai usando i dati mobili. Scaricare %s ora?", "Je gebruikt mobiele data. Nu %s downloaden?",
                    "Używasz danych komórkowych. Pobrać teraz %s?", "Estás a usar dados móveis. Transferir %s agora?",
                    "Você está usando dados móveis. Baixar %s agora?", "Folosești date mobile. Descarci acum %s?",
                    "Používáš mobilní data. Stáhnout nyní %s?", "Mobilnetet használsz. Letöltöd most: %s?",
                    "Du bruger mobildata. Hent %s nu?", "Mobil veri kullanıyorsun. %s şimdi indirilsin mi?",
                    "Ты используешь мобильные данные. Загрузить %s сейчас?", "Χρησιμοποιείς δεδομένα κινητής. Λήψη %s τώρα;",
                    "أنت تستخدم بيانات الجوال. هل تريد تنزيل %s الآن؟"},
            {"weiter",
                    "Herunterladen", "Download", "Descargar", "Télécharger", "Scarica",
                    "Downloaden", "Pobierz", "Transferir", "Baixar", "Descarcă",
                    "Stáhnout", "Letöltés", "Hent", "İndir", "Загрузить", "Λήψη", "تنزيل"},
            {"erneut",
                    "Erneut versuchen", "Try again", "Reintentar", "Réessayer", "Riprova",
                    "Opnieuw proberen", "Spróbuj ponownie", "Tentar novamente", "Tentar novamente",
                    "Încearcă din nou", "Zkusit znovu", "Újra", "Prøv igen", "Tekrar dene",
                    "Повторить", "Δοκίμασε ξανά", "إعادة المحاولة"},
            {"beenden",
                    "Beenden", "Exit", "Salir", "Quitter", "Esci", "Afsluiten",
                    "Zakończ", "Sair", "Sair", "Ieșire", "Ukončit", "Kilépés",
                    "Afslut", "Çıkış", "Выход", "Έξοδος", "خروج"},
            {"app_neu",
                    "Eine neue App-Version ist erforderlich.", "A new app version is required.",
                    "Se requiere una nueva versión de la app.", "Une nouvelle version de l'application est requise.",
                    "È richiesta una nuova versione dell'app.", "Een nieuwe app-versie is vereist.",
                    "Wymagana jest nowa wersja aplikacji.", "É necessária uma nova versão da app.",
                    "Uma nova versão do app é necessária.", "Este necesară o versiune nouă a aplicației.",
                    "Je vyžadována nová verze aplikace.", "Új alkalmazásverzió szükséges.",
                    "En ny app-version er påkrævet.", "Yeni bir uygulama sürümü gerekli.",
                    "Требуется новая версия приложения.", "Απαιτείται νέα έκδοση της εφαρμογής.",
                    "يلزم إصدار جديد من التطبيق."},
            {"app_laden",
                    "App aktualisieren", "Update app", "Actualizar app", "Mettre à jour",
                    "Aggiorna app", "App bijwerken", "Zaktualizuj aplikację", "Atualizar app",
                    "Atualizar app", "Actualizează aplicația", "Aktualizovat aplikaci",
                    "Alkalmazás frissítése", "Opdater app", "Uygulamayı güncelle",
                    "Обновить приложение", "Ενημέρωση εφαρμογής", "تحديث التطبيق"},
            {"trotzdem",
                    "Trotzdem starten", "Start anyway", "Iniciar de todos modos", "Lancer quand même",
                    "Avvia comunque", "Toch starten", "Uruchom mimo to", "Iniciar mesmo assim",
                    "Iniciar mesmo assim", "Pornește oricum", "Přesto spustit", "Indítás mégis",
                    "Start alligevel", "Yine de başlat", "Всё равно запустить", "Εκκίνηση παρ' όλα αυτά",
                    "التشغيل على أي حال"},
    };

    // Felder des Server-Manifests.
    static final String M_VERSION = "version";
    static final String M_DATEI = "file";
    static final String M_NAME = "name";
    static final String M_GROESSE = "size";
    static final String M_HASH = "sha256";
    static final String M_ENTPACKT = "unpacked";
    /**
     * In the manifest, archives is an array of objects with name, size, sha256 and unpacked. apk
     * holds version_code and file, and links is an array of [link path, target path] pairs
     * relative to the files directory.
     */
    static final String M_ARCHIVES = "archives";
    static final String M_APK = "apk";
    static final String M_VERSIONCODE = "version_code";
    static final String M_LINKS = "links";

    // stand.json auf dem Gerät.
    static final String S_ARCHIVES = "archives";
    /**
     * stand.json keeps an archives object that maps each archive name to the SHA-256 of its last
     * fully unpacked copy. It also stores the manifest version of the last complete run.
     */
    static final String S_VERSION = "version";

    /**
     * Static, so it outlives this activity within the process: once the game has been launched, a
     * new instance of this screen skips every check and starts the game again at once.
     */
    static boolean spielLaeuft;

    /**
     * Key-to-text map for the device language. texteLaden fills it before the screen is built, and
     * t() reads it.
     */
    final Map<String, String> texte = new HashMap<>();
    File wurzel;        // App-privater Dateiort
    File patchOrdner;   // .patch im Stamm
    File ladeOrdner;    // patch im Cache
    /**
     * Base URL actually used; it starts as SERVER and may be replaced by the override file in
     * onCreate.
     */
    String server = SERVER;

    TextView status;
    TextView detail;
    TextView version;
    /**
     * Progress bar shared by anzeigen, fehler, Fortschritt and ablauf. It is touched only inside
     * runOnUiThread blocks or button click handlers, both of which run on the UI thread.
     */
    Balken balken;
    /**
     * Button row that zeigeKnoepfe refills; calling it with no buttons clears the row.
     */
    LinearLayout knoepfe;

    /**
     * Set by onDestroy on the UI thread and polled by the worker, download and unpack loops. It is
     * volatile so the change is seen across threads without locking.
     */
    volatile boolean abbrechen;
    /**
     * True once the user accepts the mobile-data download. ablauf waits on warten until this flag
     * or abbrechen becomes true.
     */
    volatile boolean bestaetigt;
    /**
     * Monitor for that wait. The confirm button and onDestroy each set their flag and then call
     * notifyAll on it, so the waiting worker wakes and rechecks its condition.
     */
    final Object warten = new Object();

    /**
     * Exits early into the game when it already ran in this process, or when a debuggable build
     * finds its marker file. Otherwise it prepares the directories, the server URL, the texts and
     * the screen, then hands all further work to a background thread.
     */
    @Override
    protected void onCreate(Bundle gespeicherterStand) {
        super.onCreate(gespeicherterStand);

        // The files directory is the root for unpacked game files and links, and for the override
        // and marker files.
        wurzel = getFilesDir();
        // A game already started in this process bypasses the whole update run.
        if (spielLaeuft) {
            spielStarten();
            return;
        }

        // Im Debug-Paket lässt sich die Prüfung per Marker-Datei überspringen.
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0
                && new File(wurzel, "yabuki_kein_patch").exists()) {
            spielStarten();
            return;
        }

        // .patch, inside the files directory, holds the bookkeeping: stand.json, links.json and
        // one .list per archive. Archive downloads and their .part files go to the cache directory
        // instead.
        patchOrdner = new File(wurzel, ".patch");
        ladeOrdner = new File(getCacheDir(), "patch");
        //noinspection ResultOfMethodCallIgnored
        patchOrdner.mkdirs();
        //noinspection ResultOfMethodCallIgnored
        ladeOrdner.mkdirs();

        // An optional patch_server.txt overrides the server when its trimmed content starts with
        // http. A trailing slash is added if missing, so file names can be appended directly.
        String gemerkt = dateiLesen(new File(wurzel, "patch_server.txt"));
        if (gemerkt != null && gemerkt.trim().startsWith("http")) {
            server = gemerkt.trim();
            if (!server.endsWith("/")) {
                server += "/";
            }
        }
        // Texts must be loaded before oberflaecheBauen, which already shows t("pruefen").
        texteLaden();

        // Vollbild, Bildschirm bleibt an; der Inhalt darf in die Kameraaussparung reichen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Lets the layout extend under a display cutout on the short edges of the screen.
        getWindow().getAttributes().layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;

        oberflaecheBauen();
        vollbild();

        // All network and file work runs on this background thread, so onCreate returns at once
        // and the screen stays responsive.
        new Thread(this::ablauf, "Aktualisierung").start();
    }

    /**
     * Reapplies the immersive flags whenever the window regains focus, because the system can show
     * the bars again while focus is elsewhere.
     */
    @Override
    public void onWindowFocusChanged(boolean fokus) {
        super.onWindowFocusChanged(fokus);
        if (fokus) {
            vollbild();
        }
    }

    @Override
    protected void onDestroy() {
        // Tells the worker and its loops to stop, and wakes a worker blocked in the mobile-data
        // wait, which would otherwise never return.
        abbrechen = true;
        synchronized (warten) {
            warten.notifyAll();
        }
        super.onDestroy();
    }

    void vollbild() {
        // Immersiver Vollbildmodus ohne Status- und Navigationsleiste.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    // --- Texte --------------------------------------------------------------------------------

    void texteLaden() {
        // Java locale codes are mapped onto the table's codes. Brazilian Portuguese gets its own
        // column, and cs, da, el and ar become cz, dk, gr and ae.
        Locale loc = Locale.getDefault();
        String code = loc.getLanguage();
        if ("pt".equals(code) && "BR".equals(loc.getCountry())) {
            code = "br";
        } else if ("cs".equals(code)) {
            code = "cz";
        } else if ("da".equals(code)) {
            code = "dk";
        } else if ("el".equals(code)) {
            code = "gr";
        } else if ("ar".equals(code)) {
            code = "ae";
        }
        // Column 2 is the English column because en is SPRACHEN[1], and any language not found
        // keeps it. For example, cs becomes cz, which is found at index 10 and gives column 11.
        int spalte = 2; // englischer Standard
        for (int i = 0; i < SPRACHEN.length; i++) {
            if (SPRACHEN[i].equals(code)) {
                spalte = i + 1;
                break;
            }
        }
        // Copies one column from every row, so afterwards each key of TEXTE resolves to a single
        // string.
        for (String[] zeile : TEXTE) {
            texte.put(zeile[0], zeile[spalte]);
        }
    }

    /**
     * Without arguments the stored pattern is returned unchanged and never passes through
     * String.format. With arguments it is formatted; for example, t("laden", 2, 5) in English
     * yields "Downloading game data (2/5)".
     */
    String t(String schluessel, Object... werte) {
        String muster = texte.get(schluessel);
        return werte.length > 0 ? String.format(muster, werte) : muster;
    }

    // --- Oberfläche ---------------------------------------------------------------------------

    int dp(float wert) {
        // Converts density-independent pixels to pixels and truncates the result: at a density of
        // 2.75, dp(16) gives 44 and dp(3) gives 8.
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, wert, getResources().getDisplayMetrics());
    }

    /**
     * Loads a bitmap from the APK assets. A missing asset yields null, and the ImageView then
     * shows no image.
     */
    Bitmap bild(String datei) {
        try (InputStream eingang = getAssets().open(datei)) {
            return BitmapFactory.decodeStream(eingang);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Builds the screen in code: a full-size background image under a darkening top-to-bottom
     * gradient, and the logo at the top. A bottom-centered column holds the status text, progress
     * bar, detail text and button row, and the app version sits in the bottom corner.
     */
    void oberflaecheBauen() {
        FrameLayout wurzelAnsicht = new FrameLayout(this);
        wurzelAnsicht.setBackgroundColor(0xFF120D0A);

        ImageView hintergrund = new ImageView(this);
        hintergrund.setScaleType(ImageView.ScaleType.CENTER_CROP);
        hintergrund.setImageBitmap(bild("hintergrund.jpg"));
        wurzelAnsicht.addView(hintergrund, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        View schleier = new View(this);
        schleier.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x00000000, 0x66000000, 0xE6000000}));
        wurzelAnsicht.addView(schleier, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        ImageView logo = new ImageView(this);
        logo.setImageBitmap(bild("logo.png"));
        logo.setAdjustViewBounds(true);
        FrameLayout.LayoutParams pLogo = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(64), Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        pLogo.topMargin = dp(24);
        wurzelAnsicht.addView(logo, pLogo);

        LinearLayout spalte = new LinearLayout(this);
        spalte.setOrientation(LinearLayout.VERTICAL);
        spalte.setGravity(Gravity.CENTER_HORIZONTAL);
        // Column width is 70 % of the screen width, capped at 760 dp. For example, a 2400 px wide
        // screen at density 3 gives min(1680, 2280) = 1680 px.
        int breite = Math.min(getResources().getDisplayMetrics().widthPixels * 7 / 10, dp(760));
        FrameLayout.LayoutParams pSpalte = new FrameLayout.LayoutParams(
                breite, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        pSpalte.bottomMargin = dp(28);
        wurzelAnsicht.addView(spalte, pSpalte);

        status = text(18, GOLD, true);
        spalte.addView(status, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        balken = new Balken(this);
        LinearLayout.LayoutParams pBalken = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(16));
        pBalken.topMargin = dp(10);
        pBalken.bottomMargin = dp(8);
        spalte.addView(balken, pBalken);

        detail = text(13, HELL, false);
        spalte.addView(detail, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        knoepfe = new LinearLayout(this);
        knoepfe.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams pKnoepfe = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pKnoepfe.topMargin = dp(14);
        spalte.addView(knoepfe, pKnoepfe);

        version = text(11, 0x99D8CBB0, false);
        version.setGravity(Gravity.END);
        FrameLayout.LayoutParams pVersion = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.END);
        pVersion.rightMargin = dp(16);
        pVersion.bottomMargin = dp(8);
        wurzelAnsicht.addView(version, pVersion);
        version.setText("App " + eigeneVersionName());

        status.setText(t("pruefen"));
        // Starts in indeterminate mode because the manifest check that follows has no measurable
        // progress.
        balken.setUnbestimmt(true);
        setContentView(wurzelAnsicht);
    }

    /**
     * Creates a centered TextView with a black drop shadow so it stays legible over the background
     * image. Bold texts use the bold serif face.
     */
    TextView text(float sp, int farbe, boolean fett) {
        TextView ansicht = new TextView(this);
        ansicht.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        ansicht.setTextColor(farbe);
        ansicht.setGravity(Gravity.CENTER);
        ansicht.setShadowLayer(dp(3), 0, dp(1), 0xFF000000);
        if (fett) {
            ansicht.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD));
        }
        return ansicht;
    }

    /**
     * Builds a rounded gradient button. hauptaktion selects the red gradient with a gold border
     * for the primary choice, or the dark one with a brown border for the secondary. A click runs
     * aktion on the UI thread.
     */
    Button knopf(String beschriftung, boolean hauptaktion, Runnable aktion) {
        Button knopf = new Button(this);
        knopf.setText(beschriftung);
        knopf.setAllCaps(false);
        knopf.setTextColor(hauptaktion ? 0xFFFFF0C8 : HELL);
        knopf.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        knopf.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD));
        GradientDrawable flaeche = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                hauptaktion ? new int[]{0xFFA8392B, 0xFF6E1E16}
                        : new int[]{0xFF3A2E24, 0xFF1C1611});
        flaeche.setCornerRadius(dp(22));
        flaeche.setStroke(dp(2), hauptaktion ? GOLD : 0xFF8A6D3B);
        knopf.setBackground(flaeche);
        knopf.setPadding(dp(28), 0, dp(28), 0);
        knopf.setMinWidth(dp(180));
        knopf.setOnClickListener(x -> aktion.run());
        return knopf;
    }

    /**
     * Replaces all buttons in the row. The work is posted to the UI thread, so the worker thread
     * may call it, and a call with no buttons just clears the row. Each button gets a height of 48
     * dp and side margins of 10 dp.
     */
    void zeigeKnoepfe(Button... liste) {
        runOnUiThread(() -> {
            knoepfe.removeAllViews();
            for (Button k : liste) {
                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, dp(48));
                p.leftMargin = p.rightMargin = dp(10);
                knoepfe.addView(k, p);
            }
        });
    }

    /**
     * Passing null leaves a line as it is, while an empty string blanks it. The download step
     * passes null for the second text so the progress line written by Fortschritt stays visible.
     */
    void anzeigen(String haupttext, String untertext) {
        runOnUiThread(() -> {
            if (haupttext != null) {
                status.setText(haupttext);
            }
            if (untertext != null) {
                detail.setText(untertext);
            }
        });
    }

    /**
     * Formats binary units with the device locale: two decimals in GB from 1 GiB upward, one
     * decimal in MB below that. For example, 1,258,291,200 bytes is 1200 MiB and prints as 1.17
     * GB, while 52,428,800 bytes prints as 50.0 MB.
     */
    static String mb(long bytes) {
        if (bytes >= 1024L * 1024 * 1024) {
            return String.format(Locale.getDefault(), "%.2f GB", bytes / (1024.0 * 1024 * 1024));
        }
        return String.format(Locale.getDefault(), "%.1f MB", bytes / (1024.0 * 1024));
    }

    /**
     * Returns the app's own versionCode as a long. Any lookup failure gives 0, so every positive
     * version_code in the manifest counts as newer.
     */
    long eigeneVersion() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).getLongVersionCode();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Version name used for the corner label and the User-Agent header; it falls back to an empty
     * string when the lookup throws.
     */
    String eigeneVersionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    // --- Dateihelfer --------------------------------------------------------------------------

    static String dateiLesen(File datei) {
        // Returns null both for a path that is not a regular file and for a read error, so callers
        // treat unreadable and absent files the same. Otherwise it returns the whole file decoded
        // as UTF-8.
        if (!datei.isFile()) {
            return null;
        }
        try (InputStream eingang = new FileInputStream(datei)) {
            return new String(lesen(eingang), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Reads the stream to its end in 64 KiB blocks and returns all bytes at once from memory.
     */
    static byte[] lesen(InputStream eingang) throws IOException {
        ByteArrayOutputStream puffer = new ByteArrayOutputStream();
        byte[] block = new byte[65536];
        int n;
        while ((n = eingang.read(block)) > 0) {
            puffer.write(block, 0, n);
        }
        return puffer.toByteArray();
    }

    /**
     * Writes the whole string as UTF-8 into a sibling file with the .neu suffix, then renames it
     * over the target.
     */
    static void schreiben(File ziel, String inhalt) throws IOException {
        // .neu → Rename: ein Abbruch mitten im Schreiben überlebt nur die alte Datei, nie eine
        // halbe neue.
        File temp = new File(ziel.getPath() + ".neu");
        try (FileOutputStream ausgang = new FileOutputStream(temp)) {
            ausgang.write(inhalt.getBytes(StandardCharsets.UTF_8));
            // sync forces the bytes onto storage before the rename, so the renamed file never has
            // content still waiting in buffers.
            ausgang.getFD().sync();
        }
        // If the rename fails, the old file stays in place and the caller gets an IOException.
        if (!temp.renameTo(ziel)) {
            throw new IOException("rename " + ziel);
        }
    }

    // --- Der Ablauf ---------------------------------------------------------------------------

    JSONObject standLesen() {
        // A missing or unparsable stand.json yields an empty object, which makes every archive
        // count as missing and leads to a full download.
        String inhalt = dateiLesen(new File(patchOrdner, "stand.json"));
        try {
            return inhalt != null ? new JSONObject(inhalt) : new JSONObject();
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    void standSchreiben(JSONObject stand) throws IOException {
        // Goes through schreiben, so stand.json is replaced in a single rename.
        schreiben(new File(patchOrdner, "stand.json"), stand.toString());
    }

    /**
     * Performs the complete update run on the worker thread. It ends in spielStarten, in fehler
     * with retry buttons, at a prompt, or silently once abbrechen is set. JSON, file and unpack
     * exceptions all reach the final catch.
     */
    void ablauf() {
        JSONObject manifest;
        try {
            // The millisecond query parameter gives each request a distinct URL, so no cache can
            // answer with an older manifest.
            byte[] bytes = holen(server + "manifest.json?t=" + System.currentTimeMillis());
            manifest = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        } catch (Exception e) {
            // Any failure to fetch or parse the manifest counts as a network error. That also
            // offers an offline start when archives are installed.
            fehler(t("fehler_netz"), true);
            return;
        }
        try {
            // App zuerst: eine neue Version macht den Rest hinfällig
            JSONObject apk = manifest.optJSONObject(M_APK);
            // optLong returns 0 for a missing version_code, which is never newer. Otherwise the
            // run stops here with an update button that opens the APK URL, built from the apk
            // entry's file field or a built-in fallback name.
            if (apk != null && apk.optLong(M_VERSIONCODE) > eigeneVersion()) {
                String link = server + apk.optString(M_DATEI, "solnelia.apk");
                anzeigen(t("app_neu"), "");
                runOnUiThread(() -> balken.setUnbestimmt(false));
                zeigeKnoepfe(
                        knopf(t("app_laden"), true, () ->
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)))),
                        knopf(t("beenden"), false, this::finish));
                return;
            }

            // stand.archives is created when absent and attached to stand, so every later put or
            // remove on standArchive changes what standSchreiben writes.
            JSONObject stand = standLesen();
            JSONObject gelesen = stand.optJSONObject(S_ARCHIVES);
            if (gelesen == null) {
                gelesen = new JSONObject();
                stand.put(S_ARCHIVES, gelesen);
            }
            JSONObject standArchive = gelesen;

            // welche Archive fehlen oder sind geändert?
            JSONArray archive = manifest.getJSONArray(M_ARCHIVES);
            // An archive is needed when its manifest hash differs from the recorded one, which
            // includes the case where no hash is recorded.
            List<JSONObject> noetig = new ArrayList<>();
            Set<String> bekannt = new HashSet<>();
            // bedarf counts the bytes still to download, minus what an interrupted .part already
            // holds: a 300 MB archive with 120 MB in its .part adds 180 MB. entpacktGesamt sums
            // the unpacked sizes of the needed archives, and groesstesArchiv tracks the largest of
            // them.
            long groesstesArchiv = 0, bedarf = 0, entpacktGesamt = 0;
            for (int i = 0; i < archive.length(); i++) {
                JSONObject archiv = archive.getJSONObject(i);
                bekannt.add(archiv.getString(M_NAME));
                if (!archiv.getString(M_HASH).equals(
                        standArchive.optString(archiv.getString(M_NAME)))) {
                    noetig.add(archiv);
                    long schon = new File(ladeOrdner, archiv.getString(M_NAME) + ".part").length();
                    bedarf += Math.max(0, archiv.getLong(M_GROESSE) - schon);
                    entpacktGesamt += archiv.getLong(M_ENTPACKT);
                    groesstesArchiv = Math.max(groesstesArchiv, archiv.getLong(M_GROESSE));
                }
            }

            // Archive, die der Server nicht mehr führt, werden entfernt
            List<String> entfallen = new ArrayList<>();
            // Names recorded locally but absent from the manifest are collected here, and they are
            // removed from standArchive only after this key iteration ends.
            Iterator<String> schluessel = standArchive.keys();
            while (schluessel.hasNext()) {
                String name = schluessel.next();
                if (!bekannt.contains(name)) {
                    entfallen.add(name);
                }
            }

            // Verweise, die das neue Manifest nicht mehr führt, werden gelöscht
            JSONArray linksAlt = linksLesen();
            // links.json holds the link plan from the last run. Each entry is a pair [link path,
            // target path] relative to the files directory, and a manifest without links means an
            // empty plan.
            JSONArray linksNeu = manifest.optJSONArray(M_LINKS);
            if (linksNeu == null) {
                linksNeu = new JSONArray();
            }
            Set<String> linksZiele = new HashSet<>();
            for (int i = 0; i < linksNeu.length(); i++) {
                // Only the link path, element 0, decides whether an old link is kept.
                linksZiele.add(linksNeu.getJSONArray(i).getString(0));
            }
            for (int i = 0; i < linksAlt.length(); i++) {
                String verweis = linksAlt.getJSONArray(i).getString(0);
                File altVerweis = new File(wurzel, verweis);
                // A link is deleted only when the new plan no longer lists it and its resolved
                // path lies inside the files directory.
                if (!linksZiele.contains(verweis) && imStamm(altVerweis)) {
                    //noinspection ResultOfMethodCallIgnored
                    altVerweis.delete();
                }
            }
            // Plans are compared as serialized JSON text, so any change in order or content counts
            // as changed.
            boolean linksGeaendert = !linksAlt.toString().equals(linksNeu.toString());

            // For each dropped archive, every file named in its .list is deleted, followed by the
            // list file itself and the recorded hash.
            for (String name : entfallen) {
                dateienEntfernen(listeLesen(name), null);
                new File(patchOrdner, name + ".list").delete();
                standArchive.remove(name);
            }
            // stand.json is written right away, so the removal is remembered even if a later
            // download step fails.
            if (!entfallen.isEmpty()) {
                standSchreiben(stand);
            }

            if (!noetig.isEmpty()) {
                // Platz: entpackte Größe + größtes Archiv + 100 MB Reserve
                long bedarfGesamt = entpacktGesamt + groesstesArchiv + 100L * 1024 * 1024;
                // The requirement is the unpacked sizes plus the largest archive plus 100 MB
                // reserve. For example, needed archives that unpack to 800 MB with a largest
                // download of 300 MB give 1200 MB, shown as 1.17 GB.
                if (wurzel.getUsableSpace() < bedarfGesamt) {
                    // Lack of space offers only retry or exit, because ohneNetz is false.
                    fehler(t("fehler_platz", mb(bedarfGesamt)), false);
                    return;
                }
                // The prompt appears only when more than 50 MiB remain to be downloaded and the
                // active network is metered.
                if (bedarf > MOBIL_GRENZE && mobil()) {
                    anzeigen(t("mobil", mb(bedarf)), "");
                    runOnUiThread(() -> balken.setUnbestimmt(false));
                    // bestaetigt is reset before the buttons appear, so a confirmation from an
                    // earlier run in the same activity cannot skip this wait.
                    bestaetigt = false;
                    zeigeKnoepfe(
                            knopf(t("weiter"), true, () -> {
                                bestaetigt = true;
                                // The handler clears the buttons after setting the flag and only
                                // then notifies, so the worker sees true when it wakes.
                                zeigeKnoepfe();
                                synchronized (warten) {
                                    warten.notifyAll();
                                }
                            }),
                            knopf(t("beenden"), false, this::finish));
                    // The while loop guards against spurious wake-ups. A notifyAll from onDestroy
                    // ends the wait with abbrechen set, and the run then returns without touching
                    // any file.
                    synchronized (warten) {
                        while (!bestaetigt && !abbrechen) {
                            warten.wait();
                        }
                    }
                    if (abbrechen) {
                        return;
                    }
                }

                // Progress is measured against bedarf, the bytes still to fetch, not against the
                // total archive size.
                Fortschritt fortschritt = new Fortschritt(bedarf);
                // Entpacken läuft neben dem Download: solange das vorige Archiv entpackt wird,
                // lädt der Ablauf schon das nächste.
                ExecutorService entpacker = Executors.newSingleThreadExecutor();
                // Holds the pending unpack of the previous archive; it is null before the first
                // archive.
                Future<?> aufgabe = null;
                try {
                    // Stops starting new downloads once abbrechen is set.
                    for (int nr = 0; nr < noetig.size() && !abbrechen; nr++) {
                        JSONObject archiv = noetig.get(nr);
                        File datei = herunterladen(archiv, nr + 1, noetig.size(), fortschritt);
                        // null means herunterladen has already shown an error or was cancelled.
                        // Returning here also runs the finally block, which interrupts an unpack
                        // that is still running.
                        if (datei == null) {
                            return;
                        }
                        if (aufgabe != null) {
                            aufgabe.get(); // vorheriges Archiv fertig, Fehler geworfen
                        }
                        // Captures the 1-based position for the lambda, because nr keeps changing.
                        final int laufendeNr = nr + 1;
                        // The task changes stand and standArchive on the executor thread.
                        // Meanwhile the worker only downloads and then blocks in aufgabe.get(), so
                        // the two threads never change them at the same time.
                        aufgabe = entpacker.submit(() -> {
                            String name = archiv.getString(M_NAME);
                            // Only the last archive shows the install text. Earlier unpacks
                            // overlap the next download, whose status text stays visible instead.
                            if (laufendeNr == noetig.size()) {
                                anzeigen(t("entpacken", laufendeNr, noetig.size()), null);
                            }
                            // Hash weg, erst wenn die Dateien stehen, Hash wieder rein - so
                            // überlebt ein Abbruch im Entpacken nur als "wird nochmal gemacht"
                            standArchive.remove(name);
                            standSchreiben(stand);
                            // entpacken throws when interrupted, cancelled or given a path outside
                            // the root. The hash then stays removed, so the next run downloads and
                            // unpacks this archive again.
                            entpacken(datei, name);
                            // The manifest hash is recorded only after a complete unpack, and the
                            // downloaded zip is deleted after that.
                            standArchive.put(name, archiv.getString(M_HASH));
                            standSchreiben(stand);
                            //noinspection ResultOfMethodCallIgnored
                            datei.delete();
                            return null;
                        });
                    }
                    if (aufgabe != null) {
                        // Waits for the last unpack. A failure there arrives as an
                        // ExecutionException and reaches the outer catch.
                        aufgabe.get();
                    }
                } finally {
                    // shutdownNow interrupts a still-running unpack when the loop ends early or
                    // throws. After a normal finish the executor is idle, and this only releases
                    // its thread.
                    entpacker.shutdownNow();
                }
                // Unpacking deletes existing files and links at the paths it writes, and copied
                // links may now hold old content, so links are always rebuilt after any archive
                // changed.
                linksGeaendert = true;
            }

            if (abbrechen) {
                return;
            }
            // Links are also rebuilt when links.json is missing, for example on the first complete
            // run.
            if (linksGeaendert || !new File(patchOrdner, "links.json").isFile()) {
                linksAnlegen(linksNeu);
            }

            // The manifest version is stored only after the archives and links are complete.
            stand.put(S_VERSION, manifest.optLong(M_VERSION));
            standSchreiben(stand);
            anzeigen(t("starten"), "");
            runOnUiThread(() -> {
                balken.setUnbestimmt(false);
                balken.setWert(1f);
            });
            // Queued on the UI thread behind the final progress update, so the bar reaches full
            // before the handover.
            runOnUiThread(this::spielStarten);

        } catch (Exception e) {
            // Any other exception shows the network text followed by the exception's class name,
            // for example JSONException for a manifest entry lacking a required field.
            fehler(t("fehler_netz") + "\n" + e.getClass().getSimpleName(), true);
        }
    }

    /**
     * Treats the active network as mobile whenever it lacks NOT_METERED, so a metered Wi-Fi also
     * triggers the prompt. A missing service or missing capabilities counts as not mobile.
     */
    boolean mobil() {
        ConnectivityManager verbindung = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (verbindung == null) {
            return false;
        }
        Network netz = verbindung.getActiveNetwork();
        NetworkCapabilities faehigkeiten = verbindung.getNetworkCapabilities(netz);
        return faehigkeiten != null
                && !faehigkeiten.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
    }

    /**
     * True when stand.json records at least one archive, which is what allows an offline start
     * after a network error.
     */
    boolean installiert() {
        JSONObject archive = standLesen().optJSONObject(S_ARCHIVES);
        return archive != null && archive.length() > 0;
    }

    /**
     * Stops the indeterminate animation and shows the message with two buttons. Retry clears the
     * buttons, resets the status and starts a fresh ablauf thread. The second button is start
     * anyway after a network error with archives installed, otherwise exit.
     */
    void fehler(String beschreibung, boolean ohneNetz) {
        anzeigen(beschreibung, "");
        runOnUiThread(() -> balken.setUnbestimmt(false));
        ArrayList<Button> liste = new ArrayList<>();
        liste.add(knopf(t("erneut"), true, () -> {
            zeigeKnoepfe();
            anzeigen(t("pruefen"), "");
            balken.setUnbestimmt(true);
            new Thread(this::ablauf, "Aktualisierung").start();
        }));
        if (ohneNetz && installiert()) {
            // Offline spielen: Archive sind ja schon da
            liste.add(knopf(t("trotzdem"), false, this::spielStarten));
        } else {
            liste.add(knopf(t("beenden"), false, this::finish));
        }
        zeigeKnoepfe(liste.toArray(new Button[0]));
    }

    /**
     * Marks the game as started for this process, opens NativeActivity with no transition
     * animation in either direction, and closes this screen so it leaves the back stack.
     */
    void spielStarten() {
        spielLaeuft = true;
        Intent starter = new Intent(this, NativeActivity.class);
        // Start ohne Übergangsanimation
        starter.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(starter);
        overridePendingTransition(0, 0);
        finish();
    }

    // --- Netz ---------------------------------------------------------------------------------

    byte[] holen(String url) throws IOException {
        // Performs a GET of the whole resource into memory. A non-200 answer becomes an
        // IOException, and the finally block disconnects in every case.
        HttpURLConnection verbindung = verbinden(url, 0);
        try (InputStream eingang = verbindung.getInputStream()) {
            if (verbindung.getResponseCode() != 200) {
                throw new IOException("HTTP " + verbindung.getResponseCode());
            }
            return lesen(eingang);
        } finally {
            verbindung.disconnect();
        }
    }

    /**
     * Prepares the connection without sending it, with 15 s connect and 30 s read timeouts. With
     * ab > 0 it requests the rest of the file from byte ab onward; for example, ab = 125829120
     * sends Range: bytes=125829120-.
     */
    HttpURLConnection verbinden(String url, long ab) throws IOException {
        HttpURLConnection verbindung = (HttpURLConnection) new URL(url).openConnection();
        verbindung.setConnectTimeout(15000);
        verbindung.setReadTimeout(30000);
        verbindung.setRequestProperty("User-Agent", "Yabuki2Android/" + eigeneVersionName());
        if (ab > 0) {
            verbindung.setRequestProperty("Range", "bytes=" + ab + "-");
        }
        return verbindung;
    }

    /**
     * Downloads one archive into name.part in the cache, resuming an existing part, checks its
     * size and SHA-256, then renames it to name. An IOException on the third attempt reports a
     * network error, and three mismatches report corrupt data. Both cases and cancellation return
     * null.
     */
    File herunterladen(JSONObject archiv, int nr, int anzahl, Fortschritt fortschritt)
            throws Exception {
        String name = archiv.getString(M_NAME);
        long groesse = archiv.getLong(M_GROESSE);
        String hash = archiv.getString(M_HASH);
        File teil = new File(ladeOrdner, name + ".part");
        File ziel = new File(ladeOrdner, name);

        // Sets only the status line, because the detail line belongs to Fortschritt.
        anzeigen(t("laden", nr, anzahl), null);

        for (int versuch = 0; versuch < 3 && !abbrechen; versuch++) {
            // A part longer than the expected size cannot be a prefix of this archive, so it is
            // discarded.
            if (teil.length() > groesse) {
                //noinspection ResultOfMethodCallIgnored
                teil.delete();
            }
            // bisherigen Teil zuerst in den Hash einlesen, dann setzt der Server fort (Range):
            // so bleibt der Gesamthash über eine Fortsetzung hinweg gültig
            MessageDigest hasher = MessageDigest.getInstance("SHA-256");
            long schon = teil.length();
            if (schon > 0) {
                try (InputStream eingang = new FileInputStream(teil)) {
                    byte[] block = new byte[65536];
                    int n;
                    while ((n = eingang.read(block)) > 0) {
                        hasher.update(block, 0, n);
                    }
                }
            }
            try {
                if (schon < groesse) {
                    // The first 16 hex digits of the hash in the query give each archive version
                    // its own URL. This assumes the manifest hash has at least 16 characters.
                    HttpURLConnection verbindung = verbinden(
                            server + name + "?v=" + hash.substring(0, 16), schon);
                    int code = verbindung.getResponseCode();
                    // 206 means the server honored the Range and the body continues the part, so
                    // the file is opened for appending.
                    boolean anhaengen = code == 206;
                    // A 200 after a resume request carries the whole file, so the hash restarts
                    // and the part is overwritten. Subtracting schon keeps the counter consistent
                    // with bedarf: 300 MB with 120 MB present was budgeted 180 MB, and 300 − 120 =
                    // 180 MB get counted.
                    if (code == 200 && schon > 0) {
                        fortschritt.dazu(-schon); // Server ignoriert Range: von vorn zählen
                        hasher.reset();
                    } else if (code != 200 && code != 206) {
                        verbindung.disconnect();
                        throw new IOException("HTTP " + code);
                    }
                    try (InputStream eingang = new BufferedInputStream(
                            verbindung.getInputStream(), 65536);
                         OutputStream ausgang = new FileOutputStream(teil, anhaengen)) {
                        byte[] block = new byte[65536];
                        int n;
                        // abbrechen is checked before each read, so a cancellation stops the
                        // download within one block. The part file is kept for a later resume.
                        while (!abbrechen && (n = eingang.read(block)) > 0) {
                            ausgang.write(block, 0, n);
                            hasher.update(block, 0, n);
                            fortschritt.dazu(n);
                        }
                    } finally {
                        verbindung.disconnect();
                    }
                    if (abbrechen) {
                        return null;
                    }
                }
                // Success needs the exact size and a lowercase hex digest equal to the manifest's
                // sha256, so that value must be written in lowercase.
                if (teil.length() == groesse && hex(hasher.digest()).equals(hash)) {
                    //noinspection ResultOfMethodCallIgnored
                    ziel.delete();
                    // Any old file with the target name was removed just before, so the rename
                    // does not have to replace an existing file.
                    if (teil.renameTo(ziel)) {
                        return ziel;
                    }
                    throw new IOException("rename");
                }
                fortschritt.dazu(-teil.length()); // für den nächsten Versuch neu zählen
                //noinspection ResultOfMethodCallIgnored
                teil.delete();
            } catch (IOException e) {
                if (versuch == 2) {
                    fehler(t("fehler_netz"), true);
                    return null;
                }
                // After the first or second failure the part file is kept, and the next attempt
                // resumes from its end after a 1.5 s pause.
                Thread.sleep(1500);
            }
        }
        // Leaving the loop without a return means three size or hash mismatches, unless the run
        // was cancelled.
        if (!abbrechen) {
            fehler(t("fehler_daten"), false);
        }
        return null;
    }

    /**
     * Writes two lowercase hex digits per byte, negative bytes included (a byte of all ones gives
     * ff), so a SHA-256 digest becomes 64 characters.
     */
    static String hex(byte[] bytes) {
        StringBuilder zeichen = new StringBuilder();
        for (byte b : bytes) {
            zeichen.append(String.format("%02x", b));
        }
        return zeichen.toString();
    }

    // --- Verweise -----------------------------------------------------------------------------

    JSONArray linksLesen() {
        // A missing or broken links.json gives an empty plan. Then no old link is deleted, and the
        // plan counts as changed if the manifest lists any links.
        String inhalt = dateiLesen(new File(patchOrdner, "links.json"));
        try {
            return inhalt != null ? new JSONArray(inhalt) : new JSONArray();
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    /**
     * Creates each planned link as a symlink to its target, or as a full copy where the symlink
     * call fails, then stores the plan as links.json. Pairs outside the files directory or with a
     * missing target are skipped but still recorded.
     */
    void linksAnlegen(JSONArray links) throws Exception {
        for (int i = 0; i < links.length() && !abbrechen; i++) {
            JSONArray zeile = links.getJSONArray(i);
            // Both paths of a pair are resolved against the files directory.
            File verweis = new File(wurzel, zeile.getString(0));
            File ziel = new File(wurzel, zeile.getString(1));
            if (!imStamm(verweis) || !imStamm(ziel)) {
                continue; // liegt außerhalb des App-Ordners: kein Verweis
            }
            if (!ziel.isFile()) {
                continue; // das Ziel fehlt: kein Verweis
            }
            //noinspection ResultOfMethodCallIgnored
            verweis.delete();
            File elternordner = verweis.getParentFile();
            if (elternordner != null && !elternordner.isDirectory()) {
                //noinspection ResultOfMethodCallIgnored
                elternordner.mkdirs();
            }
            try {
                // Symlink: verbraucht keinen Speicher
                Os.symlink(ziel.getAbsolutePath(), verweis.getPath());
            } catch (ErrnoException e) {
                // geht der Symlink nicht: Dateikopie
                try (InputStream eingang = new FileInputStream(ziel);
                     OutputStream ausgang = new FileOutputStream(verweis)) {
                    byte[] block = new byte[65536];
                    int n;
                    while ((n = eingang.read(block)) > 0) {
                        ausgang.write(block, 0, n);
                    }
                }
            }
        }
        // gemerkt wird der Plan aus dem Manifest
        schreiben(new File(patchOrdner, "links.json"), links.toString());
    }

    /**
     * Resolves .. segments and symlinks, then requires the result to lie strictly below the files
     * directory; the directory itself fails because of the appended separator.
     */
    private boolean imStamm(File datei) throws IOException {
        return datei.getCanonicalPath().startsWith(wurzel.getCanonicalPath() + File.separator);
    }

    // --- Entpacken ----------------------------------------------------------------------------

    List<String> listeLesen(String name) {
        // Reads the lines of name.list as paths relative to the files directory and skips empty
        // lines. A missing list gives an empty result.
        List<String> liste = new ArrayList<>();
        String inhalt = dateiLesen(new File(patchOrdner, name + ".list"));
        if (inhalt != null) {
            for (String zeile : inhalt.split("\n")) {
                if (!zeile.isEmpty()) {
                    liste.add(zeile);
                }
            }
        }
        return liste;
    }

    /**
     * Deletes every path in alt that neu does not contain; a null neu deletes all of them.
     * Directories that become empty are left in place.
     */
    void dateienEntfernen(List<String> alt, Set<String> neu) {
        for (String datei : alt) {
            if (neu == null || !neu.contains(datei)) {
                //noinspection ResultOfMethodCallIgnored
                new File(wurzel, datei).delete();
            }
        }
    }

    /**
     * Extracts every file entry of the zip below the files directory, replacing existing files. It
     * then deletes files named in this archive's previous list but missing from the new zip, and
     * writes the new list.
     */
    void entpacken(File zipDatei, String name) throws IOException {
        String wurzelPfad = wurzel.getCanonicalPath() + File.separator;
        Set<String> dateien = new HashSet<>();
        StringBuilder liste = new StringBuilder();
        byte[] block = new byte[65536];
        try (ZipInputStream zip = new ZipInputStream(
                new BufferedInputStream(new FileInputStream(zipDatei), 65536))) {
            ZipEntry eintrag;
            while ((eintrag = zip.getNextEntry()) != null && !abbrechen
                    && !Thread.currentThread().isInterrupted()) {
                if (eintrag.isDirectory()) {
                    continue;
                }
                File ziel = new File(wurzel, eintrag.getName());
                // Schutz vor "../" im Archiv
                if (!ziel.getCanonicalPath().startsWith(wurzelPfad)) {
                    // A single entry that escapes the root aborts the whole archive, and its hash
                    // stays unrecorded.
                    throw new IOException("Pfad " + eintrag.getName());
                }
                File elternordner = ziel.getParentFile();
                if (elternordner != null && !elternordner.isDirectory()) {
                    //noinspection ResultOfMethodCallIgnored
                    elternordner.mkdirs();
                }
                //noinspection ResultOfMethodCallIgnored
                ziel.delete(); // vorhandene Datei oder Verweis zuerst entfernen
                // Because the old path was deleted first, a link at this path is replaced instead
                // of being written through to its target.
                try (OutputStream ausgang = new FileOutputStream(ziel)) {
                    int n;
                    // An interrupt in the middle of an entry ends the copy early, and the check
                    // after the loop then throws.
                    while (!Thread.currentThread().isInterrupted() && (n = zip.read(block)) > 0) {
                        ausgang.write(block, 0, n);
                    }
                }
                // Only entries actually written go into the new set and list; directory entries
                // are never listed.
                dateien.add(eintrag.getName());
                liste.append(eintrag.getName()).append('\n');
            }
        }
        if (abbrechen || Thread.currentThread().isInterrupted()) {
            // halbes Archiv: Hash ist schon weg (stand.json), also wird es beim nächsten Start
            // komplett neu entpackt
            throw new IOException("abgebrochen");
        }
        // Komplettersatz: steht eine Datei nicht mehr im Paket, fliegt sie weg
        dateienEntfernen(listeLesen(name), dateien);
        // The list is written last, so a failure earlier keeps the old list for the next removal
        // pass.
        schreiben(new File(patchOrdner, name + ".list"), liste.toString());
    }

    // --- Fortschrittsbalken -------------------------------------------------------------------

    static class Balken extends View {
        /**
         * spur fills the dark track, rand strokes the border, and fuellung paints the gold
         * gradient fill.
         */
        final Paint spur = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint rand = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint fuellung = new Paint(Paint.ANTI_ALIAS_FLAG);
        final RectF r = new RectF();
        /**
         * Filled share from 0 to 1, used in determinate mode.
         */
        float wert;
        boolean unbestimmt;
        /**
         * Start time from which the phase of the indeterminate animation is measured.
         */
        long beginn = System.currentTimeMillis();

        /**
         * Sets the track and border colors once. The stroke width depends on the view height, so
         * onDraw sets it.
         */
        Balken(Context context) {
            super(context);
            spur.setColor(0xB3000000);
            rand.setStyle(Paint.Style.STROKE);
            rand.setColor(0xFF8A6D3B);
        }

        /**
         * Each setter calls invalidate, which must run on the UI thread; callers reach it through
         * runOnUiThread or click handlers.
         */
        void setWert(float v) {
            wert = v;
            invalidate();
        }

        void setUnbestimmt(boolean u) {
            unbestimmt = u;
            invalidate();
        }

        /**
         * Draws the track, then the fill, then the border. It works on the rounded rectangle r,
         * which is reused across calls.
         */
        @Override
        protected void onDraw(Canvas leinwand) {
            float breite = getWidth();
            float hoehe = getHeight();
            float mittel = hoehe / 2;
            // The border is 12 % of the height thick, and the fill is inset from the edge by 1.6
            // times that width.
            float randBreite = 0.12f * hoehe;
            rand.setStrokeWidth(randBreite);
            r.set(randBreite / 2, randBreite / 2, breite - randBreite / 2, hoehe - randBreite / 2);
            leinwand.drawRoundRect(r, mittel, mittel, spur);
            float abstand = randBreite * 1.6f;
            float innen = breite - 2 * abstand;
            float von, bis;
            if (unbestimmt) {
                // Wanderbalken: 28 % der Breite, ein Umlauf in 1,4 s
                float anteil = ((System.currentTimeMillis() - beginn) % 1400) / 1400f;
                float laenge = 0.28f * innen;
                // During one cycle von moves from abstand − laenge to abstand + innen, so the bar
                // slides in at the left and out at the right, with both ends clamped to the track.
                // For width 1000 and height 50 at half the cycle, von = 362.7 and bis = 637.3; at
                // the start nothing is drawn.
                von = abstand + anteil * (innen + laenge) - laenge;
                bis = Math.min(abstand + innen, von + laenge);
                von = Math.max(abstand, von);
                // Requests the next frame, which keeps the animation running for as long as the
                // indeterminate mode lasts.
                postInvalidateOnAnimation();
            } else {
                von = abstand;
                bis = abstand + wert * innen;
            }
            // Skips the fill when it has no width, for example at value 0.
            if (bis > von) {
                fuellung.setShader(new LinearGradient(0, abstand, 0, hoehe - abstand,
                        0xFFF2D47A, 0xFFB8862E, Shader.TileMode.CLAMP));
                r.set(von, abstand, bis, hoehe - abstand);
                leinwand.drawRoundRect(r, (hoehe - 2 * abstand) / 2, (hoehe - 2 * abstand) / 2,
                        fuellung);
            }
            // The border is drawn last so it lies over the fill.
            r.set(randBreite / 2, randBreite / 2, breite - randBreite / 2, hoehe - randBreite / 2);
            leinwand.drawRoundRect(r, mittel, mittel, rand);
        }
    }

    /**
     * Byte counter for one download run. It is an inner class so it can update balken and detail,
     * and it is called only from the worker thread.
     */
    class Fortschritt {
        final long gesamt;
        long fertig;
        long beginn = System.currentTimeMillis();
        long letzteAnzeige;

        Fortschritt(long gesamt) {
            // Clamped to at least 1 so the fraction never divides by zero when bedarf is 0.
            this.gesamt = Math.max(1, gesamt);
        }

        /**
         * Adds bytes, or takes them back when the value is negative. At most every 150 ms it
         * recomputes the average speed and remaining time; the first call always updates, because
         * letzteAnzeige starts at 0. Example: 30 MiB after 10 s is 3 MiB/s, and with 120 MiB in
         * total, 90 MiB remain, shown as 0:30.
         */
        void dazu(long bytes) {
            fertig += bytes;
            long jetzt = System.currentTimeMillis();
            if (jetzt - letzteAnzeige < 150) {
                return;
            }
            letzteAnzeige = jetzt;
            // Elapsed time counts as at least 0.5 s, so an update right after the start does not
            // divide by a tiny interval.
            double sekunden = Math.max(0.5, (jetzt - beginn) / 1000.0);
            long tempo = (long) (fertig / sekunden);
            long verbleibend = tempo > 0 ? (gesamt - fertig) / tempo : 0;
            String zeile = mb(fertig) + " / " + mb(gesamt) + "  ·  "
                    + mb(tempo) + "/s  ·  "
                    + String.format(Locale.US, "%d:%02d", verbleibend / 60, verbleibend % 60);
            // Capped at 1 so counting beyond the total never draws the bar past its end.
            float anteil = Math.min(1f, fertig / (float) gesamt);
            runOnUiThread(() -> {
                balken.setUnbestimmt(false);
                balken.setWert(anteil);
                detail.setText(zeile);
            });
        }
    }
}
