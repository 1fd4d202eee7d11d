package com.jalmeno.kokotime_recorder;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;

import com.google.android.gms.common.AccountPicker;
import com.jalmeno.kokotime_recorder.util.AppPrefs;
import com.jalmeno.kokotime_recorder.util.AppUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Gate screen: on every resume it requests storage, camera and account permissions, then settles
 * on one Google account name stored under "APPS_MAILADDRESS_KEY" and moves on.
 */
public class PermissionActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
    private static final String TAG = PermissionActivity.class.getSimpleName();

    private interface AccountSelectionListener {
        void onAccountSelected(String accountName);
    }

    /**
     * OK hands the shown name to the listener, Cancel hands null. Not cancelable, so one of the
     * two buttons must be pressed.
     */
    public static class AccountConfirmDialog extends DialogFragment {
        private String accountName;
        private AccountSelectionListener listener;

        public AccountConfirmDialog setListener(AccountSelectionListener listener) {
            this.listener = listener;
            setCancelable(false);
            return this;
        }

        public AccountConfirmDialog setAccountName(String accountName) {
            this.accountName = accountName;
            return this;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getString(R.string.register_account, accountName))
                    .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dismiss();
                            listener.onAccountSelected(accountName);
                        }
                    })
                    .setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dismiss();
                            listener.onAccountSelected(null);
                        }
                    });
            return builder.create();
        }
    }

    /**
     * The tapped row index maps straight back into accountNames, so the list order must match the
     * shown items.
     */
    public static class AccountChooserDialog extends DialogFragment {

        private List<String> accountNames;
        private AccountSelectionListener listener;

        public AccountChooserDialog setListener(AccountSelectionListener listener) {
            this.listener = listener;
            setCancelable(false);   // 選択されるまではダイアログを表示し続ける
            return this;
        }

        public AccountChooserDialog setAccountNames(List<String> accountNames) {
            this.accountNames = accountNames;
            return this;
        }

        @Override
        @NonNull
        public Dialog onCreateDialog(Bundle savedInsatnceState) {
            // setAccountNames must have been called before the dialog is shown.
            CharSequence[] items = accountNames.toArray(new CharSequence[0]);

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(getString(R.string.app_name) + " [" + getString(R.string.first_setup_accounts) + "]")
                    .setItems(items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dismiss();
                            String selectedName = accountNames.get(which);
                            listener.onAccountSelected(selectedName);
                        }
                    });

            return builder.create();
        }
    }

    private String selectedAccount = null;
    // Set when all permissions are granted; selection runs once, from onResume (which follows the
    // system's permission dialog) or else from the posted call.
    private boolean selectionPending = false;

    /**
     * Opens StartupActivity when the launching intent has no "requester" extra, otherwise
     * MainActivity. getExtras() is dereferenced directly, so the intent must carry an extras
     * bundle.
     */
    private void navigateNext() {
        startActivity((getIntent()
                .getExtras().getString("requester") == null) ?
                new Intent(PermissionActivity.this, StartupActivity.class) :
                new Intent(PermissionActivity.this, MainActivity.class));
        finish();
    }

    private void showAccountConfirm(final String accountName) {
        AccountConfirmDialog dialog = new AccountConfirmDialog();
        dialog.setAccountName(accountName);
        dialog.setListener(new AccountSelectionListener() {
            @Override
            public void onAccountSelected(String accountName) {
                // A confirmed name is saved and the flow ends; null clears the picker result and
                // restarts selection, which shows the chooser or picker again.
                if (accountName != null) {
                    AppPrefs.getInstance()
                            .putString2("APPS_MAILADDRESS_KEY", accountName);
                    navigateNext();
                } else {
                    selectedAccount = null;
                    selectAccount2();
                }
            }
        });
        dialog.show(getSupportFragmentManager(), "Dialog");
    }

    /**
     * Order: a picker result awaiting confirmation comes first; otherwise an already stored name
     * ends the flow; otherwise device accounts decide. None opens the system picker, one is saved
     * without asking, several open the chooser and then the confirm dialog.
     */
    private void selectAccount2() {
        String name = AppPrefs.getInstance().getString3("APPS_MAILADDRESS_KEY", "");
        if (selectedAccount == null || selectedAccount.isEmpty()) {
            if (!name.isEmpty()) {
                // すでに決定されている
                navigateNext();
                return;
            }
            // Passing null skips the default-name branch, so the names come from the override or
            // AccountManager.
            List<String> accounts = KokotimeRecorderApplication.getAccountNames(this, null);
            if (accounts == null || accounts.isEmpty()) {
                startAccountPicker();
                return;
            }

            if (accounts.size() > 1) {
                final List<String> fAccounts = accounts;
                // Posted so the chooser is shown after the current callback has returned.
                new android.os.Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        AccountChooserDialog chooser = new AccountChooserDialog();
                        chooser.setAccountNames(fAccounts);
                        chooser.setListener(new AccountSelectionListener() {
                            @Override
                            public void onAccountSelected(String accountName) {
                                showAccountConfirm(accountName);
                            }
                        });
                        chooser.show(getSupportFragmentManager(), "Dialog");
                    }
                });

                // ユーザの選択を待つ
                return;
            } else {
                AppPrefs.getInstance().putString2("APPS_MAILADDRESS_KEY", accounts.get(0));
            }
        } else {
            showAccountConfirm(selectedAccount);
            return;
        }
        navigateNext();
    }

    private void startAccountPicker() {
        Intent intent =
                AccountPicker.newChooseAccountIntent(
                        new AccountPicker.AccountChooserOptions.Builder()
                                .setAllowableAccountsTypes(Arrays.asList("com.google")).build());
        // The result lands in onActivityResult, which only records selectedAccount. onResume runs
        // afterwards, and once all permissions are granted it calls selectAccount2, which shows
        // the confirm dialog.
        startActivityForResult(intent, 256);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AppUtil.logDebug(TAG, "requestCode:" + requestCode + ", resultCode" + resultCode);
        // On cancel, selectedAccount stays null, so the next resume opens the picker again.
        if (resultCode == Activity.RESULT_OK && data != null) {
            Bundle extras = data.getExtras();
            AppUtil.logDebug(TAG, "bundle:" + extras);

            selectedAccount = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            AppUtil.logDebug(TAG, "Account Name=" + selectedAccount);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The account dialogs keep their names and listener in fields, so they are not restored
        // after a rotation; onResume runs the selection again and shows them anew.
        super.onCreate(null);
        setContentView(R.layout.permission_activity);
    }

    @Override
    protected void onPause() {
        AppUtil.logDebug(TAG, "onPause");
        super.onPause();
    }

    private static boolean hasPermission(Context context, String permission) {
        return (context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // 権限ごとのビットを合計し、要求時のコードと照合する
        int flag = 0;
        // Bit values must stay the same as in onResume. Example: CAMERA and GET_ACCOUNTS requested
        // gives 4 + 8 = 12. Only granted permissions are counted.
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) continue;
            switch (permissions[i]) {
                case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                    flag++;
                    break;
                case Manifest.permission.READ_EXTERNAL_STORAGE:
                    flag += 2;
                    break;

                case Manifest.permission.CAMERA:
                    flag += 4;
                    break;

                case Manifest.permission.GET_ACCOUNTS:
                    flag += 8;
                    break;
            }
        }
        // On a mismatch, the app's system settings page opens so the user can grant permissions
        // there, and this screen closes.
        if (flag == requestCode) {
            selectionPending = true;
            new android.os.Handler().post(new Runnable() {
                @Override
                public void run() {
                    AppUtil.logDebug(TAG, "post selectAccount()");
                    if (selectionPending) {
                        selectionPending = false;
                        selectAccount2();
                    }
                }
            });
        } else {
            Toast.makeText(this, R.string.permission_request_setting, Toast.LENGTH_LONG).show();
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", getPackageName(), null);
            intent.setData(uri);
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onResume() {
        AppUtil.logDebug(TAG, "onResume");
        super.onResume();

        List<String> permissions = new ArrayList<>();
        int flag = 0;
        if (!hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            flag++;
        }

        // READ_EXTERNAL_STORAGE is only checked from API 16 on.
        if (Build.VERSION.SDK_INT >= 16) {
            if (!hasPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                flag += 2;
            }
        }

        if (!hasPermission(this, Manifest.permission.CAMERA)) {
            permissions.add(Manifest.permission.CAMERA);
            flag += 4;
        }

        if (!hasPermission(this, Manifest.permission.GET_ACCOUNTS)) {
            permissions.add(Manifest.permission.GET_ACCOUNTS);
            flag += 8;
        }

        // Nothing left to request, so selection runs directly. Because onResume repeats after
        // returning from the picker or settings, this is where the flow resumes.
        if (permissions.size() == 0) {
            selectionPending = false;
            selectAccount2();
        } else {
            // The bit sum doubles as the request code so onRequestPermissionsResult can compare
            // it; it ranges from 1 to 15.
            ActivityCompat.requestPermissions(this, permissions.toArray(new String[0]), flag);
        }
    }

    @Override
    protected void onStart() {
        AppUtil.logDebug(TAG, "onStart");
        super.onStart();
    }

    @Override
    protected void onStop() {
        AppUtil.logDebug(TAG, "onStop");
        super.onStop();
    }
}
