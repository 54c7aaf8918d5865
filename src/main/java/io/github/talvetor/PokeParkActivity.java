/*
 * An Android native activity that gives a native engine Java-side services. It opens disc images
 * chosen in the system document picker and remembers them across runs, creates photo files in a
 * chosen folder tree, fetches short HTTP responses, and requests a display refresh mode. It also
 * drives a second screen through a Presentation whose surface and touches go to native methods.
 * Picker results arrive later in onActivityResult and are stored in volatile fields, which callers
 * read back through takePickedFd and takePhotoFolder. Most UI work is posted with runOnUiThread,
 * so the public methods can be called from other threads.
 */
package io.github.talvetor;

import android.app.AlertDialog;
import android.app.NativeActivity;
import android.app.Presentation;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.util.Log;
import android.view.Display;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class PokeParkActivity extends NativeActivity {

    /**
     * Request code for the disc picker; onActivityResult tells the two pickers apart by it.
     */
    private static final int PICK = 1;

    /**
     * Request code for the photo-folder picker.
     */
    private static final int PICK_FOLDER = 2;

    /** Keys in the SharedPreferences file "pokepark". */
    private static final String DISC = "disc";

    /**
     * Holds the picked folder tree URI as a string, written in onActivityResult and read by
     * choosePhotoFolder and createPhoto.
     */
    private static final String PHOTOS = "photos";

    /** -1 until a disc has been picked, then its fd. */
    private volatile int pickedFd = -1;

    /** -1 while busy, 0 when no folder was picked, 1 when one was. */
    private volatile int pickedFolder = -1;

    /**
     * The message of the current disc dialog, kept so a cancelled pick can ask the same question
     * again.
     */
    private String asking;

    /**
     * The open Presentation on the second display, or null when none is shown.
     */
    private Presentation second;

    /**
     * Non-null once dualScreenHandheld has registered it, which stops a second registration.
     */
    private DisplayManager.DisplayListener displayListener;

    // -- crash log ---------------------------------------------------------

    /** The last {@code bytes} bytes of a file, or "" if it can't be read. */
    private String tail(File file, int bytes) {
        try (FileInputStream in = new FileInputStream(file)) {
            // Reads the whole file when it is no longer than bytes; for example, a 70000-byte file
            // with bytes 60000 skips 10000. A missing file makes the stream constructor throw,
            // which gives "".
            long skip = file.length() - bytes;

            if (skip > 0) {
                in.skip(skip);
            }

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];

            // Reads until end of stream, where read returns -1.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }

            return out.toString("UTF-8");
        } catch (Exception failed) {
            return "";
        }
    }

    @Override
    protected void onCreate(Bundle state) {
        // Stays empty when the activity is restored from saved state, so no dialog appears then.
        String crashed = "";
        if (state == null) {
            // What the last run and the one before it have logged.
            String log = tail(new File(getFilesDir(), "last_run.old.log"), 60000)
                + tail(new File(getFilesDir(), "last_run.log"), 60000);

            // Two tails can total 120000 characters. Trimming keeps the newest text: an old log of
            // 60000 plus a current one of 20000 keeps the last 40000 of the old and all of the
            // current.
            if (log.length() > 60000) {
                log = log.substring(log.length() - 60000);
            }

            // The marker is searched for anywhere in the combined text, so a crash logged by the
            // run before last is shown too.
            if (log.contains("CRASH: signal ")) {
                crashed = log;
            }
        }

        // Only on a fresh start: a recreated activity gets its old state
        // back and must not show the dialog again.
        super.onCreate(state);

        // The dialog is built only after super.onCreate, once the activity is set up.
        if (!crashed.isEmpty()) {
            showLog(crashed);
        }
    }

    private void showLog(String log) {
        // The dialog shows only the end of the log; "Copy all" takes it whole.
        int start = log.length() > 2500 ? log.length() - 2500 : 0;

        // For example, a 60000-character log shows characters 57500 onward, while the copy puts
        // all 60000 on the clipboard.
        new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle("The last run crashed")
            .setMessage(log.substring(start))
            .setPositiveButton("Copy all", (dialog, which) -> ((ClipboardManager)
                getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(
                ClipData.newPlainText("PokePark log", log)))
            .setNegativeButton("Close", null)
            .show();
    }

    /**
     * All keys live in one private preferences file, looked up by name on each call.
     */
    private SharedPreferences prefs() {
        return getSharedPreferences("pokepark", MODE_PRIVATE);
    }

    /**
     * Returns a raw descriptor or -1 when the resolver gives null or anything throws, such as a
     * lost permission or a deleted file. After detachFd the ParcelFileDescriptor no longer closes
     * it.
     */
    private int open(Uri uri) {
        try {
            // Read-only.
            ParcelFileDescriptor fd = getContentResolver().openFileDescriptor(uri, "r");

            if (fd == null) {
                return -1;
            }

            // The raw fd is handed on; the caller owns it from here.
            return fd.detachFd();
        } catch (Exception failed) {
            Log.w("PokePark", "can't open " + uri, failed);
            return -1;
        }
    }

    /**
     * The disc from an earlier run, if there is one.
     */
    public int savedGameFd() {
        String remembered = prefs().getString(DISC, null);

        // A stored URI that can no longer be opened gives -1 but stays stored until forgetGame
        // removes it.
        return remembered == null ? -1 : open(Uri.parse(remembered));
    }

    public void forgetGame() {
        // apply writes to disk in the background, but the in-memory preferences change at once, so
        // the next savedGameFd already sees no disc.
        prefs().edit().remove(DISC).apply();
    }

    /**
     * Gives out a picked descriptor once: -1 until onActivityResult stores one, then that value,
     * after which the field is reset to -1.
     */
    public int takePickedFd() {
        int fd = pickedFd;
        pickedFd = -1;
        return fd;
    }

    /**
     * Returns the response body as a string, or null on a non-200 status, a timeout or any
     * exception.
     */
    public String httpGet(String url, String userAgent) {
        HttpURLConnection connection = null;

        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Connecting and each read wait at most 10 seconds.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("Accept", "application/vnd.github+json");
            connection.setRequestProperty("User-Agent", userAgent);

            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }

            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];

            // Read at most about 256 KiB.
            for (int n; out.size() < 256 * 1024 && (n = in.read(buffer)) > 0; ) {
                // The limit is checked before each read, so the body can pass 262144 bytes by up
                // to 8191, at most one buffer less a byte.
                out.write(buffer, 0, n);
            }

            in.close();
            return out.toString("UTF-8");
        } catch (Exception failed) {
            Log.w("PokePark", "update check: " + failed);
            return null;
        } finally {
            // Runs on every path, including the early null return for a non-200 status.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Chooses among the supported modes that share the current physical resolution, with a 1 Hz
     * tolerance (hz - 1).
     */
    public void askForRate(int hz) {
        runOnUiThread(() -> {
            Window window = getWindow();
            Display.Mode now = window.getWindowManager().getDefaultDisplay().getMode();
            Display.Mode[] modes = window.getWindowManager().getDefaultDisplay().getSupportedModes();
            Display.Mode best = null;
            for (Display.Mode next: modes) {
                // Only modes with the current resolution.
                if (next.getPhysicalWidth() == now.getPhysicalWidth()
                    && next.getPhysicalHeight() == now.getPhysicalHeight()) {
                    // Example with hz 60 and modes 30, 59.94, 90, 120 in that order: 30 becomes
                    // best, 59.94 replaces it as faster while best is below 59, and 90 and 120 are
                    // skipped as not slower. Result: 59.94. When no mode reaches hz - 1, the
                    // fastest one wins.
                    if (best != null) {
                        if (best.getRefreshRate() < hz - 1) {
                            // Still below the request: take anything faster.
                            if (!(next.getRefreshRate() > best.getRefreshRate())) { continue; }
                        }
                        else {
                            // Already meets it: take the slowest that still does.
                            if (!(next.getRefreshRate() >= hz - 1)) continue;
                            if (!(next.getRefreshRate() < best.getRefreshRate())) { continue; }
                        }
                    }
                    best = next;
                }
            }

            // Null only when no supported mode shares the current resolution; the window is then
            // left unchanged.
            if (best == null) {
                return;
            }

            WindowManager.LayoutParams attrs = window.getAttributes();
            // The window asks the system for this mode; the system decides whether to switch.
            attrs.preferredDisplayModeId = best.getModeId();
            window.setAttributes(attrs);
        });
    }

    /** Whether this display is a built-in screen (type 1). */
    private static boolean builtIn(Display display) {
        // getType() is looked up by reflection.
        try {
            // Any reflection failure counts as not built in.
            int type = (int) Display.class.getMethod("getType").invoke(display);
            if (type == 1) return true;
        } catch (Exception failed) { }
        return false;
    }

    /** Whether this is an external display (type 2) with a touch screen of its own. */
    private static boolean touchScreenPluggedIn(Display display) {
        try {
            // A reflection failure counts as not external.
            int type = (int) Display.class.getMethod("getType").invoke(display);
            if (type != 2) {
                return false;
            }
        } catch (Exception failed) {
            return false;
        }
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice device = InputDevice.getDevice(id);
            // The mask test needs every bit of SOURCE_TOUCHSCREEN, not just some of them.
            if (device == null
                || (device.getSources() & InputDevice.SOURCE_TOUCHSCREEN)
                    != InputDevice.SOURCE_TOUCHSCREEN) {
                continue;
            }

            // INVALID_DISPLAY when the device names no display; an external one counts then.
            int bind = Display.INVALID_DISPLAY;
            try {
                // When the reflective call fails, bind stays INVALID_DISPLAY, so any external
                // touchscreen then counts.
                bind = (int) InputDevice.class.getMethod("getAssociatedDisplayId").invoke(device);
            } catch (Exception failed) {

            }

            // True when the device is tied to this display, or names no display and is external,
            // even if it sits beside another screen.
            if (bind == display.getDisplayId()
                || (bind == Display.INVALID_DISPLAY && device.isExternal())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Built-in presentation displays are preferred over external touch ones; the first match in
     * each pass wins, and null means neither pass found one.
     */
    private Display secondDisplay() {
        Display[] presentations = ((DisplayManager) getSystemService(DISPLAY_SERVICE))
            .getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);

        for (Display display : presentations) {
            if (builtIn(display)) {
                return display;
            }
        }

        for (Display display : presentations) {
            if (touchScreenPluggedIn(display)) {
                return display;
            }
        }

        return null;
    }

    /**
     * Told by the display listener whether the dual-screen setup is present after screens come or
     * go.
     */
    private static native void secondDevice(boolean present);

    /**
     * True only with no telephony feature, at least one gamepad-source device and a second
     * display.
     */
    private boolean dual() {
        // A device with telephony is never counted as one.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            return false;
        }

        boolean externalControl = false;
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice device = InputDevice.getDevice(id);
            if (device == null) {
                continue;
            }

            // Every SOURCE_GAMEPAD bit must be set.
            if ((device.getSources() & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD) {
                externalControl = true;
            }
        }

        // Because of the short-circuit, secondDisplay is only consulted once a controller has been
        // found.
        boolean handheld = externalControl && secondDisplay() != null;

        Log.i("PokePark", "dual-screen handheld: " + handheld
            + (externalControl ? "" : " (no controller)"));

        return handheld;
    }

    /**
     * Registers the listener on the first call, posted to the UI thread, and returns dual()
     * computed at once on the calling thread. Later changes reach the engine through secondDevice
     * instead of this return value.
     */
    public boolean dualScreenHandheld() {
        runOnUiThread(() -> {
            if (displayListener != null) {
                return;
            }

            // Tell the engine again whenever screens come or go.
            displayListener = new DisplayManager.DisplayListener() {
                public void onDisplayAdded(int id) {
                    secondDevice(dual());
                }

                public void onDisplayRemoved(int id) {
                    // Clearing the field when the presentation's own display is removed lets
                    // showSecondScreen build a new one later.
                    if (second != null && second.getDisplay().getDisplayId() == id) {
                        second = null;
                    }
                    secondDevice(dual());
                }

                public void onDisplayChanged(int id) { }
            };

            ((DisplayManager) getSystemService(DISPLAY_SERVICE))
                .registerDisplayListener(displayListener, new Handler(Looper.getMainLooper()));
        });

        return dual();
    }

    /**
     * Reports one pointer of a second-screen touch to the engine; the action codes are set by the
     * touch listener.
     */
    private static native void secondTouch(int action, int pointer, float x, float y);

    /**
     * A null surface with 0 by 0 tells the engine the surface is gone.
     */
    private static native void secondSurface(Surface screen, int width, int height);

    /**
     * Does nothing when a presentation is already shown or secondDisplay finds no display.
     */
    public void showSecondScreen() {
        runOnUiThread(() -> {
            if (second != null) {
                return;
            }

            Display display = secondDisplay();
            if (display == null) {
                return;
            }

            second = new Presentation(this, display);

            // Made with the presentation's context so the view belongs to that display.
            SurfaceView view = new SurfaceView(second.getContext());
            view.getHolder().addCallback(new SurfaceHolder.Callback() {
                public void surfaceCreated(SurfaceHolder holder) { }

                public void surfaceChanged(
                    SurfaceHolder holder, int format, int width, int height) {
                    // The surface is passed on here rather than in surfaceCreated because this
                    // call carries the size, and it follows each creation at least once.
                    secondSurface(holder.getSurface(), width, height);
                }

                public void surfaceDestroyed(SurfaceHolder holder) {
                    secondSurface(null, 0, 0);
                }
            });

            // Actions passed on: 0 down, 1 up, 2 move. DOWN/UP name one
            // finger by action index; MOVE and CANCEL carry them all.
            view.setOnTouchListener((v, event) -> {
                // The masked action drops the pointer index bits, so POINTER_DOWN and POINTER_UP
                // match their cases.
                int action = event.getActionMasked();
                int actionIndex = event.getActionIndex();

                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_POINTER_DOWN:
                        secondTouch(0, event.getPointerId(actionIndex), event.getX(actionIndex),
                            event.getY(actionIndex));
                        break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_POINTER_UP:
                        secondTouch(1, event.getPointerId(actionIndex), event.getX(actionIndex),
                            event.getY(actionIndex));
                        break;

                    case MotionEvent.ACTION_MOVE:
                    case MotionEvent.ACTION_CANCEL:
                        // CANCEL is reported as up (1) for every pointer, so none stays pressed in
                        // the engine.
                        for (int index = 0; index < event.getPointerCount(); ++index) {
                            secondTouch(
                                action == MotionEvent.ACTION_MOVE ? 2 : 1,
                                event.getPointerId(index), event.getX(index), event.getY(index));
                        }
                        break;
                }

                // Consuming the event keeps the rest of the gesture coming to this listener.
                return true;
            });

            second.setContentView(view);

            try {
                second.show();
            } catch (Exception failed) {
                // The screen could not be shown after all.
                Log.w("PokePark", "no second screen: " + failed);
                // Clearing the field lets a later showSecondScreen call try again.
                second = null;
            }
        });
    }

    /**
     * When no presentation is open, only the null assignment runs.
     */
    public void hideSecondScreen() {
        runOnUiThread(() -> {
            if (second != null) {
                second.dismiss();
            }
            second = null;
        });
    }

    @Override
    protected void onDestroy() {
        // Unregistering stops the listener from calling the engine after the activity is gone.
        if (displayListener != null) {
            ((DisplayManager) getSystemService(DISPLAY_SERVICE))
                .unregisterDisplayListener(displayListener);
        }
        if (second != null) {
            second.dismiss();
        }
        second = null;
        super.onDestroy();
    }

    /**
     * A URL that no app handles throws from startActivity; that is logged and the page is not
     * opened.
     */
    public void openPage(String url) {
        runOnUiThread(() -> {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (Exception failed) {
                Log.w("PokePark", "can't open " + url, failed);
            }
        });
    }

    /**
     * Posts the dialog to the UI thread, so callers on other threads can use it.
     */
    public void chooseGame(String reason) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ask(reason);
            }
        });
    }

    /**
     * Not cancelable, so the dialog closes only by a button; Quit finishes the activity.
     */
    private void ask(String reason) {
        asking = reason;

        new AlertDialog.Builder(
            this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle(getApplicationInfo().loadLabel(getPackageManager()))
            .setMessage(reason)
            .setCancelable(false)
            .setPositiveButton("Choose disc image", (dialog, which) -> {
                Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                pick.addCategory(Intent.CATEGORY_OPENABLE);
                // Any MIME type may be picked, since the disc image has no fixed type here.
                pick.setType("*/*");
                startActivityForResult(pick, PICK);
            })
            .setNegativeButton("Quit", (dialog, which) -> finish())
            .show();
    }

    public void choosePhotoFolder() {
        // Reset before posting, so takePhotoFolder reports busy until a result or a failure sets 0
        // or 1.
        pickedFolder = -1;

        runOnUiThread(() -> {
            Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);

            // Start the picker in the folder chosen last time, if any.
            String remembered = prefs().getString(PHOTOS, null);
            if (remembered != null) {
                pick.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse(remembered));
            }

            try {
                startActivityForResult(pick, PICK_FOLDER);
            } catch (Exception failed) {
                // No picker: report that no folder was chosen.
                Log.w("PokePark", "no folder picker", failed);
                pickedFolder = 0;
            }
        });
    }

    /**
     * Unlike takePickedFd, the value is not reset on read; it stays 0 or 1 until the next
     * choosePhotoFolder.
     */
    public int takePhotoFolder() {
        return pickedFolder;
    }

    /**
     * Creates a JPEG in the saved folder and returns a writable descriptor the caller owns, or -1.
     * With no saved folder the tree id lookup throws, which also gives -1.
     */
    public int createPhoto(String name) {
        try {
            Uri folder = Uri.parse(prefs().getString(PHOTOS, ""));

            // The folder is a tree; a document handle must come out of ours.
            Uri tree = DocumentsContract.buildDocumentUriUsingTree(
                folder, DocumentsContract.getTreeDocumentId(folder));

            Uri photo = DocumentsContract.createDocument(
                getContentResolver(), tree, "image/jpeg", name);

            // A null document URI from createDocument gives -1.
            ParcelFileDescriptor sink = photo == null ? null : getContentResolver()
                .openFileDescriptor(photo, "w");

            return sink == null ? -1 : sink.detachFd();
        } catch (Exception failed) {
            Log.w("PokePark", "can't save " + name, failed);
            return -1;
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        if (request == PICK_FOLDER) {
            // Cancelling yields no URI, which counts as no folder picked.
            Uri picked = result == RESULT_OK && data != null ? data.getData() : null;

            // A folder to read and write, across restarts.
            if (picked != null) {
                try {
                    getContentResolver().takePersistableUriPermission(picked,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                } catch (Exception failed) {
                    Log.w("PokePark", "no lasting permission for " + picked, failed);
                }

                // The URI is stored even when the lasting permission could not be taken.
                prefs().edit().putString(PHOTOS, picked.toString()).apply();
            }

            // Set after the preference is written, so a caller that sees 1 finds the folder
            // already stored.
            pickedFolder = picked == null ? 0 : 1;
            return;
        }

        // Any other request code is left to the superclass.
        if (request != PICK) {
            super.onActivityResult(request, result, data);
            return;
        }

        Uri chosen = result == RESULT_OK && data != null ? data.getData() : null;

        if (chosen == null) {
            // Nothing chosen: ask again.
            ask(asking);
            return;
        }

        try {
            // The disc needs only read access.
            getContentResolver().takePersistableUriPermission(
                chosen, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (Exception failed) {
            Log.w("PokePark", "no lasting permission for " + chosen, failed);
        }

        int fd = open(chosen);

        // An unopenable file is not remembered; the user is asked to pick again.
        if (fd < 0) {
            ask("That file couldn't be opened. Choose your disc image again.");
            return;
        }

        // Remembered only once it has opened.
        prefs().edit().putString(DISC, chosen.toString()).apply();

        // Set last, so takePickedFd only hands out a descriptor whose URI is already remembered.
        pickedFd = fd;
    }
}
