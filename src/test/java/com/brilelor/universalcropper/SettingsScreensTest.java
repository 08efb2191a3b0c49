/*
 * Tests the settings screens as MainActivity shows them. It covers the permissions screen, the OCR
 * screen's counting, removing and downloading of language files under files/tessdata, and two list
 * adapters. Downloads go through an https URL handler installed once per JVM, which serves a local
 * temp file for any address. Static fields on that handler make it fail at the end of the data or
 * block reads until a latch opens. Background work is awaited by sleeping and idling the main
 * looper in turns. open and clickRow are also used by MainScreenTest.
 */
package com.brilelor.universalcropper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.brilelor.universalcropper.Adapter.ColorArrayAdapter;
import com.brilelor.universalcropper.Adapter.ImageArrayAdapter;
import com.brilelor.universalcropper.activities.MainActivity;
import com.brilelor.universalcropper.fragments.OCRPrefsFragment;
import com.brilelor.universalcropper.fragments.PermissionsFragment;
import com.google.common.util.concurrent.Uninterruptibles;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Opens a settings screen as MainActivity shows it after the intro. */
    static <T extends Fragment> T open(Class<T> screen) {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit().putBoolean("first_run", false).commit();
        Intent intent = new Intent(app, MainActivity.class).putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, screen.getName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : main.getFragmentManager().getFragments())
            if (screen.isInstance(f)) return screen.cast(f);
        throw new AssertionError(screen + " not shown");
    }

    static void clickRow(PreferenceFragment f, int position) {
        ListView list = f.getView().findViewById(android.R.id.list);
        // populateItems creates the row views. Without them performItemClick has nothing to click,
        // and it returns false when no click listener handles the row.
        shadowOf(list).populateItems();
        assertTrue(shadowOf(list).performItemClick(position));
        // Idling runs anything the click posted to the main thread before the caller checks the
        // result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void permissionSwitchesShowRealStateAndOpenSystemScreen() {
        ShadowSettings.setCanDrawOverlays(true);
        PermissionsFragment f = open(PermissionsFragment.class);
        // rows: category, notification access, overlay, storage
        SwitchPreference overlay = (SwitchPreference) f.getPreferenceScreen().getRootAdapter().getItem(2);
        assertTrue(overlay.isChecked());
        // Revoking permission after the screen opened shows that the switch updates only in
        // onResume: the click opens the system overlay screen but leaves the switch checked until
        // onResume re-reads the state.
        ShadowSettings.setCanDrawOverlays(false);
        clickRow(f, 2);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, next.getAction());
        assertTrue(overlay.isChecked());
        f.onResume();
        assertFalse(overlay.isChecked());
    }

    @Test
    public void ocrCountsAndUninstallsLanguageFiles() throws Exception {
        File dir = new File(app.getFilesDir(), "tessdata");
        dir.mkdirs();
        new File(dir, "eng.traineddata").createNewFile();
        new File(dir, "chi_sim.traineddata").createNewFile();
        // The count shows 2 for these 3 files, so the unrecognised name is left out. It is also
        // left untouched by the removal below.
        new File(dir, "xyz.traineddata").createNewFile();
        OCRPrefsFragment f = open(OCRPrefsFragment.class);
        assertEquals("2 languages installed", f.findPreference("installed_languages").getSummary().toString());

        clickRow(f, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView choices = dialog.getListView();
        // The dialog's order is not fixed by the test, so the first entry's label decides which
        // file is expected to vanish.
        String gone = choices.getAdapter().getItem(0).equals("English") ? "eng" : "chi_sim";
        shadowOf(choices).populateItems();
        // Clicking the first choice selects it, and the neutral button removes the selected
        // languages off the main thread.
        choices.performItemClick(choices.getChildAt(0), 0, 0);
        dialog.getButton(Dialog.BUTTON_NEUTRAL).performClick();
        waitForBackground();
        assertEquals("1 languages installed", f.findPreference("installed_languages").getSummary().toString());
        assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(dir, gone + ".traineddata").exists());
        // One known file and the unknown one remain.
        assertEquals(2, dir.list().length);
    }

    @Test
    public void ocrInstallDownloadsChosenLanguageOrSaysNoNetwork() throws Exception {
        LocalTessdata.serve(served());
        OCRPrefsFragment f = open(OCRPrefsFragment.class);

        // One choice installs the first entry. Its bytes must match the served file exactly and be
        // saved as eng.traineddata.
        installLanguages(f, 1);
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5}, Files.readAllBytes(new File(app.getFilesDir(), "tessdata/eng.traineddata").toPath()));
        assertEquals("1 languages installed", f.findPreference("installed_languages").getSummary().toString());

        // A null active network must make the install show a "No network connection" dialog and
        // create no file.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        installLanguages(f, 1);
        TextView title = ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle);
        assertEquals("No network connection", title.getText().toString());
        assertFalse(new File(app.getFilesDir(), "tessdata/deu.traineddata").exists());
    }

    @Test
    public void ocrDownloadThatBreaksOffLeavesNothing() throws Exception {
        LocalTessdata.serve(served());
        // With breakOff, every byte arrives but the stream then throws, so the install must report
        // failure and remove the partly written file, leaving tessdata empty.
        LocalTessdata.breakOff = true;
        installLanguages(open(OCRPrefsFragment.class), 1);
        assertEquals("Download failed", ShadowToast.getTextOfLatestToast());
        assertEquals(0, new File(app.getFilesDir(), "tessdata").list().length);
    }

    @Test
    public void ocrCancelStopsDownloads() throws Exception {
        LocalTessdata.serve(served());
        // A latch of 1 holds every read. Two languages are chosen, and cancel is pressed while the
        // first download is still held. Opening the gate afterwards must leave one connection made
        // and no files.
        LocalTessdata.gate = new CountDownLatch(1);
        OCRPrefsFragment f = open(OCRPrefsFragment.class);
        installLanguages(f, 2);
        ((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        LocalTessdata.gate.countDown();
        waitForBackground();
        assertEquals(1, LocalTessdata.connections);
        assertEquals(0, new File(app.getFilesDir(), "tessdata").list().length);
    }

    private static File served() throws Exception {
        // The temp file's name does not matter to the handler. Only its 5 bytes are served.
        File served = File.createTempFile("eng", ".traineddata");
        Files.write(served.toPath(), new byte[]{1, 2, 3, 4, 5});
        return served;
    }

    private void installLanguages(OCRPrefsFragment f, int count) throws Exception {
        // Row 1 opens the language chooser. The first count entries are checked and confirmed,
        // then a second dialog is confirmed before waiting for the downloads.
        clickRow(f, 1);
        AlertDialog choose = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView choices = choose.getListView();
        shadowOf(choices).populateItems();
        for (int i = 0; i < count; i++)
            choices.performItemClick(choices.getChildAt(i), i, i);
        choose.getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        waitForBackground();
    }

    /**
     * Gives background work about a second: 50 sleeps of 20 ms, each followed by idling the main
     * looper so results the work posts back are handled. Slower work makes the later assertions
     * fail.
     */
    private static void waitForBackground() throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Points Java's URL handling for https at a local file, whatever the address. It can break off
     * after the file, or hold each read until the gate opens.
     */
    static class LocalTessdata extends URLStreamHandler {
        /**
         * The fields are static because the handler factory can be set only once per JVM and every
         * test's handler must read the current settings.
         */
        static File file;
        static boolean installed;
        static boolean breakOff;
        static CountDownLatch gate;
        /**
         * Counts openConnection calls since the last serve call.
         */
        static int connections;

        static void serve(File f) {
            file = f;
            breakOff = false;
            // A latch of 0 lets reads pass at once, so tests that set no gate are never held.
            gate = new CountDownLatch(0);
            connections = 0;
            if (!installed)
                URL.setURLStreamHandlerFactory(p -> p.equals("https") ? new LocalTessdata() : null);
            installed = true;
        }

        @Override
        protected URLConnection openConnection(URL url) {
            connections++;
            return new HttpURLConnection(url) {
                public void connect() {}
                public void disconnect() {}
                public boolean usingProxy() { return false; }
                // Reports the served file's size as the content length, whatever the address.
                public int getContentLength() { return (int) file.length(); }
                public InputStream getInputStream() throws IOException {
                    // Each stream reads the whole file into memory, so every connection serves the
                    // same bytes.
                    return new FilterInputStream(new ByteArrayInputStream(Files.readAllBytes(file.toPath()))) {
                        public int read(byte[] b, int off, int len) throws IOException {
                            // Every read call waits on the gate, including the one that would
                            // report end of stream.
                            Uninterruptibles.awaitUninterruptibly(gate);
                            int n = super.read(b, off, len);
                            // The error comes only at end of stream, after every byte has been
                            // delivered, so the file's size alone does not show the failure.
                            if (n == -1 && breakOff) throw new IOException("connection reset");
                            return n;
                        }
                    };
                }
            };
        }
    }

    @Test
    public void adaptersGiveViewsOfColourAndSize() {
        // The view for position 1 has the second colour as its background and the given 40 as both
        // width and height.
        View color = new ColorArrayAdapter(app, new Integer[]{0xFF00FF00, 0xFFFF0000}, 40).getView(1, null, null);
        assertEquals(0xFFFF0000, ((ColorDrawable) color.getBackground()).getColor());
        assertEquals(40, color.getLayoutParams().width);
        assertEquals(40, color.getLayoutParams().height);
        // The drop-down view's background must be built from the listed drawable resource id.
        View image = new ImageArrayAdapter(app, new Integer[]{R.drawable.ic_trash_fixed}).getDropDownView(0, null, null);
        assertEquals(R.drawable.ic_trash_fixed, shadowOf(image.getBackground()).getCreatedFromResId());
    }
}
