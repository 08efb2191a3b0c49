/*
 * Opens a saved screenshot in small windows drawn over other apps, or shares or deletes its file,
 * as chosen by editor_mode. onStartCommand routes each start. edit loads the bitmap and shows
 * either the menu or the crop view, as the launch mode preference says. onClick handles the
 * buttons of both windows, and crop writes the chosen part of the bitmap as a new PNG with a
 * notification. stopIfIdle ends the service only once both windows are gone, so a share or delete
 * start leaves a window that is already shown running.
 */
package com.brilelor.universalcropper;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.os.StrictMode;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.brilelor.universalcropper.fragments.UserPrefsFragment;
import com.brilelor.universalcropper.instruments.ScreenshotHolder;
import com.brilelor.universalcropper.instruments.ScreenshotNotification;
import com.brilelor.universalcropper.instruments.SelectionView;
import com.brilelor.universalcropper.instruments.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Works on a saved screenshot. editor_mode 0 shows the small menu or the crop view over other
 * apps, 101 shares the PNG and 102 deletes it. Stops itself once its windows are gone.
 */
public class ScreenshotEditor extends Service implements View.OnClickListener {

    private WindowManager windowManager;
    /**
     * Root views of the two overlay windows, null while that window is not shown; stopIfIdle tests
     * both.
     */
    private View menuView, cropView;
    /**
     * Kept so onClick can tell by identity which button was pressed.
     */
    private View menuCrop, menuShare, menuDelete, cropButton;
    private Bitmap screenshot;
    private String screenshotPath;
    /**
     * Picked rectangle in picture pixels, emptied each time the crop view opens and filled by the
     * selection listener.
     */
    private final Rect selection = new Rect();

    public static void startService(Context context, String screenshotPath, String uri, int editorMode, boolean isScrollingScreenshot) {
        Intent intent = new Intent(context, ScreenshotEditor.class);
        intent.putExtra("screenshotPath", screenshotPath);
        intent.putExtra("uri", uri);
        intent.putExtra("editor_mode", editorMode);
        intent.putExtra("isScrollingScreenshot", isScrollingScreenshot);
        context.startService(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        String path = intent.getStringExtra("screenshotPath");
        // A start from a notification action carries the notification's id, so that notification
        // is taken down first.
        if (intent.hasExtra(ScreenshotNotification.NOTIFICATION_ID))
            ScreenshotNotification.cancel(this, intent.getIntExtra(ScreenshotNotification.NOTIFICATION_ID, 0));

        // 101 and 102 act on the file at once; any other value, 0 included, opens the editor
        // windows.
        switch (intent.getIntExtra("editor_mode", 0)) {
            case 101:
                share(path);
                // The service keeps running if a menu or crop view from an earlier start is still
                // on screen.
                stopIfIdle();
                break;
            case 102:
                delete(path);
                stopIfIdle();
                break;
            default:
                edit(path, intent.getBooleanExtra("isScrollingScreenshot", false));
        }
        return START_NOT_STICKY;
    }

    private void edit(String path, boolean isScrollingScreenshot) {
        // A newer screenshot takes the place of the one on screen.
        removeWindows();
        screenshotPath = path;
        // A scrolling screenshot is read from ScreenshotHolder.stitchedScreenshot rather than
        // decoded from its file; a single one is decoded and also stored in the holder.
        if (isScrollingScreenshot) {
            screenshot = ScreenshotHolder.stitchedScreenshot;
        } else {
            ScreenshotHolder.singleScreenshot = BitmapFactory.decodeFile(screenshotPath);
            screenshot = ScreenshotHolder.singleScreenshot;
        }
        // Read from the app's default preferences file; with no value stored, the menu is shown.
        int launchMode = getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE)
                .getInt(UserPrefsFragment.KEY_LAUNCH_MODE, UserPrefsFragment.LAUNCH_MODE_SHOW_FAB_MENU);
        if (launchMode == UserPrefsFragment.LAUNCH_MODE_SHOW_FAB_MENU)
            showMenu();
        else
            showCropView();
    }

