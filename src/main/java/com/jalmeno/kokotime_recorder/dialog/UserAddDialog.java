/*
 * Walks an admin through adding one employee using panels in MainActivity. show() counts records:
 * below five it opens the setup panel directly, otherwise it checks purchases.
 * handlePurchaseResult then either opens setup or shows one- and ten-person purchase options,
 * whose results come back through the same method. The setup panel validates a name and builds
 * newUser, then either reads an NFC card (rejecting one already on record) or uses random UUID
 * bytes, and showConfirmation leads to addUser. Error messages dismiss the modal when cancelled,
 * and onCancel hides the panels and returns to the admin menu.
 */
package com.jalmeno.kokotime_recorder.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.billingclient.api.Purchase;
import com.jalmeno.kokotime_recorder.MainActivity;
import com.jalmeno.kokotime_recorder.R;
import com.jalmeno.kokotime_recorder.billing.BillingManager;
import com.jalmeno.kokotime_recorder.reader.CardData;
import com.jalmeno.kokotime_recorder.reader.CardListener;
import com.jalmeno.kokotime_recorder.data.AsyncDatabase;
import com.jalmeno.kokotime_recorder.data.Employee;
import com.jalmeno.kokotime_recorder.service.MainService;
import com.jalmeno.kokotime_recorder.util.AppPrefs;
import com.jalmeno.kokotime_recorder.util.AppUtil;
import com.jalmeno.kokotime_recorder.util.DialogHelper;
import com.jalmeno.kokotime_recorder.util.PurchaseManager;
import com.jalmeno.kokotime_recorder.util.SoundThread;

import java.util.UUID;

public class UserAddDialog implements Dialog2 {
    private static final String TAG = "h";

    /**
     * Record count read in show(); compared against purchaseLicenseCount + 5 to decide whether
     * another employee fits.
     */
    private int employeeCount;
    /**
     * Value of MainService.getCacheSize(), read before the setup panel opens; each unit raises the
     * limit above the five free registrations by one.
     */
    private int purchaseLicenseCount;
    /**
     * Built by the submit handler in showUserSetup and read later by the card callback,
     * showConfirmation and addUser, so those steps only make sense after a successful submit.
     */
    private Employee newUser;

    public UserAddDialog() {
        this.employeeCount = 0;
        this.purchaseLicenseCount = 0;
    }

