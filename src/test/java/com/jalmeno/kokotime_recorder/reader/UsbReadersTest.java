package com.jalmeno.kokotime_recorder.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.jalmeno.kokotime_recorder.Host;
import com.jalmeno.kokotime_recorder.util.Sha256Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import stubusb.CardReaderDevice;

/**
 * The reader classes that UsbNfcManager starts for the other supported devices (the SCR331CL's runs
 * in MainScreenJobsTest), each on its stand-in: a Type A card with a 7-byte UID and a FeliCa card
 * are each reported once, by the double SHA-256 the built-in reader uses, and lifting one raises
 * onCardUp.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CardReaderDevice.Manager.class, CardReaderDevice.Connection.class})
public class UsbReadersTest {
    private final UsbManager usbManager = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    private void readsCards(CardReaderDevice.Model model, Function<UsbDevice, UsbReaderBase> start) throws InterruptedException {
        CardReaderDevice device = CardReaderDevice.plugIn(model);
        UsbReaderBase reader = start.apply(device.device);
        reader.setListener(new UsbReaderBase.ReaderListener() {
            @Override
            public void onTouch(UsbNfcManager.CardType cardType, byte[] touchId, byte[] idm, int offset, int length) {
                events.add(cardType + " " + Arrays.toString(touchId));
            }

            @Override
            public void onCardUp() {
                events.add("up");
            }

            @Override
            public void onClose() {
                events.add("closed");
            }
        });
        Executors.newSingleThreadExecutor().submit(reader);
        assertTrue(Host.waitFor(() -> device.opened, 5000));
        byte[] uid = {4, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66}, idm = {1, 1, 2, 3, 5, 8, 13, 21};
        device.place(false, uid);
        assertEquals("TypeA " + Arrays.toString(Sha256Utils.sha256Digest(Sha256Utils.sha256Digest(uid))), events.poll(10, TimeUnit.SECONDS));
        device.lift();
        assertEquals("up", events.poll(10, TimeUnit.SECONDS));
        device.place(true, idm);
        assertEquals("FeliCa " + Arrays.toString(Sha256Utils.sha256Digest(Sha256Utils.sha256Digest(idm))), events.poll(10, TimeUnit.SECONDS));
        device.lift();
        assertEquals("up", events.poll(10, TimeUnit.SECONDS));
        reader.stop();
        assertEquals("closed", events.poll(20, TimeUnit.SECONDS));
    }

    @Test
    public void rcs330ReaderPollsTypeAThenFelica() throws InterruptedException {
        readsCards(CardReaderDevice.Model.RCS330, d -> new Pn532Reader(null, usbManager, d));
    }

    @Test
    public void acr122ReaderReadsTheUidOnSlotChange() throws InterruptedException {
        readsCards(CardReaderDevice.Model.ACR122U, d -> new CardPollTask(usbManager, d));
    }

    @Test
    public void rcs380ReaderSelectsTypeABySteps() throws InterruptedException {
        readsCards(CardReaderDevice.Model.RCS380, d -> new UsbNfcReader(usbManager, d));
    }
}
