package com.welvolia.inhouseads2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;

import adserver.PublisherServer;

import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Shared set-up of the plug-in tests: the publisher's-servers stand-in on a free port over a copy of
 * the sample folder, a fresh plug-in, the Unity activity, and what the UnityPlayer stand-in prints.
 */
public abstract class AdsTestSupport {
    /**
     * First field of the ActiveUnity string.
     */
    static final String AD_ID = "38400000-8cf0-11bd-b23e-10b96e40000d";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    PublisherServer server;
    Path folder;
    Activity game;
    private final List<InHouseVideoActivity> opened = new ArrayList<>();
    private final List<ServerSocket> failing = new ArrayList<>();
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private PrintStream originalOut;

    @Before
    public void startHost() throws Exception {
        // A copy, so tests can rewrite config.json and the IP table without touching the sample
        // folder.
        folder = temp.newFolder("cdn").toPath();
        for (File file : new File("sample").listFiles()) {
            Files.copy(file.toPath(), folder.resolve(file.getName()));
        }
        // Port 0 picks a free port; Config points the sample's fixed 8765 at it.
        server = new PublisherServer(0, folder);
        server.start();
        WriteConfig(Config());

        // The plug-in's state is static; without these resets one test's config, choices and
        // callbacks would carry into the next.
        InHouseAdsPlugin.s_instance = null;
        InHouseAdsPlugin.errorEventCallBack = "";
        InHouseDataHelper.s_instance = null;
        InHouseBanner.s_instance = null;
        InHouseBanner.mContext = null;
        InHouseBannerFull.s_instance = null;
        TimerScheduler.s_instance = null;
        InHouseVideoActivity.amaActionCallback = null;
        InHouseBannerFullActivity.amaActionCallback = null;

        // The UnityPlayer class here prints what the game receives; Unity() reads it back from
        // this buffer.
        originalOut = System.out;
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        game = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = game;
    }

    @After
    public void stopHost() throws InterruptedException {
        // A playing video's progress thread runs to its end; it ends inside this test, not the next one.
        for (InHouseVideoActivity ad : opened) {
            ProgressBar bar = ad.findViewById(R.id.progressBar);
            // Waits up to 5 s per opened ad until its player is hidden or its progress reaches
            // 100.
            RunUntil(() -> ad.findViewById(R.id.player_view).getVisibility() != View.VISIBLE || bar.getProgress() == 100, 5000);
        }
        // Restored only after the wait, so prints from the ending threads are still captured.
        System.setOut(originalOut);
        server.stop();
        for (ServerSocket socket : failing) {
            try { socket.close(); } catch (IOException ignored) { }
        }
    }

    /** The sample config, pointed at this test's server. */
    JSONObject Config() throws Exception {
        String text = new String(Files.readAllBytes(Paths.get("sample/config.json")), StandardCharsets.UTF_8);
        return new JSONObject(text.replace("127.0.0.1:8765", "127.0.0.1:" + server.port()));
    }

    void WriteConfig(JSONObject config) throws Exception {
        Files.write(folder.resolve("config.json"), config.toString().getBytes(StandardCharsets.UTF_8));
    }

    void SetCountry(String country) throws Exception {
        // Overwrites the whole table with this single line.
        Files.write(folder.resolve(PublisherServer.IP_TABLE), ("* " + country + "\n").getBytes(StandardCharsets.UTF_8));
    }

    static JSONObject Item(JSONObject config, int index) throws Exception {
        return config.getJSONArray("cross_items").getJSONObject(index);
    }

    static JSONArray Variants(JSONObject config, int item) throws Exception {
        return Item(config, item).getJSONArray("variants");
    }

    String ActiveUnityString(String adId) {
        // Ten ';'-separated fields: ad ID, package, version, game name, the config URL on this
        // server, then a flag and the device fields.
        return adId + ";com.publisher.game;1.0;My Game;http://127.0.0.1:" + server.port()
                + "/config.json;true;mobile;Google;Pixel 8;Android 14";
    }

    /**
     * ActiveUnity as the game calls it; the main looper runs until the chosen video is cached and reported.
     * The media framework reports each sample video as one second long.
     */
    void Init() throws Exception {
        StartInit();
        WaitForPreload();
    }