    /**
     * Shows a message from a string resource; cancelling it dismisses the whole modal, so the
     * error paths that use it end the add flow.
     */
    private void showErrorResource(int res) {
        DialogHelper.getInstance().showMessage(res, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialogInterface) {
                UserAddDialog.this.dismiss();
            }
        });
    }

    /**
     * Single sink for purchase outcomes from show() and startPurchase. The processing overlay is
     * hidden first so it does not stay up behind a message. A non-null errMessage wins over the
     * code; otherwise negative codes map to grouped error resources, 0 re-checks the limit, and
     * any other code gets a generic server error.
     */
    private void handlePurchaseResult(int res, String errMessage) {
        MainActivity.getInstance().findViewById(R.id.ProcessingDialog).setVisibility(View.GONE);

        if (errMessage != null) {
            showErrorMessage(errMessage);
        } else {
            switch (res) {
                case -11:
                case -10:
                case -9:
                case -8:
                    this.showErrorResource(R.string.error_access_database);
                    break;
                case -7:
                    this.showErrorResource(R.string.error_server_while_purchasing);
                    break;
                case -6:
                case -5:
                    this.showErrorResource(R.string.google_play_data_error_while_purchasing);
                    break;
                case -4:
                case -3:
                    this.showErrorResource(R.string.google_play_error_while_purchasing);
                    break;
                case -2:
                    this.showErrorResource(R.string.error_network_while_purchasing);
                    break;
                case -1:
                    this.showErrorResource(R.string.error_network_exception);
                    break;
                // Success: the limit is recomputed from the cache size. Example: cache size 10 and
                // 14 employees gives 15 > 14, so setup opens with one slot left; with 15
                // employees, 15 > 15 fails and the purchase panel is shown again.
                case 0: {
                    purchaseLicenseCount = MainService.getInstance().getCacheSize();
                    AppUtil.logDebug(TAG, "PurchaseLicenseCount:" + purchaseLicenseCount + " EmployeeCount:" + this.employeeCount);
                    if ((purchaseLicenseCount + 5) > this.employeeCount) {
                        this.showUserSetup();
                        // The purchase panel may still be visible from an earlier round, so it is
                        // hidden once setup is shown.
                        MainActivity.getInstance().findViewById(R.id.EmployePurchase).setVisibility(View.GONE);
                    } else {
                        this.showPurchaseOptions();
                    }
                    break;
                }
                default:
                    this.showErrorResource(R.string.error_access_server_while_purchasing);
            }
        }
    }

    /**
     * Starts a billing flow for one SKU. The callback is registered before launchPurchase so the
     * result has somewhere to go. The overlay is shown for the duration and hidden in each
     * callback path and on any exception thrown while launching.
     */
    private void startPurchase(final String sku) {
        AppUtil.logDebug(TAG, "buyPurchaseItem : " + sku);

        final BillingManager billingManager = MainActivity.getInstance().getBillingManager();
        try {
            MainActivity.getInstance().findViewById(R.id.ProcessingDialog).setVisibility(View.VISIBLE);
            MainActivity.getInstance().setBillingCallback(new BillingManager.PurchaseCallback() {
                @Override
                public void onResult(int res, Purchase purchase) {
                    // Billing success is then recorded through PurchaseManager; the result of that
                    // step, not the billing one, decides what happens next.
                    if (res == 0) {
                        PurchaseManager.getInstance().insertInAppPurchase(purchase, billingManager, new PurchaseManager.PurchaseStatusCallback() {
                            @Override
                            public void onResult(int res, String errMessage) {
                                MainActivity.getInstance().findViewById(R.id.ProcessingDialog).setVisibility(View.GONE);
                                int pResult = res;

                                // These result codes without a message are handled as success
                                if (errMessage == null && (res == -11 || res == -7)) {
                                    pResult = 0;
                                }

                                handlePurchaseResult(pResult, errMessage);
                            }
                        });
                    } else {
                        MainActivity.getInstance().findViewById(R.id.ProcessingDialog).setVisibility(View.GONE);

                        // A billing failure is turned into a message by the billing manager and
                        // passed on with code -1; if that message is null, handlePurchaseResult
                        // falls back to the network-exception resource.
                        String errMessage = billingManager.onError(res);
                        handlePurchaseResult(-1, errMessage);
                    }
                }
            });

            billingManager.launchPurchase(MainActivity.getInstance(), sku);
        } catch (Throwable e) {
            AppUtil.logException(e);
            MainActivity.getInstance().findViewById(R.id.ProcessingDialog).setVisibility(View.GONE);
        }
    }

    /**
     * Like showErrorResource, but for a ready-made text shown as a toast; its cancel also
     * dismisses the modal.
     */
    private void showErrorMessage(final String message) {
        DialogHelper.getInstance().showToast(message, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialogInterface) {
                UserAddDialog.this.dismiss();
            }
        });
    }

    /**
     * Reveals the purchase panel and wires its buttons: the two add buttons start purchases for
     * different SKUs, while cancel and back both dismiss. Each call reassigns the listeners,
     * replacing earlier ones.
     */
    private void showPurchaseOptions() {
        View view = MainActivity.getInstance().findViewById(R.id.EmployePurchase);
        view.setVisibility(View.VISIBLE);


        view.findViewById(R.id.EmployePurchaseAddOneButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                UserAddDialog.this.startPurchase("one.person.sku");
            }
        });
        view.findViewById(R.id.EmployePurchaseAddTenButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                UserAddDialog.this.startPurchase("ten.person.sku");
            }
        });
        view.findViewById(R.id.CancelButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                UserAddDialog.this.dismiss();
            }
        });
        view.findViewById(R.id.imgBtnBack).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                UserAddDialog.this.dismiss();
            }
        });
    }

    /**
     * Shows a progress dialog and installs an NFC listener until a card is touched or the dialog
     * is dismissed. Both the cancel button and the cancel path clear the NFC listener, so later
     * card touches no longer reach this flow.
     */
    private void showCardReadingDialog() {
        LayoutInflater li = LayoutInflater.from(MainActivity.getInstance().getApplicationContext());
        View view = li.inflate(R.layout.dialog_progress, null);

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.getInstance());
        alertDialog.setView(view);
        alertDialog.setTitle(R.string.dialog_card_reading);
        alertDialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int which) {
                Log.d("alertDialog", "onClick.NegativeButton");
                MainActivity.getInstance().setNfcListener(null);
                dialog.dismiss();
            }
        });
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                Log.d("alertDialog", "onCancel");
                MainActivity.getInstance().setNfcListener(null);
                dialog.dismiss();
            }
        });

        final AlertDialog dialog = alertDialog.create();
        dialog.show();


        MainActivity.getInstance().setNfcListener(new CardListener() {
            @Override
            public void onCardTouch(final CardData cardData) {
                // cancel() triggers the OnCancelListener above, which clears the NFC listener, so
                // later touches stop reaching this callback; the database lookup for this card
                // then runs asynchronously.
                dialog.cancel();

                AsyncDatabase.getInstance().findRecordById(cardData.getUid(), new AsyncDatabase.RecordCallback() {
                    @Override
                    public void onResult(Employee employee) {
                        // No record uses this card UID, so it becomes the new user's card and the
                        // flow moves to confirmation. A known UID instead plays a different beep
                        // and shows the existing employee's name, and no record is added.
                        if (employee == null) {
                            SoundThread.getInstance().playLowBeep();

                            dialog.cancel();

                            newUser.setCardBytes(cardData.getUid());
                            showConfirmation();
                        } else {
                            SoundThread.getInstance().playMidBeep();

                            String message = AppPrefs.getInstance().getStringById(R.string.dialog_admin_user_add_exists_error_message) + " (" + employee.getName() + ")";
                            DialogHelper.getInstance().showInfo(message);
                        }
                    }
                });

            }

            @Override
            public void onCardUp() {
            }
        });
    }

    /**
     * Fills and shows the setup panel. remainingCount is the number of free-plus-purchased slots
     * left; for example, cache size 0 and 3 employees gives 0 + 5 - 3 = 2.
     */
    private void showUserSetup() {
        int remainingCount = purchaseLicenseCount + 5 - this.employeeCount;
        AppUtil.logDebug(TAG, "Remaining Count : " + String.valueOf(remainingCount));
        AppUtil.logDebug(TAG, "mEmployeeCount : " + String.valueOf(this.employeeCount));

        View view = MainActivity.getInstance().findViewById(R.id.EmployeSetup);

        final EditText nameTextView = view.findViewById(R.id.UserNameTextView);

        TextView description = view.findViewById(R.id.UserAddDescriptionTextView);
        String liceseCount = null;

        // The description text depends on the case. With no slots left it adds a purchase
        // description. With no employees yet it shows only the free count. Otherwise it prefixes
        // the current registration count, with a different free-count text once the cache size is
        // non-zero.
        if (remainingCount <= 0) {
            liceseCount = AppPrefs.getInstance().getString2(R.string.view_user_add_currrent_registration, this.employeeCount) +
                    AppPrefs.getInstance().getStringById(R.string.view_user_add_description);
        } else {
            if (this.employeeCount == 0) {
                liceseCount = AppPrefs.getInstance().getString2(R.string.view_user_add_free_count, remainingCount);
            } else {
                if (purchaseLicenseCount == 0) {
                    liceseCount = AppPrefs.getInstance().getString2(R.string.view_user_add_currrent_registration, this.employeeCount) +
                            AppPrefs.getInstance().getString2(R.string.view_user_add_free_count, remainingCount);
                } else {
                    liceseCount = AppPrefs.getInstance().getString2(R.string.view_user_add_currrent_registration, this.employeeCount) +
                            AppPrefs.getInstance().getString2(R.string.view_user_add_free_count2, remainingCount);
                }
            }
        }

        description.setText(liceseCount);

        // The name field is cleared each time so a previous entry does not carry over.
        nameTextView.setText("");

        view.setVisibility(View.VISIBLE);

        // Cancel and back share one handler that dismisses the modal.
        View.OnClickListener cancelHandler = new View.OnClickListener() {
            public void onClick(View v) {
                UserAddDialog.this.dismiss();
            }
        };

        view.findViewById(R.id.CancelButton).setOnClickListener(cancelHandler);
        view.findViewById(R.id.imgBtnBack).setOnClickListener(cancelHandler);


        Button btn = view.findViewById(R.id.SubmitButton);
        // Validates the name at click time. An empty name and a name over 64 characters each add a
        // line to one message, and any message blocks the add.
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MainActivity.getInstance().hideKeyboard();

                String name = nameTextView.getText().toString();

                StringBuffer sb = new StringBuffer();
                if (name.isEmpty()) {
                    sb.append(AppPrefs.getInstance().getStringById(R.string.view_user_setup_validaate_error_name) + "\n");
                }
                if (name.length() > 64) {
                    sb.append(AppPrefs.getInstance().getStringById(R.string.view_user_setup_validaate_error_name_length) + "\n");
                }

                String errMessage = sb.toString();
                if (!errMessage.isEmpty()) {
                    DialogHelper.getInstance().showInfo(errMessage);
                } else {
                    // newUser is rebuilt on each valid submit, replacing any user from an earlier
                    // attempt.
                    newUser = new Employee();
                    newUser.initNew(null, name, "");

                    // The key mode is read again at click time: outside the default mode a card
                    // must be read, while in default mode no card is read.
                    if (!AppPrefs.getInstance().isKeyModeDefault()) {
                        showCardReadingDialog();
                    } else {
                        // Without a card reader a random UUID serves as the card
                        newUser.setCardChangeCount(-1);

                        // A fresh random UUID each time makes a clash with existing card bytes
                        // unlikely, and no database lookup is done on this path before
                        // confirmation.
                        UUID uuid = UUID.randomUUID();
                        newUser.setCardBytes(AppUtil.uuidToBytes(uuid));

                        showConfirmation();
                    }
                }
            }
        });

        // The button label reflects the key mode at the time the panel is shown.
        btn.setText(AppPrefs.getInstance().isKeyModeDefault() ? AppPrefs.getInstance().getStringById(R.string.view_user_add_card_no_reader) : AppPrefs.getInstance().getStringById(R.string.view_user_add_card));
    }

    /**
     * Closes the modal through MainActivity; every cancel, back and error-message path in this
     * class goes through here.
     */
    public void dismiss() {
        MainActivity.getInstance().cancelModal2();
    }

    /**
     * Always returns false and does nothing else.
     */
    @Override
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Asks the user to confirm the name before inserting, with message text that depends on the
     * key mode. Only OK continues to addUser; the negative button just closes this dialog and
     * leaves the setup panel as it was.
     */
    public void showConfirmation() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getInstance());
        builder.setTitle(AppPrefs.getInstance().getStringById(R.string.view_user_add_confirmation_title));

        String msg = null;
        if (!AppPrefs.getInstance().isKeyModeDefault()) {
            msg = AppPrefs.getInstance().getStringById(R.string.view_user_add_confirmation_message);
        } else {
            msg = AppPrefs.getInstance().getStringById(R.string.view_user_add_confirmation_message_non_reader);
        }

        msg += "\n\n";
        msg += AppPrefs.getInstance().getStringById(R.string.userName) + ": " + this.newUser.getName();

        builder.setMessage(msg);

        builder.setPositiveButton(MainActivity.getInstance().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // Closing is wrapped so that a failure to cancel is logged and the insert still
                // goes ahead.
                try {
                    dialog.cancel();
                } catch (Throwable e) {
                    AppUtil.logException(e);
                }

                UserAddDialog.this.addUser();

            }
        });

        builder.setNegativeButton(AppPrefs.getInstance().getStringById(R.string.dialog_button_negative), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                try {
                    dialog.cancel();
                } catch (Throwable e) {
                    AppUtil.logException(e);
                }

            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Marks the record with setNewEmployee(0) and inserts it asynchronously. The success message
     * is shown from the insert's completion callback, and cancelling that message dismisses the
     * modal.
     */
    public void addUser() {
        this.newUser.setNewEmployee(0);

        AsyncDatabase.getInstance().insertRecord(newUser, new Runnable() {
            @Override
            public void run() {
                DialogHelper.getInstance().showMessage(R.string.view_user_add_message, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        UserAddDialog.this.dismiss();
                    }
                });
            }
        });
    }

    /**
     * Hides both panels this class may have shown and returns to the admin menu.
     */
    @Override
    public void onCancel() {
        MainActivity.getInstance().findViewById(R.id.EmployeSetup).setVisibility(View.GONE);
        MainActivity.getInstance().findViewById(R.id.EmployePurchase).setVisibility(View.GONE);

        AdminMenu.show2();
    }

    /**
     * Entry point. employeeCount is read first because every later branch compares against it.
     */
    @Override
    public void show() {
        this.employeeCount = MainService.getInstance().getRecordCount();

        // Up to five employees can be registered without a purchase
        if (5 > this.employeeCount) {
            // The cache size is still read here so the setup text can account for purchased slots.
            purchaseLicenseCount = MainService.getInstance().getCacheSize();
            this.showUserSetup();
        } else {
            // From five employees on, a purchase check is needed, which requires both billing and
            // network; the overlay stays visible until handlePurchaseResult hides it.
            if (!MainActivity.getInstance().isBillingReady()) {
                this.showErrorResource(R.string.google_play_connection_error);
            } else if (!MainService.isNetworkReady()) {
                this.showErrorResource(R.string.error_network_while_purchasing);
            } else {
                MainActivity.getInstance().findViewById(R.id.ProcessingDialog).setVisibility(View.VISIBLE);

                PurchaseManager.getInstance().checkInAppPurchaseCommit(MainActivity.getInstance().getBillingManager(), new PurchaseManager.PurchaseStatusCallback() {
                    @Override
                    public void onResult(int res, String errMessage) {
                        UserAddDialog.this.handlePurchaseResult(res, errMessage);
                    }
                });
            }
        }
    }
}
