package com.jalmeno.kokotime_recorder.reader;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;

import com.jalmeno.kokotime_recorder.R;
import com.jalmeno.kokotime_recorder.util.AppUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Singleton that asks for USB permission for a supported reader, opens the matching reader
 * implementation on a shared thread pool and forwards card events to the current Handler. The
 * permission result and detach events arrive through usbReceiver.
 */
public class UsbNfcManager {

    private static final String TAG = "i";

    /**
     * This same action string is used in the PendingIntent and in the IntentFilter of register().
     * If they differ, permission results are never delivered to usbReceiver.
     */
    private static final String ACTION_USB_PERMISSION = "jp.jalmeno.kokotime.USB_PERMISSION";

    // スレッドプール型オブジェクト
    private static final ExecutorService EXECUTOR = Executors
            .newCachedThreadPool();

    /**
     * Created only by getInstance, which is synchronized.
     */
    private static UsbNfcManager instance = null;
    private Context context;
    private UsbManager usbManager;
    private UsbDevice device;
    private PendingIntent permissionIntent;
    private Future<Void> task;
    private String readerName;
    private Handler handler;
    private boolean typeAEnabled = true;
    private boolean felicaEnabled = true;
    /**
     * Number of startScan calls left before the next scan runs. scanUsbDevices sets it to 10 after
     * a permission request, so the next 9 calls return at once and the 10th scans again.
     */
    private int retryCount = 0;

    /**
     * When this is true and pendingDevice is set, onClose asks for permission for pendingDevice
     * once the current reader has closed.
     */
    private boolean permissionRequested = false;
    private UsbDevice pendingDevice = null;

    /**
     * 対応しているデバイスのリスト
     */
    private static List<SupportedDevice> SUPPORTED_DEVICES;

    static {
        // A device is matched only on vendor and product ID. A device that is not in this list is
        // never requested or opened.
        List<SupportedDevice> list = new ArrayList<>();
        list.add(new SupportedDevice(0x054c, 0x06c3, ReaderType.SONY_RCS380, "Sony Corp. FeliCa S380 [PaSoRi]"));
        list.add(new SupportedDevice(0x04e6, 0x5290, ReaderType.SCR331CL_NTTCOM, "SCM Microsystems, Inc. SCR331CL-NTTCom"));
        list.add(new SupportedDevice(0x054c, 0x02e1, ReaderType.SONY_RCS330, "Sony Corp. FeliCa S330/360/370 [PaSoRi]"));
        list.add(new SupportedDevice(0x072f, 0x2200, ReaderType.ACR_122, "Advanced Card Systems, Ltd\tACR122U"));
        list.add(new SupportedDevice(0x04e6, 0x5291, ReaderType.SCM_SCL010, "SCM Microsystems, Inc. SCL010"));
        SUPPORTED_DEVICES = Collections.unmodifiableList(list);
    }

    /**
     * カードタイプを定義します
     */
    public enum CardType {
        /**
         * Listeners receive cardType.ordinal() in CardData, and Unknown is 0. Reordering these
         * constants changes the numbers that handlers receive.
         */
        Unknown,
        /**
         * Type A カード
         */
        TypeA,
        /**
         * Type B カード
         */
        TypeB,
        /**
         * FeliCa カード
         */
        FeliCa
    }

    /**
     * リーダーのタイプを定義します
     */
    public enum ReaderType {
        /**
         * NXP PN531
         */
        NXP_PN531,
        /**
         * SONY PN531
         */
        SONY_PN531,
        /**
         * NXP PN533
         */
        NXP_PN533,
        /**
         * ASK LOGO
         */
        ASK_LOGO,
        /**
         * SCM SCL3711
         */
        SCM_SCL3711,
        /**
         * SONY RCS330
         */
        SONY_RCS330,
        /**
         * SONY RCS380
         */
        SONY_RCS380,
        /**
         * SCR331CL NTTCom
         */
        SCR331CL_NTTCOM,
        /**
         * ACR_122
         */
        ACR_122,
        /**
         * SCM SCL010
         */
        SCM_SCL010,
        ;
    }

    /**
     * Broadcast Receiver です<br>
     * パーミッション、デタッチイベントを処理します
     */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            AppUtil.logDebug(TAG, "mUsbReceiver:" + action);

