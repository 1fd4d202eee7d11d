/*
 * Lets an operator register, replace or clear the organization's master cards, four admin slots
 * and two rescue slots, in a modal panel. show() builds the six slots in a fixed order, so list
 * positions 0–3 match Organization card indices and 4–5 match rescue indices, then loads the
 * stored values and wires the Cancel, back and Submit buttons. Each slot button either starts an
 * NFC read by installing a CardListener on MainActivity or asks before clearing its stored UID.
 * Every slot reads the shared slots list to reject a UID that another slot already holds. Submit
 * writes every slot back to Organization, saves, refreshes and schedules a register check.
 */
package com.jalmeno.kokotime_recorder.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.jalmeno.kokotime_recorder.MainActivity;
import com.jalmeno.kokotime_recorder.R;
import com.jalmeno.kokotime_recorder.data.Employee;
import com.jalmeno.kokotime_recorder.data.Organization;
import com.jalmeno.kokotime_recorder.reader.CardData;
import com.jalmeno.kokotime_recorder.reader.CardListener;
import com.jalmeno.kokotime_recorder.service.MainService;
import com.jalmeno.kokotime_recorder.util.AppPrefs;
import com.jalmeno.kokotime_recorder.util.AppUtil;
import com.jalmeno.kokotime_recorder.util.DialogHelper;
import com.jalmeno.kokotime_recorder.util.SoundThread;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * マスターカード登録処理を管理します。
 */
public class MasterCardUpdatePanel implements Dialog2 {

    /**
     * コンフィグ用カード設定スロットを管理します。
     */
    private class MasterCardSlot {
        /**
         * Shows this slot's state as "configured" or "not set", and a click on it starts the read
         * or the clear flow.
         */
        private Button button;
        private byte[] cardData = null; //非null値はカード設定済みの意味合いを持ちます。

