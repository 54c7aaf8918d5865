/*
 * Drives PokeParkActivity under Robolectric, with its engine natives replaced by a shadow that
 * records each call in told and with a stub document provider that serves files from the app's
 * files folder. Each test builds the activity through its full lifecycle, then acts as the user,
 * the system or the engine would: it answers dialogs and pickers, adds displays and input devices,
 * dispatches touches or serves HTTP. It then checks what the activity returns or tells the engine.
 * Raw fds that the activity hands over are turned back into streams by descriptor, so their bytes
 * can be compared. The told list and the provider are reset before every test, so nothing carries
 * over between cases.
 */
package io.github.talvetor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Presentation;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.input.InputManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.Display;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.sun.net.httpserver.HttpServer;

import io.github.talvetor.stubs.Launcher;
import io.github.talvetor.stubs.ShadowPokeParkActivity;
import io.github.talvetor.stubs.Storage;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PokeParkActivityTest {

    /**
     * The Robolectric application; files written under its files folder are the ones the Storage
     * provider opens, because its document ids are plain paths.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Static in the shadow and not reset by Robolectric between tests, so it is emptied before
     * each test; otherwise engine calls from earlier tests would shift the expected lists.
     */
    private final List<String> told = ShadowPokeParkActivity.told;

    @Before
    public void clear() {
        told.clear();
        // Registers the provider again for this test's application, so URIs built with
        // Storage.AUTHORITY resolve when the activity opens picked documents.
        Storage.install();
    }

    private PokeParkActivity start() {
        // setup() runs create, start, post-create and resume and makes the window visible, so
        // anything onCreate shows, such as the crash report, already exists when this returns.
        return Robolectric.buildActivity(PokeParkActivity.class).setup().get();
    }

    private File file(String name, String text) throws Exception {
        File file = new File(context.getFilesDir(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static Uri document(File file) {
        // The document id is the file's path, which Storage.openDocument turns back into this same
        // file.
        return DocumentsContract.buildDocumentUri(Storage.AUTHORITY, file.getPath());
    }

    /** The descriptor of a raw fd that the activity handed over. */
    private static FileDescriptor descriptor(int fd) {
        // Robolectric runs on the JVM, whose FileDescriptor keeps its number in the private field
        // fd; setting it gives plain streams a way to read or write the raw number.
        FileDescriptor descriptor = new FileDescriptor();
        ReflectionHelpers.setField(descriptor, "fd", fd);
        return descriptor;
    }

    private static String read(int fd) throws Exception {
        return new String(new FileInputStream(descriptor(fd)).readAllBytes(),
            StandardCharsets.UTF_8);
    }

    private static AlertDialog dialog() {
        // Null when no AlertDialog was shown in this test, which the no-report case relies on.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(int button) {
        dialog().getButton(button).performClick();
        // AlertDialog buttons reach their listener through a message on the main looper; idling
        // runs it, so the activity's reaction (a picker, the next dialog, the clipboard copy) is
        // in place when this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the picker that the activity started with this pick, or a cancel (null). */
    private static Intent answer(PokeParkActivity activity, String action, Uri picked) {
        // Consumes the next intent the activity started for a result; checking its action catches
        // a picker of the wrong kind.
        IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(action, picker.intent.getAction());
        // receiveResult delivers to onActivityResult with the request code that intent was started
        // with, either as a cancel with no data or as OK carrying the picked URI.
        shadowOf(activity).receiveResult(picker.intent,
            picked == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
            picked == null ? null : new Intent().setData(picked));
        return picker.intent;
    }

    /** Answers the disc question as a person does, picking this document or cancelling (null). */
    private static void pick(PokeParkActivity activity, Uri picked) {
        // The positive button is the one that opens the picker; the answer then goes to that
        // picker.
        click(DialogInterface.BUTTON_POSITIVE);
        answer(activity, Intent.ACTION_OPEN_DOCUMENT, picked);
    }

    // -- start -------------------------------------------------------------

    @Test
    public void launcherStartsTheActivityThroughItsLifecycle() throws Exception {
        // Launcher resolves the activity from the manifest's launch intent, so this also proves
        // that PokeParkActivity is the declared launcher activity.
        ActivityController<Activity> app = Launcher.start();
        Activity activity = app.get();
        assertTrue(activity instanceof PokeParkActivity);
        // isResumed is hidden API on Activity, so it is reached by reflection.
        assertTrue(ReflectionHelpers.callInstanceMethod(activity, "isResumed"));
        assertEquals("PokePark",
            activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString());
        app.destroy();
        assertTrue(activity.isDestroyed());
    }

    // -- crash report ------------------------------------------------------

    @Test
    public void crashShowsTheEndOfTheLogAndCopiesItAll() throws Exception {
        // The log is 73016 characters: 70000 'o', 3000 'n', then the 16-character crash line. The
        // older log file holds the first 70000 and the current one the last 3016, so the report
        // must join both files in order.
        String log = "o".repeat(70000) + "n".repeat(3000) + "CRASH: signal 11";
        file("last_run.old.log", log.substring(0, 70000));
        file("last_run.log", log.substring(70000));
        start();
        assertEquals("The last run crashed", shadowOf(dialog()).getTitle());
        // The dialog shows only the last 2500 characters, which here lie wholly inside the current
        // log (2500 of its 3016).
        assertEquals(log.substring(log.length() - 2500), shadowOf(dialog()).getMessage());
        click(DialogInterface.BUTTON_POSITIVE);
        ClipboardManager clipboard = context.getSystemService(ClipboardManager.class);
        // The copy is the last 60000 characters: all 3016 of the current log and the final 56984
        // of the older one, so a wrong join or order changes the text.
        assertEquals(log.substring(log.length() - 60000),
            clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void cleanLogOrRecreatedActivityShowsNoReport() throws Exception {
        file("last_run.log", "exit 0");
        start();
        // A log ending in a clean exit shows no dialog.
        assertNull(dialog());
        file("last_run.log", "CRASH: signal 6");
        // A non-null saved state marks a recreated activity, which stays silent even though the
        // log now ends in a crash line.
        Robolectric.buildActivity(PokeParkActivity.class).setup(new Bundle());
        assertNull(dialog());
    }

    // -- choose a disc -----------------------------------------------------

    @Test
    public void pickedDiscIsHandedOverOnce() throws Exception {
        PokeParkActivity activity = start();
        activity.chooseGame("Insert your disc");
        assertEquals("PokePark", shadowOf(dialog()).getTitle());
        assertEquals("Insert your disc", shadowOf(dialog()).getMessage());
        // Not cancelable, so back or an outside tap can't dismiss the question; it is left only
        // through its buttons.
        assertFalse(shadowOf(dialog()).isCancelable());
        pick(activity, document(file("disc.iso", "DISC")));
        // The fd is the picked document opened for reading, read back here in full.
        int fd = activity.takePickedFd();
        assertEquals("DISC", read(fd));
        // Taking empties the slot: a second take gives -1 until another disc is picked.
        assertEquals(-1, activity.takePickedFd());
    }

    @Test
    public void cancelAsksAgainBadFileAsksWhyAndQuitFinishes() throws Exception {
        PokeParkActivity activity = start();
        activity.chooseGame("Insert your disc");
        AlertDialog first = dialog();
        // A cancelled picker asks the same question again in a new dialog rather than reusing the
        // first one.
        pick(activity, null);
        assertNotSame(first, dialog());
        assertEquals("Insert your disc", shadowOf(dialog()).getMessage());
        pick(activity, document(file("disc.iso", "DISC")));
        // Empties the slot, so the -1 below comes from the failed pick and not from this leftover
        // fd.
        activity.takePickedFd();

        activity.chooseGame("Insert your disc");
        // This file was never written, so Storage.openDocument fails to open it.
        pick(activity, document(new File(context.getFilesDir(), "missing.iso")));
        assertEquals("That file couldn't be opened. Choose your disc image again.",
            shadowOf(dialog()).getMessage());
        assertEquals(-1, activity.takePickedFd());
        // A failed pick leaves the disc remembered from the earlier good pick in place.
        assertEquals("DISC", read(activity.savedGameFd()));

        // The negative button quits: the activity finishes instead of asking again.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    // -- saved disc --------------------------------------------------------

    @Test
    public void savedDiscReopensUntilForgotten() throws Exception {
        PokeParkActivity first = start();
        first.chooseGame("Insert your disc");
        pick(first, document(file("disc.iso", "DISC")));

        // A new activity instance, so the disc it reopens must come from what the first one
        // stored, not from that instance's fields.
        PokeParkActivity next = start();
        assertEquals("DISC", read(next.savedGameFd()));
        next.forgetGame();
        // After forgetGame there is nothing to reopen, shown as -1.
        assertEquals(-1, next.savedGameFd());
    }

    // -- update check ------------------------------------------------------

    @Test
    public void httpGetReturnsTheBodyOnlyFor200() throws Exception {
        // Port 0 lets the system choose a free port. The handler answers 200 only for the root
        // path and 404 elsewhere, with the same body both times, so a null below can come only
        // from the status.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Filled on the server's thread with the Accept and User-Agent headers of the last
        // request.
        String[] seen = new String[2];
        server.createContext("/", exchange -> {
            seen[0] = exchange.getRequestHeaders().getFirst("Accept");
            seen[1] = exchange.getRequestHeaders().getFirst("User-Agent");
            byte[] body = "{\"tag\":\"v2\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/") ? 200 : 404,
                body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        PokeParkActivity activity = start();
        try {
            // Also checks that the given agent is sent as User-Agent and that GitHub's JSON media
            // type is asked for in Accept.
            assertEquals("{\"tag\":\"v2\"}", activity.httpGet(url, "PokePark/1"));
            assertEquals("application/vnd.github+json", seen[0]);
            assertEquals("PokePark/1", seen[1]);
            assertNull(activity.httpGet(url + "missing", "PokePark/1"));
        } finally {
            server.stop(0);
        }
        int closed;
        // Binding port 0 and closing it leaves a port with no listener, so the connection is
        // refused and httpGet must give null rather than throw.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        assertNull(activity.httpGet("http://127.0.0.1:" + closed + "/", "PokePark/1"));
    }

    // -- refresh rate ------------------------------------------------------

    @Test
    public void askForRateTakesTheSlowestModeThatReachesItElseTheFastest() {
        PokeParkActivity activity = start();
        Display.Mode now = activity.getWindowManager().getDefaultDisplay().getMode();
        int width = now.getPhysicalWidth();
        int height = now.getPhysicalHeight();
        // Modes 1, 2, 4 and 5 share the current size at 90, 30, 120 and 59.94 Hz. Mode 3 offers
        // exactly 60 Hz but is one pixel wider, and mode 6 offers 240 Hz at double size, so both
        // must be passed over.
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY,
            mode(1, width, height, 90), mode(2, width, height, 30), mode(3, width + 1, height, 60),
            mode(4, width, height, 120), mode(5, width, height, 59.94f),
            mode(6, width * 2, height * 2, 240));

        // For 60 Hz, the slowest same-size mode that counts as reaching it is 59.94 (mode 5),
        // ahead of 90 and 120; 30 falls short, and the exact 60 of mode 3 is the wrong size.
        activity.askForRate(60);
        assertEquals(5, activity.getWindow().getAttributes().preferredDisplayModeId);
        // No same-size mode reaches 144 Hz and 240 Hz is the wrong size, so the fastest same-size
        // mode, 120 Hz (mode 4), is chosen.
        activity.askForRate(144);
        assertEquals(4, activity.getWindow().getAttributes().preferredDisplayModeId);
    }

    private static Display.Mode mode(int id, int width, int height, float hz) {
        return ShadowDisplayManager.ModeBuilder.modeBuilder(id)
            .setWidth(width).setHeight(height).setRefreshRate(hz).build();
    }

    // -- dual-screen handheld ----------------------------------------------

    /** Adds a presentation display of this type (1 built in, 2 external) and returns its id. */
    private int display(int type) {
        // The qualifiers give the display 400 by 240 dp.
        int id = ShadowDisplayManager.addDisplay("w400dp-h240dp", type);
        shadowOf(context.getSystemService(DisplayManager.class).getDisplay(id))
            .setFlags(Display.FLAG_PRESENTATION);
        return id;
    }

    /** Plugs in an input device with these sources. */
    private void device(int sources) {
        // The sources double as the device id, so each call with different sources adds its own
        // external device.
        shadowOf(context.getSystemService(InputManager.class)).addInputDevice(InputDeviceBuilder
            .newBuilder().setId(sources).setSources(sources).setExternal(true).build());
    }

    @Test
    public void dualScreenIsToldWhileDisplaysComeAndGo() {
        ActivityController<PokeParkActivity> app =
            Robolectric.buildActivity(PokeParkActivity.class).setup();
        // A built-in presentation screen with only a joystick-and-keyboard device isn't enough;
        // adding a gamepad makes it a dual-screen handheld.
        int screen = display(1);
        device(InputDevice.SOURCE_JOYSTICK | InputDevice.SOURCE_KEYBOARD);
        assertFalse(app.get().dualScreenHandheld());
        device(InputDevice.SOURCE_GAMEPAD);
        assertTrue(app.get().dualScreenHandheld());

        // This second display has no presentation flag. Once the built-in screen is removed and
        // the looper delivers the display events, the engine has been told true and then false,
        // exactly once each.
        int other = ShadowDisplayManager.addDisplay("w200dp-h100dp");
        ShadowDisplayManager.removeDisplay(screen);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("secondDevice[true]", "secondDevice[false]"), told);

        // After destroy, a further display change must tell the engine nothing more.
        app.destroy();
        ShadowDisplayManager.removeDisplay(other);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, told.size());
    }

    @Test
    public void externalDisplayCountsWithATouchScreenAndNeverWithTelephony() {
        PokeParkActivity activity = start();
        // An external display with a gamepad alone doesn't count; it needs a touch screen too, and
        // the telephony feature turns the answer back to false.
        display(2);
        device(InputDevice.SOURCE_GAMEPAD);
        assertFalse(activity.dualScreenHandheld());
        device(InputDevice.SOURCE_TOUCHSCREEN);
        assertTrue(activity.dualScreenHandheld());
        shadowOf(context.getPackageManager())
            .setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        assertFalse(activity.dualScreenHandheld());
    }

    // -- second screen -----------------------------------------------------

    private static MotionEvent touch(int action, float... xy) {
        // Builds a MotionEvent from x,y pairs, one pointer per pair, with pointer ids 5, 6 and so
        // on. Because the ids differ from the indexes, the engine's calls show which of the two it
        // was given.
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[xy.length / 2];
        for (int index = 0; index < ids.length; ++index) {
            ids[index] = new MotionEvent.PointerProperties();
            ids[index].id = 5 + index;
            at[index] = new MotionEvent.PointerCoords();
            at[index].x = xy[2 * index];
            at[index].y = xy[2 * index + 1];
        }
        return MotionEvent.obtain(0, 0, action, ids.length, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void secondScreenHandsSurfaceAndTouchesToTheEngine() {
        PokeParkActivity activity = start();
        int screen = display(1);
        activity.showSecondScreen();
        // The presentation goes onto the built-in presentation display just added.
        Presentation shown = (Presentation) ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing());
        assertEquals(screen, shown.getDisplay().getDisplayId());
        // A second call while the presentation shows keeps the same one rather than opening
        // another.
        activity.showSecondScreen();
        assertSame(shown, ShadowDialog.getLatestDialog());

        // The SurfaceView is the presentation's content, the first child of its content frame.
        SurfaceView view = (SurfaceView)
            ((ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        // A 400 by 240 surface reaches the engine with its size; destroying it then tells the
        // engine null with 0 by 0.
        holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 400, 240);
        holder.getCallbacks().forEach(callback -> callback.surfaceDestroyed(holder));
        // Pointer index 1 in the action's index bits: 1 << 8 = 0x100, so the pointer-down action
        // below is 0x105 and names the second pointer.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 1, 2));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | second, 1, 2, 3, 4));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 1, 2, 3, 5));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | second, 1, 2, 3, 5));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 1, 2));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_CANCEL, 1, 2, 3, 5));
        // Each event becomes one call per pointer, with the pointer's id rather than its index and
        // with action 0 for down, 2 for move and 1 for up. A pointer down or up names only the
        // pointer at the action's index (id 6), a move reports both pointers, and a cancel ends
        // every pointer with 1.
        assertEquals(List.of("secondSurface[" + holder.getSurface() + ", 400, 240]",
            "secondSurface[null, 0, 0]",
            "secondTouch[0, 5, 1.0, 2.0]", "secondTouch[0, 6, 3.0, 4.0]",
            "secondTouch[2, 5, 1.0, 2.0]", "secondTouch[2, 6, 3.0, 5.0]",
            "secondTouch[1, 6, 3.0, 5.0]", "secondTouch[1, 5, 1.0, 2.0]",
            "secondTouch[1, 5, 1.0, 2.0]", "secondTouch[1, 6, 3.0, 5.0]"), told);

        // hideSecondScreen dismisses that same presentation.
        activity.hideSecondScreen();
        assertFalse(shown.isShowing());
    }

    // -- open a page -------------------------------------------------------

    @Test
    public void openPageViewsTheUrl() {
        PokeParkActivity activity = start();
        activity.openPage("https://example.org/help");
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(Uri.parse("https://example.org/help"), page.getData());
    }

    // -- photo folder ------------------------------------------------------

    private Uri folder() {
        File folder = new File(context.getFilesDir(), "photos");
        folder.mkdirs();
        // A tree URI whose document id is the folder's path; Storage creates photos inside it by
        // joining that path and the name.
        return DocumentsContract.buildTreeDocumentUri(Storage.AUTHORITY, folder.getPath());
    }

    @Test
    public void photoFolderIsReportedAndRemembered() {
        PokeParkActivity activity = start();
        activity.choosePhotoFolder();
        // Gives -1 while the folder picker hasn't answered; after the answer it reads 1 for a
        // chosen folder and 0 for a cancel.
        assertEquals(-1, activity.takePhotoFolder());
        Intent first = answer(activity, Intent.ACTION_OPEN_DOCUMENT_TREE, folder());
        // The first picker opens with no starting place; the next one starts at the folder picked
        // before.
        assertFalse(first.hasExtra(DocumentsContract.EXTRA_INITIAL_URI));
        assertEquals(1, activity.takePhotoFolder());

        activity.choosePhotoFolder();
        Intent again = answer(activity, Intent.ACTION_OPEN_DOCUMENT_TREE, null);
        assertEquals(folder(), again.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI));
        assertEquals(0, activity.takePhotoFolder());
    }

    // -- save a photo ------------------------------------------------------

    @Test
    public void photoBytesLandInTheChosenFolder() throws Exception {
        PokeParkActivity activity = start();
        // With no folder chosen there is nowhere to create the photo, so the result is -1.
        assertEquals(-1, activity.createPhoto("a.jpg"));
        activity.choosePhotoFolder();
        answer(activity, Intent.ACTION_OPEN_DOCUMENT_TREE, folder());
        // Storage.createDocument makes photos/a.jpg and the returned fd is open for writing, so
        // the bytes land in that file.
        int fd = activity.createPhoto("a.jpg");
        new FileOutputStream(descriptor(fd)).write("JPEG".getBytes(StandardCharsets.UTF_8));
        assertEquals("JPEG", new String(Files.readAllBytes(
            new File(context.getFilesDir(), "photos/a.jpg").toPath()), StandardCharsets.UTF_8));
    }
}