    private void showMenu() {
        LinearLayout menu = new LinearLayout(this);
        menu.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        // Each icon gets this service as its click listener, and the returned views let onClick
        // match them.
        menuCrop = addIcon(menu, R.drawable.ic_image_edit, R.string.editor_crop);
        menuShare = addIcon(menu, R.drawable.ic_social_share, R.string.screenshot_notification_share);
        menuDelete = addIcon(menu, R.drawable.ic_action_delete, R.string.screenshot_notification_delete);
        menu.addView(closeButton());
        menuView = menu;
        // WRAP_CONTENT for both sides, so the strip is a small window at the bottom centre.
        addWindow(menuView, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
    }

    private View addIcon(LinearLayout menu, int icon, int description) {
        ImageButton button = new ImageButton(this);
        button.setImageResource(icon);
        button.setContentDescription(getString(description));
        button.setOnClickListener(this);
        menu.addView(button);
        return button;
    }

    private Button closeButton() {
        Button close = new Button(this);
        close.setText(R.string.editor_close);
        close.setOnClickListener(this);
        return close;
    }

    private void showCropView() {
        FrameLayout frame = new FrameLayout(this);
        frame.setBackgroundColor(Color.BLACK);
        // A rectangle from an earlier crop view must not be reused, so Crop does nothing until a
        // new drag fills it.
        selection.setEmpty();
        final SelectionView selectionView = new SelectionView(this);
        selectionView.setPicture(screenshot);
        selectionView.setOnSelectionListener(new SelectionView.OnSelectionListener() {
            @Override
            public void onSelection(Rect rect) {
                // The picture is stretched over the view, so each axis has its own scale.
                float scaleX = (float) screenshot.getWidth() / selectionView.getWidth();
                // For a 1080x2340 picture in a 540x1170 view both scales are 2, so a drag from
                // (10, 20) to (110, 220) becomes (20, 40, 220, 440) in picture pixels.
                float scaleY = (float) screenshot.getHeight() / selectionView.getHeight();
                selection.set((int) (rect.left * scaleX), (int) (rect.top * scaleY),
                        (int) (rect.right * scaleX), (int) (rect.bottom * scaleY));
            }
        });
        frame.addView(selectionView);

        LinearLayout controls = new LinearLayout(this);
        cropButton = new Button(this);
        ((Button) cropButton).setText(R.string.editor_crop);
        cropButton.setOnClickListener(this);
        controls.addView(cropButton);
        controls.addView(closeButton());
        // The controls sit on top of the picture at the bottom centre of the full-screen frame.
        frame.addView(controls, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        cropView = frame;
        // MATCH_PARENT makes the frame fill the screen.
        addWindow(cropView, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
    }

    private void addWindow(View view, int size, int gravity) {
        // The same size is used for width and height. FLAG_NOT_FOCUSABLE leaves key input to the
        // app beneath.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(size, size, Utils.overlayWindowType(),
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = gravity;
        windowManager.addView(view, params);
    }

    @Override
    public void onClick(View view) {
        // Menu buttons are matched by identity; controls of the crop view by their root view,
        // which is the frame added as cropView.
        if (view == menuCrop) {
            showCropView();
        } else if (view == menuShare) {
            share(screenshotPath);
        } else if (view == menuDelete) {
            delete(screenshotPath);
        } else if (view.getRootView() == cropView) {
            // Rect.intersect clips the selection to the picture in place and returns false for an
            // empty one, which keeps the crop view open; for example (-10, 20, 300, 400) on a
            // 200x300 picture becomes (0, 20, 200, 300).
            if (view == cropButton) {
                // Nothing is saved until a rectangle inside the picture is dragged.
                if (!selection.intersect(0, 0, screenshot.getWidth(), screenshot.getHeight()))
                    return;
                crop();
            }
            // Both a saved crop and Close take the crop view down.
            removeWindow(cropView);
            cropView = null;
        }
        // Every control of the menu ends the menu.
        if (view.getRootView() == menuView) {
            removeWindow(menuView);
            menuView = null;
        }
        // After the menu's crop icon the crop view is open, so the service goes on.
        stopIfIdle();
    }

    private void crop() {
        // After the intersect in onClick the selection lies inside the picture, so these bounds
        // fit the bitmap.
        Bitmap cropped = Bitmap.createBitmap(screenshot, selection.left, selection.top,
                selection.width(), selection.height());
        String timeStamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.getDefault())
                .format(new Date(System.currentTimeMillis()));
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Screenshots");
        dir.mkdirs();
        // Named by the time to the second and written at full PNG quality into
        // Pictures/Screenshots.
        File file = new File(dir, "croppedScreenshot_" + timeStamp + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            cropped.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The media scanner broadcast lets galleries list the new file; the notification then
        // shows the cropped bitmap.
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
        ScreenshotNotification.showNotification(this, cropped, file);
    }

    private void share(String path) {
        // A file:// uri goes to the other app, as ScreenshotNotification allows.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        // The chooser needs NEW_TASK because a service has no task of its own to start it in.
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("image/png");
        send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
        Intent chooser = Intent.createChooser(send, getString(R.string.screenshot_notification_share));
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(chooser);
    }

    private void delete(String path) {
        // File.delete returns false when the file can't be removed, and the toast reports which
        // outcome happened.
        boolean deleted = new File(path).delete();
        Toast.makeText(this, deleted ? R.string.action_delete_success : R.string.action_delete_fault,
                Toast.LENGTH_SHORT).show();
    }

    private void removeWindow(View view) {
        if (view != null)
            windowManager.removeView(view);
    }

    private void stopIfIdle() {
        if (menuView == null && cropView == null)
            stopSelf();
    }

    /**
     * Clears both fields so stopIfIdle and a later edit see no windows.
     */
    private void removeWindows() {
        removeWindow(menuView);
        removeWindow(cropView);
        menuView = cropView = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Takes down any window still shown, so none stays on screen after the service ends.
        removeWindows();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
