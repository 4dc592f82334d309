/*
 * Robolectric tests that start the speedproof activity from its launcher intent, feed it simulated
 * GPS fixes through the shadow LocationManager, and check the speed and accuracy text and colour,
 * the saved units preference, the GPX track under the external storage SpeedProof directory and
 * the saved instance state. Every test begins with launch(), and fix() idles the main looper so
 * the activity's listener has run before any assertion.
 */
package com.quanovo.android.speedproof;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SpeedProofTest {
    /**
     * Elapsed realtime shared by the fixes of one test; it starts at zero and grows one second per
     * fix, so fixes are strictly ordered.
     */
    private long nanos;

    /**
     * Resolving the launch intent first proves the launcher entry names speedproof; setup() then
     * runs create, start and resume, so the track is open and GPS updates are requested on return.
     */
    private ActivityController<speedproof> launch() {
        Intent start = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.quanovo.android.speedproof");
        assertEquals(speedproof.class.getName(), start.getComponent().getClassName());
        return Robolectric.buildActivity(speedproof.class, start).setup();
    }

    private LocationManager gps() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    private void fix(double lat, double lon, float speed, float accuracy) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAltitude(12.5);
        l.setBearing(90f);
        l.setSpeed(speed);
        l.setAccuracy(accuracy);
        // Time is read before nanos is bumped, so the first fix gets the base time, the second
        // base plus 1000 ms, the third base plus 2000 ms.
        l.setTime(1700000000000L + nanos / 1000000);
        l.setElapsedRealtimeNanos(nanos += 1000000000L);
        shadowOf(gps()).simulateLocation(l);
        // Without idling, the simulated location would not reach the activity before the caller's
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(speedproof a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static int colour(speedproof a, int id) {
        return ((TextView) a.findViewById(id)).getCurrentTextColor();
    }

    private static void assertUnknownInRed(speedproof a) {
        assertEquals("Unknown", text(a, R.id.Speedo));
        assertEquals("Unknown", text(a, R.id.Accuracy));
        assertEquals(Color.RED, colour(a, R.id.Speedo));
    }

    /**
     * Exactly one file is expected, so a stop and restart must append to the same track rather
     * than open a new one.
     */
    private static File track() {
        File[] files = new File(Environment.getExternalStorageDirectory(), "SpeedProof").listFiles();
        assertEquals(1, files.length);
        return files[0];
    }

    @Test
    public void launchShowsScreenOpensTrackAndRequestsGps() throws Exception {
        speedproof a = launch().get();
        assertEquals("Switch to Imperial", text(a, R.id.MetricSwitch));
        assertTrue(a.findViewById(R.id.Speedo) instanceof TextView);
        assertTrue(a.findViewById(R.id.Accuracy) instanceof TextView);
        File gpx = track();
        // The name must be fourteen digits followed by .gpx.
        assertTrue(gpx.getName(), gpx.getName().matches("\\d{14}\\.gpx"));
        String log = new String(Files.readAllBytes(gpx.toPath()), StandardCharsets.UTF_8);
        assertTrue(log, log.startsWith("<?xml version='1.0' encoding='UTF-8' ?>\n<gpx version=\"1.1\""));
        // Only the header is written at launch, ending inside an open trkseg that later points
        // append to.
        assertTrue(log, log.endsWith(">\n\t<trk>\n\t\t<trkseg>\n"));
        assertTrue(shadowOf(gps()).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).contains(a));
    }

    @Test
    public void launchTellsWhenTheTrackCannotBeWritten() throws Exception {
        // A plain file at the directory's path stops the track directory from being made, and
        // launch must then report it by toast rather than crash.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "SpeedProof").createNewFile());
        launch();
        String toast = ShadowToast.getTextOfLatestToast();
        assertTrue(toast, toast != null && toast.startsWith("Track not recorded: "));
    }

    @Test
    public void fixesShowSpeedAndAccuracyRedWhenPoor() {
        speedproof a = launch().get();
        // 12.5 m/s times 3.6 gives 45.0 km/hr; accuracy is shown in whole metres.
        fix(51.5, -0.1, 12.5f, 5f);
        assertEquals("45.0km/hr", text(a, R.id.Speedo));
        assertEquals("5m", text(a, R.id.Accuracy));
        assertEquals(Color.BLACK, colour(a, R.id.Speedo));
        // Accuracy 41 turns the speed red and 40 below turns it black again, so red means strictly
        // above 40 m.
        fix(51.6, -0.2, 20f, 41f);
        assertEquals("72.0km/hr", text(a, R.id.Speedo));
        assertEquals("41m", text(a, R.id.Accuracy));
        assertEquals(Color.RED, colour(a, R.id.Speedo));
        fix(51.7, -0.3, 20f, 40f);
        assertEquals(Color.BLACK, colour(a, R.id.Speedo));
    }

    @Test
    public void unitsSwitchAreSavedAndUsedOnNextLaunch() {
        ActivityController<speedproof> first = launch();
        first.get().findViewById(R.id.MetricSwitch).performClick();
        assertEquals("Switch to Metric", text(first.get(), R.id.MetricSwitch));
        // The click must persist Metric=false at once; the default of true makes a missing key
        // fail.
        assertEquals(false, first.get().getSharedPreferences("SpeedProofPrefs", 0).getBoolean("Metric", true));
        first.pause().stop().destroy();

        speedproof a = launch().get();
        assertEquals("Switch to Metric", text(a, R.id.MetricSwitch));
        fix(51.5, -0.1, 10f, 5f);
        // In imperial units 10 m/s is shown as 22.3 mi/hr and 5 m as 16 ft.
        assertEquals("22.3mi/hr", text(a, R.id.Speedo));
        assertEquals("16ft", text(a, R.id.Accuracy));
        a.findViewById(R.id.MetricSwitch).performClick();
        assertEquals("Switch to Imperial", text(a, R.id.MetricSwitch));
        // The default is false here, so only a stored true passes.
        assertEquals(true, a.getSharedPreferences("SpeedProofPrefs", 0).getBoolean("Metric", false));
        fix(51.5, -0.1, 10f, 5f);
        assertEquals("36.0km/hr", text(a, R.id.Speedo));
    }

    @Test
    public void trackChainsHashesAndClosesOnStop() throws Exception {
        ActivityController<speedproof> c = launch();
        fix(51.5, -0.1, 12.5f, 5f);
        // A poor fix at 50 m is still logged, as the count of three points below shows.
        fix(51.6, -0.2, 20f, 50f);
        c.pause().stop().restart().resume();
        fix(51.7, -0.3, 20f, 5f);
        assertEquals("72.0km/hr", text(c.get(), R.id.Speedo));
        // Stopping closes the track, writing the closing trkseg, trk and gpx tags checked next.
        c.pause().stop();
        String log = new String(Files.readAllBytes(track().toPath()), StandardCharsets.UTF_8);
        assertTrue(log, log.endsWith("</extensions>\n\t\t</trkseg>\n\t</trk>\n</gpx>\n"));
        // The second fix's point carries a UTC time one second after the first.
        assertTrue(log, log.contains("\t\t\t<trkpt lat=\"51.6\" lon=\"-0.2\">\n\t\t\t\t<ele>12.5</ele>\n"
                + "\t\t\t\t<time>2023-11-14T22:13:21Z</time>\n"));
        assertTrue(log, log.contains("<rmc:course>90.0</rmc:course>\n\t\t\t\t\t<rmc:speed>20.0</rmc:speed>"));

        // Each match captures one trkpt block and the hash in the extensions after it; DOTALL lets
        // the reluctant .*? span lines and stop at the first closing trkpt.
        Matcher m = Pattern.compile("(\t\t\t<trkpt .*?</trkpt>\n)\t\t\t<extensions>\n\t\t\t\t<tamper:hash>(\\w+)</tamper:hash>",
                Pattern.DOTALL).matcher(log);
        String hash = "";
        int points = 0;
        while (m.find()) {
            // Each hash is SHA-1 over the previous hash's hex text followed by the block's bytes,
            // and the first point has no prefix; so point two's hash is SHA-1 of point one's hex
            // plus point two's block.
            byte[] sha1 = MessageDigest.getInstance("SHA-1").digest((hash + m.group(1)).getBytes(StandardCharsets.ISO_8859_1));
            // The digest is rendered as 40 lowercase hex digits, zero-padded on the left.
            hash = String.format("%040x", new BigInteger(1, sha1));
            assertEquals(hash, m.group(2));
            points++;
        }
        assertEquals(3, points);
        DocumentBuilderFactory xml = DocumentBuilderFactory.newInstance();
        xml.setNamespaceAware(true);
        // A namespace-aware parse fails unless the closed file is well-formed with its rmc and
        // tamper prefixes declared.
        xml.newDocumentBuilder().parse(track());
    }

    @Test
    public void lostGpsShowsUnknownInRed() {
        speedproof a = launch().get();
        int[] lost = {LocationProvider.TEMPORARILY_UNAVAILABLE, LocationProvider.OUT_OF_SERVICE};
        // For each lost status a fresh fix and AVAILABLE first bring back a known reading, so the
        // switch to Unknown is caused by that status alone.
        for (int status : lost) {
            fix(51.5, -0.1, 12.5f, 5f);
            a.onStatusChanged(LocationManager.GPS_PROVIDER, LocationProvider.AVAILABLE, null);
            assertEquals("45.0km/hr", text(a, R.id.Speedo));
            assertEquals("5m", text(a, R.id.Accuracy));
            a.onStatusChanged(LocationManager.GPS_PROVIDER, status, null);
            assertUnknownInRed(a);
        }
        fix(51.5, -0.1, 12.5f, 5f);
        // Disabling the provider must clear the reading just like a lost status.
        shadowOf(gps()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertUnknownInRed(a);
    }

    @Test
    public void speedAndAccuracySurviveRecreation() {
        ActivityController<speedproof> c = launch();
        fix(51.5, -0.1, 12.5f, 41f);
        // Recreating passes the values through the saved state into the new activity, whose own
        // saved state is then read.
        c.recreate();
        Bundle state = new Bundle();
        c.saveInstanceState(state);
        // Speed is saved already converted, 12.5 m/s as 45.0, and accuracy as an int.
        assertEquals(45.0, state.getDouble("speed"), 0);
        assertEquals(41, state.getInt("accuracy"));
    }
}
