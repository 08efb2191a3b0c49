/*
 * Preference screen that manages Tesseract language data files ending in .traineddata in a
 * tessdata folder under the app's private files directory. Installed languages are never stored;
 * each call lists that folder and matches file name prefixes against the language_abbreviations
 * array, then maps them to display names in language_names at the same index, so the two arrays
 * must stay parallel. Installing shows a multi-choice dialog of languages not yet present, then a
 * confirmation dialog, then an AsyncTask that downloads each chosen file from the tessdata
 * repository with a progress bar. Uninstalling shows the installed languages and deletes the
 * ticked files in another AsyncTask. When either task finishes, the installed-count summary is
 * rebuilt from disk.
 */
package com.brilelor.universalcropper.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.brilelor.universalcropper.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class OCRPrefsFragment extends PreferenceFragment {

    /**
     * Set to the host activity in onCreate. Every resource lookup, dialog and network check below
     * reads it, so none of them can run before onCreate.
     */
    Context mContext;

    private SharedPreferences preferences;
    /**
     * Kept in a field so the download and uninstall tasks can rewrite its count summary when they
     * finish.
     */
    private Preference installedLanguagesPreference;
    /**
     * Same path as getLanguageDirectory builds. Downloads are written here and uninstalls delete
     * from here.
     */
    private File languageDirectory;

    /**
     * Both keys must match keys in ocr_preferences, or findPreference returns null and onCreate
     * fails on the listener call.
     */
    static String KEY_INSTALLED_LANGUAGES = "installed_languages";
    static String KEY_INSTALL_LANGUAGES = "install_languages";

    /**
     * Held in a field so the progress dialog's cancel button can reach the task that is running.
     * Each confirmed install replaces it with a new task.
     */
    private AsyncTask<String, String, String> fileDownloader;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();

        addPreferencesFromResource(R.xml.ocr_preferences);

        preferences = mContext.getSharedPreferences(mContext.getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS);
        languageDirectory = new File(mContext.getFilesDir().getPath(), "tessdata");

        // Created up front so that listing and downloading always have a folder to use.
        if (!languageDirectory.exists())
            languageDirectory.mkdir();

        installedLanguagesPreference = findPreference(KEY_INSTALLED_LANGUAGES);
        installedLanguagesPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showInstalledLanguages();
                // Returning false leaves the default click handling in place. The dialog does the
                // real work.
                return false;
            }
        });
        // The count comes from a fresh scan of the folder. For example, two recognised
        // .traineddata files give "2".
        installedLanguagesPreference.setSummary(getString(R.string.pref_ocr_installed_languages_summary,
                String.valueOf(getInstalledLanguages(mContext).size())));

        Preference installLanguages = findPreference(KEY_INSTALL_LANGUAGES);
        installLanguages.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                installNewLanguages();
                return false;
            }
        });
    }

    /**
     * Returns display names of installed languages in the order listFiles gives, which is not
     * guaranteed. A file counts only if its name prefix is one of the known abbreviations.
     */
    public static ArrayList<String> getInstalledLanguages(Context context) {
        ArrayList<String> languages = new ArrayList<>();
        List<String> abbr = Arrays.asList(context.getResources().getStringArray(R.array.language_abbreviations));
        List<String> names = Arrays.asList(context.getResources().getStringArray(R.array.language_names));

        File dir = getLanguageDirectory(context);
        File[] files = dir.listFiles();
        // listFiles returns null when the path is not a readable directory. The method then
        // returns an empty list.
        if (files != null) {
            for (File file : files) {
                String name;
                // The code takes the first three characters as the abbreviation, except for names
                // containing chi_sim, which take seven. So chi_sim.traineddata gives "chi_sim",
                // and a file named eng.traineddata gives "eng".
                if (!file.getName().contains("chi_sim")) {
                    name = file.getName().substring(0, 3);
                } else {
                    name = file.getName().substring(0, 7);
                }
                // Unknown prefixes are skipped. The name is taken from the same index in the names
                // array, so an abbreviation at position 4 shows the name at position 4.
                if (abbr.contains(name))
                    languages.add(names.get(abbr.indexOf(name)));
            }
        }

        return languages;
    }

    /**
     * Same folder scan and prefix rule as getInstalledLanguages, but returns the abbreviations
     * themselves instead of display names.
     */
    public static ArrayList<String> getInstalledLanguagesAsAbbr(Context context) {
        ArrayList<String> languages = new ArrayList<>();
        List<String> abbr = Arrays.asList(context.getResources().getStringArray(R.array.language_abbreviations));

        File dir = getLanguageDirectory(context);
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                String name;
                if (!file.getName().contains("chi_sim")) {
                    name = file.getName().substring(0, 3);
                } else {
                    name = file.getName().substring(0, 7);
                }
                if (abbr.contains(name))
                    languages.add(name);
            }
        }

        return languages;
    }

    /**
     * Rescans the folder on every call.
     */
    public static boolean isLanguageInstalled(Context context, String abbr) {
        return getInstalledLanguagesAsAbbr(context).contains(abbr);
    }

    /**
     * Requires at least one installed language. With an empty folder, get(0) throws
     * IndexOutOfBoundsException. "First" means first in the directory listing order.
     */
    public static String getFirstLanguageAbbr(Context context) {
        return getInstalledLanguagesAsAbbr(context).get(0);
    }


    /**
     * Package-private helper that builds the same path as languageDirectory and creates the folder
     * if it is absent, so callers can list it straight away.
     */
    static File getLanguageDirectory(Context context) {
        File dir = new File(context.getFilesDir().getPath(), "tessdata");
        if (!dir.exists())
            dir.mkdir();

        return dir;
    }

    private void installNewLanguages() {
        final List<String> abbreviations = Arrays.asList(mContext.getResources().getStringArray(R.array.language_abbreviations));

        final ArrayList<Integer> selectedIndices = new ArrayList<>();
        final List<String> allLanguageNames = Arrays.asList(mContext.getResources().getStringArray(R.array.language_names));
        ArrayList<String> installedLanguages = getInstalledLanguages(mContext);
        // Copied because a list from Arrays.asList is fixed-size, and its iterator cannot remove
        // items.
        List<String> languageList = new ArrayList<>(allLanguageNames);
        Iterator<String> iterator = languageList.iterator();

        // Drops names already installed. For example, names [English, German, French] with German
        // installed leave [English, French]. The dialog's positions then refer to this shortened
        // list, not to the full arrays.
        while (iterator.hasNext()) {
            String item = iterator.next();
            if (installedLanguages.contains(item)) {
                iterator.remove();
            }
        }

        // Kept final because the download task maps the dialog positions back through this same
        // array.
        final CharSequence[] languages = languageList.toArray(new CharSequence[0]);

        new AlertDialog.Builder(mContext, R.style.AlertTheme)
                .setTitle(R.string.pref_ocr_install_languages_title)
                .setMultiChoiceItems(languages, null, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        // Records ticked positions in the order they were ticked. Because the list
                        // holds Integer values, the index is looked up before removing. For
                        // example, with [3, 0] and position 0 unticked, indexOf(0) is 1, so
                        // removing at 1 leaves [3].
                        if (isChecked) {
                            selectedIndices.add(which);
                        } else if (selectedIndices.contains(which)) {
                            selectedIndices.remove(selectedIndices.indexOf(which));
                        }
                    }
                })
                .setNegativeButton(R.string.dialog_help_btn_cancel, null)
                .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A second confirmation dialog. Nothing is downloaded until its install
                        // button is pressed.
                        new AlertDialog.Builder(mContext, R.style.AlertTheme)
                                .setTitle(R.string.alert_ocr_install_languages_title)
                                .setMessage(R.string.alert_ocr_install_languages_summary)
                                .setNegativeButton(R.string.dialog_help_btn_cancel, null)
                                .setPositiveButton(R.string.btn_install, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        fileDownloader = new AsyncTask<String, String, String>() {

                                            // One progress dialog per task. It is created in
                                            // onPreExecute on the main thread and updated from
                                            // onProgressUpdate.
                                            ProgressDialog progressDialog;
                                            // Set by any file that fails. It makes the final toast
                                            // report failure for the whole batch.
                                            boolean downloadFailed;

                                            @Override
                                            protected void onPreExecute() {
                                                super.onPreExecute();
                                                progressDialog = new ProgressDialog(mContext);
                                                progressDialog.setMessage(getString(R.string.download_please_wait));
                                                progressDialog.setIndeterminate(false);
                                                // A maximum of 100 matches the percentages that
                                                // downloadFile publishes.
                                                progressDialog.setMax(100);
                                                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                                progressDialog.setCancelable(true);
                                                progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.dialog_help_btn_cancel), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // cancel(true) requests interruption of
                                                        // doInBackground, which a blocking read ignores, so
                                                        // the download loops check isCancelled. Once
                                                        // cancelled, AsyncTask skips onPostExecute.
                                                        fileDownloader.cancel(true);
                                                    }
                                                });
                                                progressDialog.show();
                                            }

                                            @Override
                                            protected void onPostExecute(String s) {
                                                super.onPostExecute(s);
                                                // Skips the UI work if the fragment is no longer
                                                // attached by the time the download ends, because
                                                // getString would then throw IllegalStateException.
                                                if (isAdded()) {
                                                    installedLanguagesPreference.setSummary(getString(R.string.pref_ocr_installed_languages_summary,
                                                            String.valueOf(getInstalledLanguages(mContext).size())));
                                                    progressDialog.dismiss();
                                                    // One toast covers every selected file.
                                                    Toast.makeText(mContext, downloadFailed ? R.string.download_failed : R.string.download_done, Toast.LENGTH_LONG).show();
                                                }
                                            }

                                            @Override
                                            protected String doInBackground(String... strings) {
                                                // Files are fetched one after another, in the order
                                                // they were ticked. The cancel check runs between
                                                // files, and the read loop checks again inside each
                                                // file.
                                                for (int index : selectedIndices) {
                                                    if (isCancelled())
                                                        break;
                                                    // Maps a dialog position to a name in the filtered
                                                    // list, then to that name's index in the full
                                                    // arrays, to get its abbreviation. If that
                                                    // abbreviation is eng, the file is eng.traineddata.
                                                    String language = languages[index].toString();
                                                    int langIndex = allLanguageNames.indexOf(language);
                                                    String code = abbreviations.get(langIndex) + ".traineddata";
                                                    // The file is saved under the same name it has in
                                                    // the repository, so the folder scan recognises it
                                                    // by its prefix.
                                                    downloadFile("https://github.com/tesseract-ocr/tessdata/raw/master/" + code,
                                                            new File(languageDirectory, code).getPath());
                                                }
                                                return null;
                                            }

                                            // Runs on the background thread. It downloads one file
                                            // to path, reports progress, and on any failure sets
                                            // downloadFailed without throwing, so the batch goes
                                            // on with the next file.
                                            private void downloadFile(String url, String path) {
                                                if (isNetworkAvailable()) {
                                                    HttpURLConnection connection = null;
                                                    OutputStream output = null;
                                                    try {
                                                        URL fileUrl = new URL(url);
                                                        connection = (HttpURLConnection) fileUrl.openConnection();
                                                        connection.setDoInput(true);
                                                        connection.setConnectTimeout(10000);

                                                        // getContentLength opens the connection and reads
                                                        // the response headers, so the connect timeout must
                                                        // already be set. It returns -1 when the server
                                                        // sends no length.
                                                        int fileLength = connection.getContentLength();
                                                        connection.connect();

                                                        // For an error status such as 404, HttpURLConnection
                                                        // throws an IOException here, which the catch below
                                                        // treats as a failed download.
                                                        InputStream input = connection.getInputStream();

                                                        // Overwrites any existing file with the same name.
                                                        output = new FileOutputStream(path);
                                                        byte[] data = new byte[4096];
                                                        int len;
                                                        int total = 0;
                                                        while ((len = input.read(data)) != -1) {
                                                            if (isCancelled())
                                                                throw new InterruptedIOException();
                                                            output.write(data, 0, len);
                                                            total += len;
                                                            // Percentage written so far. For example, 2048 of
                                                            // 8192 bytes gives "25". It is sent as a string and
                                                            // parsed back in onProgressUpdate. Without a known
                                                            // length (-1) or with 0 no percentage is sent.
                                                            if (fileLength > 0)
                                                                publishProgress("" + (total * 100L) / fileLength);
                                                        }
                                                        output.flush();
                                                        output.close();
                                                    } catch (IOException e) {
                                                        e.printStackTrace();
                                                        // A partly written file would count as installed.
                                                        new File(path).delete();
                                                        // Only this file fails. The loop in doInBackground
                                                        // continues with the rest of the selection.
                                                        downloadFailed = true;
                                                    } finally {
                                                        try {
                                                            if (output != null) output.close();
                                                        } catch (IOException ignored) {
                                                        }
                                                        // Releases the connection whether the copy succeeded
                                                        // or not.
                                                        if (connection != null) connection.disconnect();
                                                    }
                                                } else {
                                                    // This branch runs once for each selected file, so
                                                    // with no network, each of them posts its own alert.
                                                    downloadFailed = true;
                                                    // Dialogs must be created on the main thread
                                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            new AlertDialog.Builder(mContext, R.style.AlertTheme)
                                                                    .setTitle(R.string.no_network_connection_error)
                                                                    .setPositiveButton(R.string.action_ok, null)
                                                                    .create().show();
                                                        }
                                                    });
                                                }

                                            }

                                            @Override
                                            protected void onProgressUpdate(String... values) {
                                                super.onProgressUpdate(values);
                                                // Runs on the main thread. It parses the percentage
                                                // string that publishProgress sent, for example
                                                // "25".
                                                progressDialog.setProgress(Integer.parseInt(values[0]));
                                            }
                                        };

                                        fileDownloader.execute();
                                    }
                                }).create().show();
                    }
                })
                .create().show();
    }

    /**
     * Lists installed languages as a multi-choice dialog. OK only closes it, while the neutral
     * uninstall button deletes the ticked files in the background and then refreshes the count.
     */
    private void showInstalledLanguages() {
        // Captured so that dialog positions map straight into this list when the files are
        // deleted.
        final ArrayList<String> installedLanguages = getInstalledLanguages(mContext);
        final List<String> abbreviations = Arrays.asList(mContext.getResources().getStringArray(R.array.language_abbreviations));

        final ArrayList<Integer> selectedIndices = new ArrayList<>();
        final List<String> allLanguageNames = Arrays.asList(mContext.getResources().getStringArray(R.array.language_names));

        new AlertDialog.Builder(mContext, R.style.AlertTheme)
                .setTitle(R.string.pref_ocr_installed_languages_title)
                .setMultiChoiceItems(installedLanguages.toArray(new String[installedLanguages.size()]), null, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        if (isChecked) {
                            selectedIndices.add(which);
                        } else if (selectedIndices.contains(which)) {
                            selectedIndices.remove(selectedIndices.indexOf(which));
                        }
                    }
                })
                .setPositiveButton(R.string.action_ok, null)
                .setNeutralButton(R.string.alert_ocr_uninstall, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // One entry per attempted deletion. If nothing was ticked, it stays empty
                        // and the success message is shown.
                        final ArrayList<Boolean> deletionOk = new ArrayList<>();
                        new AsyncTask<Void, Void, Void>() {

                            ProgressDialog progressDialog;

                            @Override
                            protected Void doInBackground(Void... voids) {
                                // Position, then installed name, then index in the full arrays,
                                // then abbreviation, then file name: the reverse of how
                                // getInstalledLanguages built the names.
                                for (int index : selectedIndices) {
                                    String language = installedLanguages.get(index);
                                    int langIndex = allLanguageNames.indexOf(language);
                                    String code = abbreviations.get(langIndex) + ".traineddata";
                                    // File.delete returns false if the file is missing or cannot
                                    // be removed, which makes the toast report a fault.
                                    deletionOk.add(new File(languageDirectory, code).delete());
                                }
                                return null;
                            }

                            @Override
                            protected void onPreExecute() {
                                super.onPreExecute();
                                progressDialog = new ProgressDialog(mContext);
                                progressDialog.setMessage(getString(R.string.toast_wait));
                                progressDialog.show();
                            }

                            @Override
                            protected void onPostExecute(Void aVoid) {
                                super.onPostExecute(aVoid);
                                installedLanguagesPreference.setSummary(getString(R.string.pref_ocr_installed_languages_summary,
                                        String.valueOf(getInstalledLanguages(mContext).size())));
                                progressDialog.dismiss();

                                String deletionMessage;
                                // A single failed deletion among several successful ones is enough
                                // to show the fault message.
                                if (deletionOk.contains(false)) {
                                    deletionMessage = getString(R.string.action_delete_fault);
                                } else {
                                    deletionMessage = getString(R.string.action_delete_success);
                                }
                                Toast.makeText(mContext, deletionMessage, Toast.LENGTH_LONG).show();
                            }

                            @Override
                            protected void onCancelled() {
                                super.onCancelled();
                                progressDialog.dismiss();
                            }
                        }.execute();
                    }
                })
                .create().show();
    }

    /**
     * Called from the download's background thread before each file. It checks only that an active
     * network reports itself connected, not that the server is reachable.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