    /** ActiveUnity alone; the config, the lookups and the downloads are still to come. */
    void StartInit() {
        for (String video : new String[]{"racing.mp4", "puzzle.mp4"}) {
            // Registered by path before the files exist, so each sample video reads as 1000 ms
            // whenever it gets downloaded.
            String path = new File(game.getFilesDir(), "AmaCP/" + video).getPath();
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        }
        InHouseAdsPlugin.ActiveUnity(ActiveUnityString(AD_ID));
    }

    void WaitForPreload() throws InterruptedException {
        // Up to 5 s for the video to be chosen and cached, then 300 ms more for what follows the
        // download.
        RunUntil(() -> InHouseDataHelper.GetInHouseDataHelper().nextAdsItemVar != null
                && Cached(InHouseDataHelper.GetInHouseDataHelper().nextAdsItemVar.video_link), 5000);
        Run(300);
    }

    boolean Cached(String link) {
        // The cache name comes from the URL, as the plug-in names its downloads.
        return new File(game.getFilesDir(), "AmaCP/" + FileUtilities.GetFileNameFromURL(link)).exists();
    }

    /** Lets the main looper run while real time passes for the background threads. */
    static void Run(long millis) throws InterruptedException {
        // Never stops early: always runs the full time.
        RunUntil(() -> false, millis);
    }

    static void RunUntil(BooleanSupplier done, long maxMillis) throws InterruptedException {
        // Each 10 ms step sleeps for real, so background threads progress, and moves the looper
        // clock by the same amount; the condition is checked before each step, so an already true
        // one runs nothing.
        for (long t = 0; t < maxMillis && !done.getAsBoolean(); t += 10) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    boolean Recorded(String line) {
        return server.recorded().contains(line);
    }

    /** The events that the game got, in order. */
    List<String> Unity() {
        List<String> events = new ArrayList<>();
        // Decoded as UTF-8, the encoding the capture stream writes.
        for (String line : new String(printed.toByteArray(), StandardCharsets.UTF_8).split("\n")) {
            if (line.startsWith("[unity] InHouseCrossPromotion.LogEvent(")) {
                // Keeps what lies between the first '(' and the last ')'.
                events.add(line.substring(line.indexOf('(') + 1, line.lastIndexOf(')')));
            }
        }
        return events;
    }

    /** Opens the ad screen that the plug-in started, with the intent it started, as Android does. */
    InHouseVideoActivity Open() {
        // Taking the intent removes it from the queue; a second call gives the next one or null.
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(InHouseVideoActivity.class.getName(), started.getComponent().getClassName());
        InHouseVideoActivity ad = Robolectric.buildActivity(InHouseVideoActivity.class, started).setup().get();
        opened.add(ad);
        return ad;
    }

    /**
     * A server that fails: it answers each request with 100 of the 5000 bytes it announces and
     * closes, or, when silent, accepts and never answers. It stops with the test.
     */
    String FailingServer(boolean silent) throws IOException {
        // Loopback only, with a backlog of 50.
        ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        failing.add(socket);
        Thread thread = new Thread(() -> {
            List<Socket> held = new ArrayList<>();
            try {
                while (true) {
                    Socket client = socket.accept();
                    // One read of up to 4096 bytes takes the request; it is not parsed.
                    client.getInputStream().read(new byte[4096]);
                    if (silent) {
                        // Held open, so the client waits for its timeout instead of seeing a
                        // closed connection.
                        held.add(client);
                        continue;
                    }
                    // Announces 5000 bytes, sends 100 and closes, so the client reads a body that
                    // ends early.
                    client.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 5000\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    client.getOutputStream().write(new byte[100]);
                    client.close();
                }
            } catch (IOException stopped) {
                for (Socket client : held) {
                    try { client.close(); } catch (IOException ignored) { }
                }
            }
        });
        // Daemon, so a thread blocked in accept never keeps the JVM alive.
        thread.setDaemon(true);
        thread.start();
        return "http://127.0.0.1:" + socket.getLocalPort();
    }

    /** The next intent that the plug-in started, as Android would see it. */
    Intent NextStarted() {
        // Consumes the intent, as in Open.
        return shadowOf(game).getNextStartedActivity();
    }
}
