package com.jalmeno.kokotime_recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.jalmeno.kokotime_recorder.data.AsyncDatabase;
import com.jalmeno.kokotime_recorder.data.Employee;
import com.jalmeno.kokotime_recorder.data.KokoTimeDatabase;
import com.jalmeno.kokotime_recorder.data.Organization;
import com.jalmeno.kokotime_recorder.data.RoomSettings;
import com.jalmeno.kokotime_recorder.dialog.AdminMenu;
import com.jalmeno.kokotime_recorder.util.AppUtil;
import com.jalmeno.kokotime_recorder.util.Sha256Utils;
import com.jalmeno.kokotime_recorder.view.FlashMockSurfaceView;
import com.jalmeno.kokotime_recorder.view.clock.ClockView;
import com.jalmeno.kokotime_recorder.view.clock.DateDisplay;
import com.jalmeno.kokotime_recorder.view.clock.DigitView;
import com.jalmeno.kokotime_recorder.view.clock.DigitView2;
import com.jalmeno.kokotime_recorder.view.scene.GroupNode;
import com.jalmeno.kokotime_recorder.view.scene.Node;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import stubusb.CardReaderDevice;


/** The main clock screen, and punching by card through the built-in NFC reader or a USB reader. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land")
public class MainScreenJobsTest {
    @Rule
    public final TestRule servers = Host.servers();
    // Tap points on the 1280x800 screen (design scale 1): logo, log, mail, punch slots "Clock in" and "Break end".
    private static final float[] LOGO = {140, 50}, LOG = {390, 72}, MAIL = {890, 72}, CLOCK_IN = {140, 617}, BREAK_END = {740, 617};
    private static final int LOW = 24, HIGH = 93, MID = 21; // the tones SoundThread plays

    private final Host host = new Host();
    private MainActivity main;
    private Bitmap screen;



    /** First setup with the built-in NFC reader. */
    private void mainScreen() {
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        mainScreen(0);
    }

    /** First setup with the card-reader-mode choice; the system starts the service and gives the main screen its surface. */
    private void mainScreen(int readerMode) {
        main = (MainActivity) host.setUpTablet(readerMode);
        host.startServices();
        assertTrue(Host.waitFor(() -> main.findViewById(R.id.Main).getVisibility() == View.VISIBLE, 10000));
        screen = Host.createSurface(main.findViewById(R.id.mainFlashMockSurfaceView));
        assertTrue(Host.waitFor(() -> main.getActionPanel().isInitialized(), 5000));
    }

    private void tap(float[] at) {
        View surface = main.findViewById(R.id.mainFlashMockSurfaceView);
        long t = SystemClock.uptimeMillis();
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at[0], at[1], 0));
    }

    private void select(float[] slot, int index) {
        tap(slot);
        assertTrue(Host.waitFor(() -> main.getActionPanel().getValue() == index, 3000));
    }

    /** The system's foreground dispatch: the touched tag comes back to MainActivity through its pending intent. */
    private void touchCard(byte[] id) throws Exception {
        Tag tag = ReflectionHelpers.callStaticMethod(Tag.class, "createMockTag", ClassParameter.from(byte[].class, id),
                ClassParameter.from(int[].class, new int[0]), ClassParameter.from(Bundle[].class, new Bundle[0]), ClassParameter.from(long.class, 0L));
        Intent found = new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag).putExtra(NfcAdapter.EXTRA_ID, id);
        shadowOf(NfcAdapter.getDefaultAdapter(main)).getIntent().send(main, 0, found);
        host.controllerOf(main).newIntent(shadowOf(host.app).getNextStartedActivity());
    }

    /** The card key the built-in reader looks employees up by. */
    private static byte[] cardOf(byte[] id) {
        return Sha256Utils.sha256Digest(Sha256Utils.sha256Digest(id));
    }

    /** Registers an employee with a card the way UserAddDialog does. */
    private static void register(String name, byte[] id) {
        Employee e = new Employee();
        e.initNew(null, name, "");
        e.setCardBytes(cardOf(id));
        e.setNewEmployee(0);
        boolean[] done = {false};
        AsyncDatabase.getInstance().insertRecord(e, () -> done[0] = true);
        assertTrue(Host.waitFor(() -> done[0], 5000));
    }

    /** The next dialog shown after `before` dialogs that draws a scene (about, punch result, card notices). */
    private static AlertDialog sceneDialog(int before) {
        return Host.awaitDialog(d -> ShadowDialog.getShownDialogs().indexOf(d) >= before
                && ((ViewGroup) d.findViewById(android.R.id.custom)).getChildAt(0) instanceof FlashMockSurfaceView);
    }

    private static int shown() {
        return ShadowDialog.getShownDialogs().size();
    }

    private static boolean beeped(Integer... tones) {
        return Host.waitFor(() -> {
            List<Integer> played = new ArrayList<>();
            for (ShadowToneGenerator.Tone t : ShadowToneGenerator.getPlayedTones()) played.add(t.type());
            return played.equals(Arrays.asList(tones));
        }, 5000);
    }

    /** Today's punch times of the one employee in the TimeList table. */
    private String punchesToday() {
        int today = AppUtil.getDayNumber(System.currentTimeMillis(), Organization.getInstance().getDateEdge());
        List<RoomSettings> rows = new KokoTimeDatabase(host.app).selectTimeListOnDate(today);
        return rows == null || rows.isEmpty() ? "" : rows.get(0).getCode();
    }

    private static <T extends Node> T find(GroupNode group, Class<T> type) {
        for (Node n : group.children) {
            T found = type.isInstance(n) ? type.cast(n) : n instanceof GroupNode ? find((GroupNode) n, type) : null;
            if (found != null) return found;
        }
        return null;
    }

    /** The number of colours on the screen's last posted frame. */
    private int colours() {
        Set<Integer> colours = new HashSet<>();
        synchronized (screen) {
            for (int x = 0; x < screen.getWidth(); x += 5) for (int y = 0; y < screen.getHeight(); y += 5) colours.add(screen.getPixel(x, y));
        }
        return colours.size();
    }

    /** A tablet in the UK: the date reads day/month/year. */
    @Test
    @Config(qualifiers = "en-rGB-w1280dp-h800dp-land")
    public void mainScreenDrawsTheClockAndItsButtonsReact() {
        mainScreen();
        assertTrue("screen drawn", Host.waitFor(() -> colours() > 20, 3000));
        ClockView clock = find(main.getActionPanel(), ClockView.class);
        long now = System.currentTimeMillis();
        String drawn = "";
        for (int i : new int[] {0, 1, 3, 4}) drawn += ((DigitView) clock.children.get(i)).value;
        assertTrue(drawn, drawn.equals(String.format("%tH%<tM", now)) || drawn.equals(String.format("%tH%<tM", now - 60000)));
        List<Node> date = new ArrayList<>(find(main.getActionPanel(), DateDisplay.class).children);
        date.sort((a, b) -> Float.compare(a.x, b.x));
        drawn = "";
        for (Node n : date) drawn += n instanceof DigitView2 && ((DigitView2) n).digitValue >= 0 ? ((DigitView2) n).digitValue : "";
        assertEquals(String.format("%td%<tm%<tY", now), drawn);

        int before = shown();
        tap(LOGO);
        sceneDialog(before).cancel();
        select(LOG, -2);
        select(MAIL, -3);
        select(CLOCK_IN, 0);
    }

    @Test
    public void cardPunchIsRecordedThenAsksOnDuplicateAndSkip() throws Exception {
        mainScreen();
        byte[] card = {1, 2, 3, 4};
        register("Hanako", card);
        select(CLOCK_IN, 0);
        int before = shown();
        touchCard(card);
        sceneDialog(before);
        long punched = System.currentTimeMillis();
        assertTrue(beeped(LOW));
        assertTrue(Host.waitFor(() -> punchesToday().matches("\\[\\d{13}, 0, 0, 0, 0, 0\\]"), 5000));
        String first = punchesToday();

        // The same card again within 3 s is ignored; after that a second "Clock in" asks first.
        before = shown();
        touchCard(card);
        Host.waitFor(() -> System.currentTimeMillis() - punched > 3000, 4000);
        assertEquals(before, shown());
        touchCard(card);
        AlertDialog confirm = Host.awaitDialog(Host.titled(R.string.dialog_title_confirmation));
        assertTrue(beeped(LOW, HIGH));
        before = shown();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        sceneDialog(before);
        assertTrue(Host.waitFor(() -> !punchesToday().equals(first), 5000));

        // "Break end" without "Break start" asks to skip; cancel records nothing.
        select(BREAK_END, 3);
        touchCard(card);
        AlertDialog skip = Host.awaitDialog(d -> d != confirm && d.isShowing() && Host.titled(R.string.dialog_title_confirmation).test(d));
        assertTrue(beeped(LOW, HIGH, HIGH));
        String second = punchesToday();
        skip.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.idle();
        assertEquals(second, punchesToday());
    }

    @Test
    public void unknownRescueAndAdminCardsTakeTheirPaths() throws Exception {
        mainScreen();
        byte[] rescue = {5, 5, 5, 5}, admin = {6, 6, 6, 6}, taro = {7, 7, 7, 7};
        register("Taro", taro);
        Organization.getInstance().setRescue(0, cardOf(rescue));
        Organization.getInstance().setCard(1, cardOf(admin));

        int before = shown();
        touchCard(new byte[] {9, 9, 9, 9});
        sceneDialog(before).cancel();
        assertTrue(beeped(MID));
        assertEquals("", punchesToday());

        // Without a selected punch a registered card shows its last punch and records nothing.
        before = shown();
        touchCard(taro);
        sceneDialog(before).cancel();
        assertTrue(beeped(MID, LOW));
        assertEquals("", punchesToday());

        // A rescue card needs a selected punch: without one it is refused, with one it opens the employee list.
        before = shown();
        touchCard(rescue);
        sceneDialog(before).cancel();
        assertTrue(beeped(MID, LOW, MID));
        select(CLOCK_IN, 0);
        touchCard(rescue);
        assertTrue(Host.waitFor(() -> main.findViewById(R.id.SelectionView).getVisibility() == View.VISIBLE, 5000));
        assertTrue(beeped(MID, LOW, MID, LOW));
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(Host.waitFor(() -> main.findViewById(R.id.SelectionView).getVisibility() != View.VISIBLE, 5000));

        touchCard(admin);
        assertTrue(Host.waitFor(AdminMenu::isShowing, 5000));
        assertTrue(beeped(MID, LOW, MID, LOW, LOW));
    }

    /** Without built-in NFC the first choice is the USB reader; the stand-in SCR331CL is plugged in. */
    @Test
    @Config(shadows = {CardReaderDevice.Manager.class, CardReaderDevice.Connection.class})
    public void usbReaderCardPunchesAndUnknownCardIsRefused() {
        CardReaderDevice reader = CardReaderDevice.plugIn(CardReaderDevice.Model.SCR331CL);
        mainScreen(0);
        assertTrue(Host.waitFor(main::isUsbNfcReady, 5000));
        byte[] card = {1, 2, 3, 4};
        register("Hanako", card);
        select(CLOCK_IN, 0);
        int before = shown();
        reader.place(false, card);
        AlertDialog result = sceneDialog(before);
        assertTrue(beeped(LOW));
        assertTrue(Host.waitFor(() -> punchesToday().matches("\\[\\d{13}, 0, 0, 0, 0, 0\\]"), 5000));
        String first = punchesToday();

        // Lifting the card closes the result; the same card again within 3 s is ignored.
        reader.lift();
        assertTrue(Host.waitFor(() -> !result.isShowing(), 5000));
        int after = shown();
        reader.place(false, card);
        Host.waitFor(() -> shown() > after, 300);
        reader.lift();
        reader.place(true, new byte[] {1, 1, 2, 3, 5, 8, 13, 21});
        sceneDialog(after);
        assertTrue(beeped(LOW, MID));
        assertEquals(after + 1, shown());
        assertEquals(first, punchesToday());

        // Back from another app, the reader is opened again.
        host.controllerOf(main).pause().stop().restart().start().resume();
        assertTrue(Host.waitFor(main::isUsbNfcReady, 5000));
    }
}