            if (ACTION_USB_PERMISSION.equals(action)) {
                onUsbPermission(intent);
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                onUsbDeviceDetached(intent);
            }
        }
    };

    private UsbReaderBase.ReaderListener readerListener = new UsbReaderBase.ReaderListener() {

        @Override
        public void onCardUp() {
            AppUtil.logDebug(TAG, "onUpCard");
            // If no Handler is set, events are dropped rather than queued.
            if (handler != null) handler.sendEmptyMessage(R.id.USB_NFC_EVENT_UP);
        }

        @Override
        public void onTouch(CardType cardType, byte[] idm, byte[] pmm, int systemCode, int time) {
            if (handler != null) {
                handler.sendMessage(handler.obtainMessage(R.id.USB_NFC_EVENT_TOUCH, new CardData(cardType.ordinal(), idm, pmm, systemCode, time)));
            }

        }

        @Override
        public void onClose() {
            // Clearing device lets the next startScan run a scan again.
            device = null;
            if (permissionRequested && pendingDevice != null) {
                permissionRequested = false;
                usbManager.requestPermission(pendingDevice, permissionIntent);
                pendingDevice = null;
            }
        }

    };

    private UsbReaderBase reader = null;

    private UsbNfcManager(Context context) {
        AppUtil.logDebug(TAG, "SDK_INT:" + Build.VERSION.SDK_INT);
        final Intent permissionIntentInternal = new Intent(ACTION_USB_PERMISSION);
        permissionIntentInternal.setPackage(context.getPackageName());

        // On API 31 and above a mutability flag is required. FLAG_MUTABLE lets UsbManager add
        // EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED to the broadcast. Request code 0 means every
        // call shares one PendingIntent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            /* API Level  31 or higher */
            permissionIntent = PendingIntent.getBroadcast(context, 0, permissionIntentInternal, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        } else {
            /* Lower API Level */
            permissionIntent = PendingIntent.getBroadcast(context, 0, permissionIntentInternal, 0);
        }
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        task = null;
        readerName = "";

        // No reader is open yet, so register() only registers the receiver and keeps the context.
        register(context);
    }

    /**
     * USBを外された場合に呼び出されます
     *
     * @param intent 受信したインテント
     */
    private void onUsbDeviceDetached(Intent intent) {
        AppUtil.logDebug(TAG, "actionUsbDeviceDetached");
        // The name is compared as well as vendor and product ID, so unplugging a second identical
        // reader does not reset the one in use.
        UsbDevice usbDevice = intent
                .getParcelableExtra(UsbManager.EXTRA_DEVICE);
        if (device != null
                && device.getVendorId() == usbDevice.getVendorId()
                && device.getProductId() == usbDevice.getProductId()
                && device.getDeviceName().equals(usbDevice.getDeviceName())) {
            if (reader != null) {
                resetReader();
            }
        }
    }

    /**
     * If called with a different context, the receiver is registered on that context through
     * register(), which closes any open reader first.
     */
    public synchronized static UsbNfcManager getInstance(Context context) {
        if (UsbNfcManager.instance == null) {
            UsbNfcManager.instance = new UsbNfcManager(context);
        } else if (!UsbNfcManager.instance.getContext().equals(context)) {
            UsbNfcManager.instance.register(context);
        }
        return UsbNfcManager.instance;
    }

    /**
     * USBパーミッションの結果を受信した場合に呼び出されます
     *
     * @param intent 受信したインテント
     */
    private void onUsbPermission(Intent intent) {
        AppUtil.logDebug(TAG, "actionUsbPermission");
        // While a reader is open, further permission results are ignored, so only one reader runs
        // at a time.
        if (device != null) // ←すでにreaderが許可/使用されている場合
            return;
        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) { // ←許可されている場合
            UsbDevice usbDevice = intent
                    .getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (usbDevice == null)
                return;

            /* 多重処理防止 */
            if (task != null && !task.isDone()) return;

            // Only the first table entry that matches is used. readerName is set from a fixed
            // string per branch, and isSonyRcs380 compares against that string. SCL010 devices
            // also report "SCR331CL".
            for (SupportedDevice supportedDevice : SUPPORTED_DEVICES) {
                if (supportedDevice.getVendorId() == usbDevice.getVendorId()
                        && supportedDevice.getProductId() == usbDevice
                        .getProductId()) {

                    /* SCR331かSCL010の場合 デバイスタイプのマッチを確認 */
                    if (supportedDevice.getReaderType() == ReaderType.SCR331CL_NTTCOM
                            || supportedDevice.getReaderType() == ReaderType.SCM_SCL010) {
                        /* マッチした場合 */
                        AppUtil.logDebug(TAG, "actionUsbPermission:"
                                + supportedDevice.getName());
                        device = usbDevice;
                        reader = new UsbCardReader(usbManager, device);
                        reader.setListener(readerListener);
                        task = EXECUTOR.submit(reader);
                        readerName = "SCR331CL";
                        break;
                    } else if (supportedDevice.getReaderType() == ReaderType.SONY_RCS330) {
                        /* マッチした場合 */
                        AppUtil.logDebug(TAG, "actionUsbPermission:"
                                + supportedDevice.getName());
                        device = usbDevice;
                        reader = new Pn532Reader(supportedDevice, this.usbManager, device);
                        reader.setListener(readerListener);
                        task = EXECUTOR.submit(reader);
                        readerName = "SONY_RCS330";
                        break;
                    } else if (supportedDevice.getReaderType() == ReaderType.SONY_RCS380) {
                        AppUtil.logDebug(TAG, "actionUsbPermission:"
                                + supportedDevice.getName());
                        device = usbDevice;
                        reader = new UsbNfcReader(usbManager, device);
                        reader.setListener(readerListener);
                        task = EXECUTOR.submit(reader);
                        readerName = "SONY_RCS380";
                        // Options are applied after the reader has been submitted.
                        // setCardTypesEnabled can change them again while it runs.
                        reader.setOptions(typeAEnabled, felicaEnabled);
                        break;
                    } else if (supportedDevice.getReaderType() == ReaderType.ACR_122) {
                        /* マッチした場合 */
                        AppUtil.logDebug(TAG, "actionUsbPermission:"
                                + supportedDevice.getName());
                        device = usbDevice;
                        reader = new CardPollTask(usbManager, device);
                        reader.setListener(readerListener);
                        task = EXECUTOR.submit(reader);
                        readerName = "ACR_122";
                        break;
                    }
                }
            }
        }
    }

    /**
     * デバイスリストをスキャンし対応するデバイスが存在すれば接続を試行します
     */
    private void scanUsbDevices() {
        // The counter is decremented before it is checked. A value of 1 therefore allows a scan on
        // this call.
        if (retryCount > 0) {
            retryCount--;
        }
        if (retryCount > 0) {
            return;
        }
        for (UsbDevice usbDevice : usbManager.getDeviceList().values()) {
            AppUtil.logDebug(TAG, "getDeviceList: "
                    + String.format("%04X:%04X", usbDevice.getVendorId(), usbDevice.getProductId()));

            // break leaves only this inner loop. Each attached supported device gets its own
            // permission request in the same pass.
            for (SupportedDevice supportedDevice : SUPPORTED_DEVICES) {
                if (usbDevice.getVendorId() == supportedDevice.getVendorId()
                        && usbDevice.getProductId() == supportedDevice
                        .getProductId()) { // ←vendorIDとProductIDが一致する場合
                        if (device == null) {
                            AppUtil.logDebug(TAG, "request usb permission." + this);
                            usbManager.requestPermission(usbDevice, permissionIntent); // ←USBデバイスへのアクセスを許可を要求（メッセージを表示）する
                            retryCount = 10;
                            break;
                        } else {

                            // Only the first pass that finds a device while one is open stops the
                            // reader. onClose later clears the flag.
                            if (!permissionRequested) {
                                permissionRequested = true;
                                reader.stop();
                                retryCount = 0;
                                break;
                            }

                        }
                    }
            }
        }
    }

    /**
     * Precondition: reader is not null. The listener is removed before stop() so no card events
     * reach the Handler after the reset.
     */
    private void resetReader() {
        reader.setListener(null);
        reader.stop();
        device = null;
        reader = null;
        task = null;
        retryCount = 0;
        readerName = "";

    }

    /**
     * The receiver is unregistered only while a device is open. Any exception is logged and not
     * rethrown. retryCount is always reset, so the next startScan scans immediately.
     */
    public void close() {
        try {
            if (device != null) {
                if (reader != null) {
                    resetReader();
                }

                context.unregisterReceiver(usbReceiver);
            }
        } catch (Throwable t) {
            AppUtil.logException(t);
        }
        retryCount = 0;
    }

    public void release() {
        close();
    }

    public void reattach() {
        if (context != null)
            register(context);
    }

    /**
     * close() runs first, so any open reader is stopped before the receiver is registered on the
     * given context.
     */
    public void register(Context context) {
        close();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // From API 33 a receiver for the app's own broadcasts states that it is not exported;
        // targeting API 34 makes registering without it throw.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(usbReceiver, filter);
        }
        this.context = context;
    }

    public void setHandler(Handler handler) {

        this.handler = handler;
    }

    /**
     * The values are stored for readers opened later. They are pushed to the current reader only
     * when it is an RCS380.
     */
    public void setCardTypesEnabled(boolean typeAEnabled, boolean felicaEnabled) {
        this.typeAEnabled = typeAEnabled;
        this.felicaEnabled = felicaEnabled;
        if (isSonyRcs380()) {
            reader.setOptions(typeAEnabled, felicaEnabled);
        }
    }

    public Context getContext() {
        return context;
    }

    public void startScan() {
        if (device == null) {
            scanUsbDevices();
        }
    }

    public boolean isDeviceConnected() {
        return device != null;
    }

    public boolean isSonyRcs380() {
        boolean rc = "SONY_RCS380".equals(readerName);
        return rc;
    }

    public String getReaderName() {
        return this.readerName;
    }

    /**
     * 対応デバイスを表現するクラスです
     */
    public static class SupportedDevice {
        private ReaderType readerType;
        private String name;
        private int vendorId;
        private int productId;

        public SupportedDevice(int vendorId, int productId, ReaderType readerType, String name) {
            this.vendorId = vendorId;
            this.productId = productId;
            this.readerType = readerType;
            this.name = name;
        }

        /**
         * リーダータイプ
         *
         * @return ReaderType 対応デバイスのリーダータイプ
         * @see ReaderType
         */
        public ReaderType getReaderType() {
            return readerType;
        }

        /**
         * 対応デバイス名
         *
         * @return name デバイス名
         */
        public String getName() {
            return name;
        }

        /**
         * デバイスの ProductId
         *
         * @return productId デバイスのProductId
         */
        public int getProductId() {
            return productId;
        }

        /**
         * デバイスの VendorId
         *
         * @return vendorId デバイスのVendorId
         */
        public int getVendorId() {
            return vendorId;
        }
    }

}