        /**
         * コンストラクタです。
         *
         * @param activity 親アクティビティ
         * @param panel マスターカードパネルのView
         * @param resId 担当するボタンのresId
         */
        MasterCardSlot(final Activity activity, final View panel, final int resId) {
            button = (Button) panel.findViewById(resId);
            // Only the two rescue buttons also check the UID against employee records.
            final boolean isRescue =
                    (resId == R.id.RescueIcCardEditText01) || (resId == R.id.RescueIcCardEditText02);

            // Opens a cancellable "reading" dialog and installs a card listener that fills this
            // slot from the next card touched.
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    AppUtil.logDebug("OrganizationMasterCardUpdate", "AdminIcCardClickListener#run");

                    final View progressBar = LayoutInflater.from(MainActivity.getInstance().getApplicationContext()).inflate(R.layout.dialog_progress, null);
                    final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getInstance());
                    builder.setView(progressBar);
                    builder.setTitle(R.string.dialog_card_reading);
                    // Both the Cancel button and a dismissing cancel remove the NFC listener, so a
                    // card touched later cannot be written into this slot.
                    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Log.d("alertDialog", "onClick.NegativeButton");
                            MainActivity.getInstance().setNfcListener(null);
                            dialog.dismiss();
                        }
                    });
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Log.d("alertDialog", "onCancel");
                            MainActivity.getInstance().setNfcListener(null);
                            dialog.dismiss();
                        }
                    });
                    final AlertDialog alertDialog = builder.create();
                    alertDialog.show();

                    MainActivity.getInstance().setNfcListener(new CardListener() {
                        @Override
                        public void onCardTouch(CardData cardData) {
                            // Cancelling the dialog runs the OnCancelListener above, which sets
                            // the NFC listener to null, so each read takes only the first card
                            // touched.
                            alertDialog.cancel();
                            byte[] data = new byte[cardData.getUid().length];
                            // data is a copy of the UID made with Arrays.copyOf, used only for the
                            // duplicate check.
                            data = Arrays.copyOf(cardData.getUid(), data.length);

                            //自身以外の登録済みスロットから同じデータが検出された場合はエラーとする。
                            for (final MasterCardSlot slot: slots) {
                                // MasterCardSlot does not override equals, so this skips only this
                                // same slot object; a match in any other slot that holds a value
                                // beeps, shows the error and leaves this slot unchanged.
                                if ((!slot.equals(MasterCardSlot.this))
                                        && (slot.getCardData() != null)
                                        && (AppUtil.startsWithBytes(slot.getCardData(), data))) {
                                    SoundThread.getInstance().playMidBeep();
                                    DialogHelper.getInstance().showMessage(R.string.dialog_admin_user_add_exists_error_message);
                                    return;
                                }
                            }
                            //従業員情報に登録済みの場合、それはエラーとする。
                            if (isRescue) {
                                // Only for rescue slots: a UID that belongs to an employee is
                                // rejected and the message names that employee.
                                final Employee employeeInfo = MainService.getInstance().findRecordByBytes(cardData.getUid());
                                if (employeeInfo != null) {
                                    SoundThread.getInstance().playMidBeep();
                                    String msg = AppPrefs.getInstance().getStringById(R.string.dialog_admin_user_add_exists_error_message)
                                            + " (" + employeeInfo.getName() + ")";
                                    DialogHelper.getInstance().showInfo(msg);
                                    return;
                                }
                            }
                            // Reached only when no other slot and, for rescue slots, no employee
                            // holds the UID; the slot then stores its own copy and shows
                            // "configured".
                            SoundThread.getInstance().playLowBeep();
                            MasterCardSlot.this.cardData = Arrays.copyOf(cardData.getUid(), cardData.getUid().length);
                            MasterCardSlot.this.button.setText(AppPrefs.getInstance().getStringById(R.string.view_masterCardUpdate_configured));
                        }

                        @Override
                        public void onCardUp() {}
                    });
                }
            };

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtil.logDebug("OrganizationMasterCardUpdate", "editText.setOnClickListener#run");
                    // An empty slot starts a read; a filled slot asks first, and the dialog cannot
                    // be dismissed without choosing Yes or No.
                    if (MasterCardSlot.this.cardData == null) {
                        runnable.run();
                    }
                    else {
                        AlertDialog.Builder editBuilder = new AlertDialog.Builder(MainActivity.getInstance());
                        editBuilder.setTitle(AppPrefs.getInstance().getStringById(R.string.view_masterCardUpdate_title));
                        editBuilder.setMessage("\n" + AppPrefs.getInstance().getStringById(R.string.dialog_confirm_clear_mastercard_settings) + "\n");
                        editBuilder.setCancelable(false);
                        editBuilder.setPositiveButton(AppPrefs.getInstance().getStringById(R.string.dialog_button_yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Yes clears the UID and the label locally; Organization is
                                // changed only when Submit is pressed.
                                MasterCardSlot.this.cardData = null;
                                MasterCardSlot.this.button.setText(AppPrefs.getInstance().getStringById(R.string.view_masterCardUpdate_notSet));
                                // Any failure while closing the dialog is only logged, so the
                                // cleared state stays.
                                try {
                                    dialog.cancel();
                                }
                                catch (Throwable t) {
                                    AppUtil.logException(t);
                                }
                            }
                        });
                        editBuilder.setNegativeButton(AppPrefs.getInstance().getStringById(R.string.dialog_button_no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    dialog.cancel();
                                }
                                catch (Throwable t) {
                                    AppUtil.logException(t);
                                }
                            }
                        });
                        editBuilder.show();
                    }
                }
            });
        }

        /**
         * カード読み取りタスクが実行中である場合、読み取りタスクを途中でキャンセルします。
         */
        public void cancelCardRead() {
            // Clears whichever listener MainActivity holds, not only one installed by this slot.
            MainActivity.getInstance().setNfcListener((CardListener)null);
        }

        /**
         * 外部からのカード登録に使います。
         * 本メソッドを経由した場合、スロットは定義済み、つまりボタン表示テキストは「設定済み」となります。
         *
         * @param bytes カードの固有値を参照し、パラメータをセットします。
         */
        public void setCardData(byte[] bytes) {
            // Keeps the array reference it is given; any non-null value counts as registered.
            this.cardData = bytes;
            this.button.setText(AppPrefs.getInstance().getStringById(R.string.view_masterCardUpdate_configured));
        }

        /**
         * 内部のカード情報を取り出します。
         *
         * @return 内部のカード情報です。
         */
        public byte[] getCardData() {
            return this.cardData;
        }

        /**
         * 設定値をクリアします。
         */
        public void clearCardData() {
            // A null cardData is later passed as null to Organization on Submit.
            this.cardData = null;
            this.button.setText(AppPrefs.getInstance().getStringById(R.string.view_masterCardUpdate_notSet));
        }
    }

    // ---------------------------------------------

    private ArrayList<MasterCardSlot> slots = new ArrayList<>();

    /**
     * コンストラクタです。
     */
    public MasterCardUpdatePanel() {
    }

    /**
     * パネルをクローズし、設定画面に戻ります。
     */
    public void goBack() {
        // Closing the modal is handed to MainActivity.cancelModal2.
        MainActivity.getInstance().cancelModal2();
    }

    @Override
    public boolean onBackPressed() {
        // The back press is never consumed here.
        return false;
    }

    @Override
    public void onCancel() {
        //キャンセルボタン押下時のアクションです。
        //管理者メニューにもどり、カード書き込み処理をキャンセルして終了します。
        MainActivity.getInstance().findViewById(R.id.OrganizationMasterCardUpdate).setVisibility(View.GONE);
        // Hides the panel and returns to the admin menu, then stops any read still waiting for a
        // card.
        AdminMenu.show2();

        for (final MasterCardSlot mcs : this.slots) {
            mcs.cancelCardRead();
        }
    }

    @Override
    public void show() {
        //パネル表示時のアクションです。
        //モーダルパネルを表示し、現在のマスターカード設定値をパネルに描画します。
        final View panel = MainActivity.getInstance().findViewById(R.id.OrganizationMasterCardUpdate);
        panel.setVisibility(View.VISIBLE);

        // The add order fixes the mapping used by the load loops and by Submit: 0–3 are admin
        // cards 0–3 and 4–5 are rescue entries 0–1.
        this.slots.add(new MasterCardSlot(MainActivity.getInstance(), panel, R.id.AdminIcCardEditText01));
        this.slots.add(new MasterCardSlot(MainActivity.getInstance(), panel, R.id.AdminIcCardEditText02));
        this.slots.add(new MasterCardSlot(MainActivity.getInstance(), panel, R.id.AdminIcCardEditText03));
        this.slots.add(new MasterCardSlot(MainActivity.getInstance(), panel, R.id.AdminIcCardEditText04));
        this.slots.add(new MasterCardSlot(MainActivity.getInstance(), panel, R.id.RescueIcCardEditText01));
        this.slots.add(new MasterCardSlot(MainActivity.getInstance(), panel, R.id.RescueIcCardEditText02));

        // A 32-byte zero array is the marker for an unregistered slot when stored values are
        // loaded.
        final byte[] zeroBytes = new byte[32];
        Arrays.fill(zeroBytes, (byte)0);
        for (int index = 0; index < 4; index++) {
            final byte[] slotBytes = Organization.getInstance().getCardBytes(index);
            // A stored value that is null, or that AppUtil.startsWithBytes matches against the
            // zero array, shows the slot as "not set".
            if ((slotBytes == null) || (AppUtil.startsWithBytes(slotBytes, zeroBytes))) {
                this.slots.get(index).clearCardData();  //スロットは未登録の意味合い。
            }
            else {
                if (index < 4) {
                    this.slots.get(index).setCardData(slotBytes);
                }
            }
        }
        // Rescue entry 0 goes to slot 4 and entry 1 to slot 5.
        for (int index = 0; index < 2; index++) {
            final byte[] slotBytes = Organization.getInstance().getRescueBytes(index);
            if ((slotBytes == null) || (AppUtil.startsWithBytes(slotBytes, zeroBytes))) {
                this.slots.get(index + 4).clearCardData();  //スロットは未登録の意味合い。
            }
            else {
                this.slots.get(index + 4).setCardData(slotBytes);
            }
        }

        // Cancel and back stop any pending read and close the panel without writing anything to
        // Organization.
        final View.OnClickListener cancelListener =
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        for (final MasterCardSlot mcs: MasterCardUpdatePanel.this.slots) {
                            mcs.cancelCardRead();
                        }
                        MasterCardUpdatePanel.this.goBack();
                    }
                };
        panel.findViewById(R.id.CancelButton).setOnClickListener(cancelListener);
        panel.findViewById(R.id.imgBtnBack).setOnClickListener(cancelListener);

        panel.findViewById(R.id.SubmitButton).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Example: index 2 calls setCard(2, …) and index 5 calls setRescue(1,
                            // …); empty slots pass null.
                            for (int index = 0; index < MasterCardUpdatePanel.this.slots.size(); index++) {
                                if (index < 4) {
                                    Organization.getInstance().setCard(index, MasterCardUpdatePanel.this.slots.get(index).getCardData());
                                }
                                else {
                                    Organization.getInstance().setRescue(index - 4, MasterCardUpdatePanel.this.slots.get(index).getCardData());
                                }
                            }
                            Organization.getInstance().markModified();

                            //スロット1が未設定の場合、スロット1を32バイトの0x00で埋めておく。
                            if (Organization.getInstance().getCardBytes(0) == null) {
                                final byte[] zeroBytes = new byte[32];
                                Arrays.fill(zeroBytes, (byte)0);
                                Organization.getInstance().setCard(0, zeroBytes);
                            }

                            // The panel is hidden and any pending read is stopped before save is
                            // attempted.
                            panel.setVisibility(View.GONE);

                            for (final MasterCardSlot mcs: MasterCardUpdatePanel.this.slots) {
                                mcs.cancelCardRead();
                            }

                            // The panel is closed before saving. If save, refresh or scheduling
                            // throws, the error is logged and shown, and the panel stays closed.
                            MasterCardUpdatePanel.this.goBack();

                            Organization.getInstance().save();
                            Organization.getInstance().refreshFromRemote();
                            MainActivity.scheduleRegisterCheck();
                        }
                        catch (Throwable t) {
                            // Any Throwable from writing, saving, refreshing or scheduling gets a
                            // log entry, a mid beep and an info dialog with its text.
                            AppUtil.logException(t);
                            SoundThread.getInstance().playMidBeep();
                            DialogHelper.getInstance().showInfo(t.toString());
                        }
                    }
                }
        );
    }
}
