/*
 * Shows the tablet configuration panel, where the card reader mode, auto darkness, punch beep,
 * release selection, accepted card type and, with subscription, the app mode are chosen. show()
 * builds the reader spinner from whether the device has a built-in NFC adapter, maps the stored
 * KEY_MODE and KEY_NO_PHOTO to a spinner position, and keeps the note, beep, release and card type
 * rows in step with the selection. Submit maps the position back to a mode, commits the
 * preferences, saves the organization if the card type changed, then either confirms and queues a
 * sync request, or deactivates enabled employees whose card data is missing before warning the
 * user.
 */
package com.jalmeno.kokotime_recorder.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.nfc.NfcAdapter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalmeno.kokotime_recorder.KokotimeRecorderApplication;
import com.jalmeno.kokotime_recorder.MainActivity;
import com.jalmeno.kokotime_recorder.R;
import com.jalmeno.kokotime_recorder.data.AsyncDatabase;
import com.jalmeno.kokotime_recorder.data.DataItem;
import com.jalmeno.kokotime_recorder.data.Employee;
import com.jalmeno.kokotime_recorder.data.KokoTimeDatabase;
import com.jalmeno.kokotime_recorder.data.Organization;
import com.jalmeno.kokotime_recorder.data.RoomManager;
import com.jalmeno.kokotime_recorder.data.SyncRequestBuilder;
import com.jalmeno.kokotime_recorder.service.MainService;
import com.jalmeno.kokotime_recorder.util.AppPrefs;
import com.jalmeno.kokotime_recorder.util.AppUtil;
import com.jalmeno.kokotime_recorder.util.DialogHelper;
import com.jalmeno.kokotime_recorder.util.SoundThread;
import com.jalmeno.kokotime_recorder.view.ValueHolder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public class TabletConfigDialog implements Dialog2 {
	//region Constants
	private static final String TAG = "c0";
	//endregion

	//region Methods
	public void returnToMain() {
		// Closing is left to the main activity's cancelModal2.
		MainActivity.getInstance().cancelModal2();
	}
	//endregion

	//region Override Methods: Dialog2
	@Override
	public boolean onBackPressed() {
		return false;
	}

	@Override
	public void onCancel() {
		// Hides the configuration panel and calls AdminMenu.show2.
		MainActivity.getInstance().findViewById(R.id.TabletConfig).setVisibility(View.GONE);
		AdminMenu.show2();
	}

	@Override
	public void show() {
		final View view = MainActivity.getInstance().findViewById(R.id.TabletConfig);
		view.setVisibility(View.VISIBLE);
		final Spinner ICcardModeSpinner = (Spinner) view.findViewById(R.id.IcCardModeSpinner);
		if (AppPrefs.getInstance().isSubscriptionEnabled()) {
			view.findViewById(R.id.row_app_mode).setVisibility(View.VISIBLE);
			((RadioButton) view.findViewById(AppPrefs.getInstance().isSubscriptionModeTwo() ? R.id.app_mode_number : AppPrefs.getInstance().isSubscriptionAppMode() ? R.id.app_mode_enter_exit : R.id.app_mode_timeclock)).setChecked(true);
		} else {
			view.findViewById(R.id.row_app_mode).setVisibility(View.GONE);
		}
		final TextView noteView = (TextView) view.findViewById(R.id.NoteTextView);
		final View beepView = view.findViewById(R.id.beepOnPunch);
		final View releaseView = view.findViewById(R.id.releaseSelection);
		// The meaning of each position depends on the list built below. With an NFC adapter the
		// list is built-in, built-in and USB, don't use, don't use without photo, so positions 0
		// to 3 match these names. Without one it is USB, don't use, don't use without photo:
		// position 0 is the USB reader, 1 is don't use, 2 is without photo, and PositionOFF
		// matches no entry.
		final int PositionInternal = 0;
		final int PositionExternal = 1;
		final int PositionExternalNoPhoto = 2;
		final int PositionOFF = 3;
		final List<String> stringList = new ArrayList<String>();
		if(NfcAdapter.getDefaultAdapter(MainActivity.getInstance()) != null) {
			stringList.add(AppPrefs.getInstance().getStringById(R.string.view_tablet_config_cardreader_builtin));
			stringList.add(AppPrefs.getInstance().getStringById(R.string.view_tablet_config_cardreader_builtin_and_usb));
		} else {
			stringList.add(AppPrefs.getInstance().getStringById(R.string.view_tablet_config_cardreader_usb));
		}
		stringList.add(AppPrefs.getInstance().getStringById(R.string.view_tablet_config_cardreader_dont_use));
		stringList.add(AppPrefs.getInstance().getStringById(R.string.view_tablet_config_cardreader_dont_use_non_photo));
		final ArrayAdapter<String> adapter =
				new ArrayAdapter<String>(MainActivity.getInstance(), R.layout.simple_spinner_item, stringList);
		// Specify the layout to use when the list of choices appears
		adapter.setDropDownViewResource(R.layout.simple_spinner_item2);
		// Apply the adapter to the spinner
		ICcardModeSpinner.setAdapter(adapter);
		// An unset KEY_MODE reads as phaseThree. With NFC, phaseOne selects position 0 and
		// phaseTwo position 1; any other mode selects 3 when noPhoto is set and 2 otherwise,
		// matching how submit maps these positions back.
		int mode = AppPrefs.getInstance().getInt2("KEY_MODE", KokotimeRecorderApplication.phaseThree);
		boolean noPhoto = AppPrefs.getInstance().getBoolean2("KEY_NO_PHOTO", false);
		if(NfcAdapter.getDefaultAdapter(MainActivity.getInstance()) != null) {
			if (mode == KokotimeRecorderApplication.phaseOne) {
				ICcardModeSpinner.setSelection(PositionInternal);
				noteView.setVisibility(View.GONE);
				beepView.setVisibility(View.VISIBLE);
				releaseView.setVisibility(View.VISIBLE);
			} else if (mode == KokotimeRecorderApplication.phaseTwo) {
				ICcardModeSpinner.setSelection(PositionExternal);
				noteView.setVisibility(View.VISIBLE);
				beepView.setVisibility(View.VISIBLE);
				releaseView.setVisibility(View.VISIBLE);
			} else {
				if (noPhoto) {
					ICcardModeSpinner.setSelection(PositionOFF);
				} else {
					ICcardModeSpinner.setSelection(PositionExternalNoPhoto);
				}
				noteView.setVisibility(View.GONE);
				beepView.setVisibility(View.GONE);
				releaseView.setVisibility(View.GONE);
			}
		} else {
			// Without NFC only phaseTwo maps to the USB entry; a stored phaseOne falls into the
			// else branch and shows position 1 or 2 like phaseThree.
			if (mode == KokotimeRecorderApplication.phaseTwo) {
				ICcardModeSpinner.setSelection(PositionInternal);
				noteView.setVisibility(View.VISIBLE);
				beepView.setVisibility(View.VISIBLE);
				releaseView.setVisibility(View.VISIBLE);
			} else {
				if (noPhoto) {
					ICcardModeSpinner.setSelection(PositionExternalNoPhoto);
				} else {
					ICcardModeSpinner.setSelection(PositionExternal);
				}
				noteView.setVisibility(View.GONE);
				beepView.setVisibility(View.GONE);
				releaseView.setVisibility(View.GONE);
			}
		}

		final View cardTypeView = view.findViewById(R.id.cardType);
		// Repeats the show-time row mapping on every selection, and also shows the card type row
		// for a USB-reading position only when isUsbNfcReady reports true; the no-reader positions
		// hide all four rows.
		ICcardModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if(NfcAdapter.getDefaultAdapter(MainActivity.getInstance()) != null) {
					if (position == PositionInternal) {
						noteView.setVisibility(View.GONE);
						beepView.setVisibility(View.VISIBLE);
						cardTypeView.setVisibility(View.GONE);
						releaseView.setVisibility(View.VISIBLE);
					} else if (position == PositionExternal) {
						noteView.setVisibility(View.VISIBLE);
						beepView.setVisibility(View.VISIBLE);
						if(!MainActivity.getInstance().isUsbNfcReady()){
							cardTypeView.setVisibility(View.GONE);
						}else {
							cardTypeView.setVisibility(View.VISIBLE);
						}
						releaseView.setVisibility(View.VISIBLE);
					} else {
						noteView.setVisibility(View.GONE);
						beepView.setVisibility(View.GONE);
						cardTypeView.setVisibility(View.GONE);
						releaseView.setVisibility(View.GONE);
					}
				} else {
					if (position == PositionInternal) {
						noteView.setVisibility(View.VISIBLE);
						beepView.setVisibility(View.VISIBLE);
						if(!MainActivity.getInstance().isUsbNfcReady()){
							cardTypeView.setVisibility(View.GONE);
						}else {
							cardTypeView.setVisibility(View.VISIBLE);
						}
						releaseView.setVisibility(View.VISIBLE);
					} else {
						noteView.setVisibility(View.GONE);
						beepView.setVisibility(View.GONE);
						cardTypeView.setVisibility(View.GONE);
						releaseView.setVisibility(View.GONE);
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		RadioGroup group = (RadioGroup) view.findViewById(R.id.autoDarknessState);
		boolean darkness = AppPrefs.getInstance().getBoolean2("darkness", false);
		group.check(darkness ? R.id.autoDarknessTrue : R.id.autoDarknessFalse);

		group = (RadioGroup) view.findViewById(R.id.beepOnPunchState);
		boolean beepSetting = AppPrefs.getInstance().getBoolean2("BEEP_PUNCH", true);
		group.check(beepSetting ? R.id.beepOnPunchTrue : R.id.beepOnPunchFalse);

		group = (RadioGroup) view.findViewById(R.id.releaseSelectionType);
		final boolean releaseSelection = AppPrefs.getInstance().getBoolean2("RELEASE_SELECTION", false);
		group.check(releaseSelection ? R.id.releaseSelectionYes : R.id.releaseSelectionNo);

		group = (RadioGroup) view.findViewById(R.id.acceptCardType);
		// The stored mode is compared with ReaderMode ordinals; any other value, including the
		// ENABLE_TYPEA_FELICA ordinal that submit writes for "all", checks the cardAll button.
		int s380Mode = Organization.getInstance().getS380Mode();
		int cardTypeId = R.id.cardAll;

		if (s380Mode ==  Organization.ReaderMode.ENABLE_TYPEA.ordinal()) {
			cardTypeId = R.id.cardTypeA;
			AppUtil.logDebug(TAG, "s380Mode:" + s380Mode + " : cardTypeA");
		} else if (s380Mode ==  Organization.ReaderMode.ENABLE_FELICA.ordinal()) {
			cardTypeId = R.id.cardFelica;
			AppUtil.logDebug(TAG, "s380Mode:" + s380Mode + " : cardFelica");
		}else{
			AppUtil.logDebug(TAG, "s380Mode:" + s380Mode + " : cardAll");
		}

		group.check(cardTypeId);

		// The initial card type row depends only on USB reader readiness; the spinner listener
		// later refines it per position.
		if(MainActivity.getInstance().isUsbNfcReady()) {
			cardTypeView.setVisibility(View.VISIBLE);
		} else {
			cardTypeView.setVisibility(View.GONE);
		}

		final View.OnClickListener exitClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				returnToMain();
			}
		};

		view.findViewById(R.id.CancelButton).setOnClickListener(exitClickListener);
		view.findViewById(R.id.imgBtnBack).setOnClickListener(exitClickListener);

		view.findViewById(R.id.SubmitButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Values put on this editor take effect only at the commit further down.
				SharedPreferences.Editor editor = AppPrefs.getInstance().getPreferences().edit();
				// Every branch below overwrites this default, so it is never used as is.
				int mode = KokotimeRecorderApplication.phaseTwo;
				boolean noPhoto = false;
				if(NfcAdapter.getDefaultAdapter(MainActivity.getInstance()) != null) {
					if (ICcardModeSpinner.getSelectedItemPosition() == PositionInternal) {
						mode = KokotimeRecorderApplication.phaseOne;
					} else if (ICcardModeSpinner.getSelectedItemPosition() == PositionExternal) {
						mode = KokotimeRecorderApplication.phaseTwo;
					} else {
						mode = KokotimeRecorderApplication.phaseThree;
						if (ICcardModeSpinner.getSelectedItemPosition() == PositionOFF) {
							noPhoto = true;
						}
					}
				} else {
					if(ICcardModeSpinner.getSelectedItemPosition() == PositionInternal) {
						mode = KokotimeRecorderApplication.phaseTwo;
					} else {
						mode = KokotimeRecorderApplication.phaseThree;
						if (ICcardModeSpinner.getSelectedItemPosition() == PositionExternalNoPhoto) {
							noPhoto = true;
						}
					}
				}

				// Evaluated before the new KEY_MODE is committed. True when isKeyModeDefault is
				// true, the chosen mode reads cards (not phaseThree) and subscription is off; it
				// selects the employee deactivation path at the end.
				boolean needReset = AppPrefs.getInstance().isKeyModeDefault() && mode != KokotimeRecorderApplication.phaseThree && !AppPrefs.getInstance().isSubscriptionEnabled();
				boolean applyRoomDashboard = false;
				if (AppPrefs.getInstance().isSubscriptionEnabled()) {
					// 0 is timeclock, 1 enter/exit, 2 number. applyRoomDashboard is true when
					// isSubscriptionAppMode, read before the new value is stored, is true and
					// timeclock is chosen, or is false and 1 or 2 is chosen; a change from 1 to 2
					// gives false.
					int subAppMode = 0;
					RadioButton subRadioEnterExit = (RadioButton) view.findViewById(R.id.app_mode_enter_exit);
					RadioButton subRadioNumber = (RadioButton) view.findViewById(R.id.app_mode_number);
					if (subRadioEnterExit.isChecked()) subAppMode = 1;
					else if (subRadioNumber.isChecked()) subAppMode = 2;
					applyRoomDashboard = AppPrefs.getInstance().isSubscriptionAppMode() ? subAppMode == 0 : subAppMode != 0;
					AppPrefs.getInstance().setSubscriptionAppMode(subAppMode);
				}

				editor.putInt("KEY_MODE", mode);
				editor.putBoolean("KEY_NO_PHOTO", noPhoto);

				// The action panel is enabled for card-reading modes; the room dashboard block
				// below may set it again.
				if (mode != KokotimeRecorderApplication.phaseThree) {
					MainActivity.getInstance().getActionPanel().setEnabled(true);
				}else {
					MainActivity.getInstance().getActionPanel().setEnabled(false);
				}

				RadioButton radioDarknessTrue = (RadioButton) view.findViewById(R.id.autoDarknessTrue);
				AppUtil.logDebug(TAG, " radioDarknessTrue.isChecked():" + radioDarknessTrue.isChecked());
				editor.putBoolean("darkness", radioDarknessTrue.isChecked());

				// Hidden rows belong to the no-reader positions. There the beep is forced on and
				// release selection off, and the sound thread receives the same beep value at
				// once.
				if(view.findViewById(R.id.beepOnPunch).getVisibility() == View.VISIBLE) {
					RadioButton radioBeepTrue = (RadioButton) view.findViewById(R.id.beepOnPunchTrue);
					editor.putBoolean("BEEP_PUNCH", radioBeepTrue.isChecked());
					SoundThread.getInstance().setSoundEnabled(radioBeepTrue.isChecked());
				} else {
					editor.putBoolean("BEEP_PUNCH", true);
					SoundThread.getInstance().setSoundEnabled(true);
				}

				if(view.findViewById(R.id.releaseSelection).getVisibility() == View.VISIBLE) {
					RadioButton radioReleaseSelectionYes = (RadioButton) view.findViewById(R.id.releaseSelectionYes);
					editor.putBoolean("RELEASE_SELECTION", radioReleaseSelectionYes.isChecked());
				} else {
					editor.putBoolean("RELEASE_SELECTION", false);
				}

				// commit writes synchronously, so the preference values are stored before the
				// steps below run.
				editor.commit();
				AppUtil.logDebug(TAG, " APP_CONFIG_DARKNESS:" + AppPrefs.getInstance().getBoolean2("darkness", false));

				// The card type is taken only from a visible row, so a hidden row leaves the
				// stored reader mode unchanged.
				if(view.findViewById(R.id.cardType).getVisibility() == View.VISIBLE) {

					// This default stands for the cardAll button, used when neither type A nor
					// FeliCa is checked.
					int s380Mode = Organization.ReaderMode.ENABLE_TYPEA_FELICA.ordinal();
					RadioButton radioCardTypeA = (RadioButton) view.findViewById(R.id.cardTypeA);
					if(radioCardTypeA.isChecked()){
						s380Mode = Organization.ReaderMode.ENABLE_TYPEA.ordinal();
					}else {
						RadioButton radioFelica = (RadioButton) view.findViewById(R.id.cardFelica);
						if (radioFelica.isChecked()) {
							s380Mode = Organization.ReaderMode.ENABLE_FELICA.ordinal();
						}
					}

					// The reader is reinitialised and the organization saved only when the mode
					// actually changes. If save throws, the error is logged, the in-memory mode
					// stays set, refreshFromRemote and scheduleRegisterCheck are skipped and the
					// screen stays open.
					if(s380Mode != Organization.getInstance().getS380Mode()) {
						Organization.getInstance().setS380Mode(s380Mode);
						// The reader is reinitialised before save, so it already uses the new mode
						// even if save then throws.
						MainActivity.getInstance().initUsbNfc();
						try {
							Organization.getInstance().save();
							Organization.getInstance().refreshFromRemote();
							MainActivity.scheduleRegisterCheck();

						} catch (Exception e) {
							AppUtil.logException(e);
							return;
						}
					}
				}

				if (!needReset) {
					// Switching into app mode enables the panel, labels slots 0 and 1 as room in
					// and out, clears slots 2 to 5 and shows "room empty" for a present count of
					// 0, otherwise the formatted count. Switching out disables the panel and
					// relabels each slot from the punch name array.
					if (AppPrefs.getInstance().isSubscriptionEnabled() && applyRoomDashboard) {
						// Apply settings to room controls
						ValueHolder valueHolder = MainActivity.getInstance().getActionPanel();
						if (AppPrefs.getInstance().isSubscriptionAppMode()) {
							valueHolder.setEnabled(true);
							valueHolder.setLabel(0, AppPrefs.getInstance().getStringById(R.string.punchname_room_in));
							valueHolder.setLabel(1, AppPrefs.getInstance().getStringById(R.string.punchname_room_out));
							valueHolder.setLabel(2, null);
							valueHolder.setLabel(3, null);
							valueHolder.setLabel(4, null);
							valueHolder.setLabel(5, null);
							int present = RoomManager.getInstance().getPresentCount();
							valueHolder.setText((present == 0) ? AppPrefs.getInstance().getStringById(R.string.room_empty) : AppPrefs.getInstance().getString2(R.string.in_room_people, present));
						} else {
							valueHolder.setEnabled(false);
							String[] punchNames = Organization.getInstance().getPunchNameArray();
							for (int i = 0; i < punchNames.length; i++) {
								valueHolder.setLabel(i, punchNames[i]);
							}
						}
					}
					// Cancelling the confirmation hides the panel and returns to main; the sync
					// request and register check below are queued straight away, without waiting
					// for it.
					DialogHelper.getInstance().showMessage(R.string.configuration_update, new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							view.setVisibility(View.GONE);
							returnToMain();
						}
					});
					final DataItem dataItem = (new SyncRequestBuilder()).buildRequest();
					AsyncDatabase.getInstance().saveDataItem(dataItem, null);
					MainActivity.scheduleRegisterCheck();
				} else {
					// A processing overlay covers the screen while the database work runs; records
					// are read once here before the callback.
					final View processingView = MainActivity.getInstance().findViewById(R.id.ProcessingDialog);
					processingView.setVisibility(View.VISIBLE);
					final Collection<Employee> records = MainService.getInstance().getRecords();
					AsyncDatabase.getInstance().withDatabase(new AsyncDatabase.DatabaseCallback() {
						@Override
						public void onResult(KokoTimeDatabase db) {
							final List<String> names = new LinkedList<String>();
							if (records != null) {
								for (Employee employee : records) {
									// An enabled employee qualifies when its card change count is
									// -1, its card string is blank, or hasEmptyCard is true. A
									// copy is deactivated and written to the database, the object
									// in records is left unchanged, and its uuid is collected.
									if (employee.isEnabled() && (employee.getCardChangeCount() == -1 || AppUtil.isBlank(employee.getCardString()) || employee.hasEmptyCard())) {
										Employee updatedEmployee = new Employee(employee);
										updatedEmployee.deactivate();
										db.updateEmployeeData(updatedEmployee);
										names.add(employee.getUuid());
									}
								}
							}
							// Hides the overlay and shows the reader warning; cancelling it shows
							// the update confirmation, whose cancel closes the panel.
							DialogHelper.getInstance().post(new Runnable() {
								@Override
								public void run() {
									processingView.setVisibility(View.GONE);
									final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getInstance());
									builder.setMessage(AppPrefs.getInstance().getStringById(R.string.view_tablet_config_cardreader_warning));
									builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
										@Override
										public void onCancel(DialogInterface dialog) {
											DialogHelper.getInstance().showMessage(R.string.configuration_update, new DialogInterface.OnCancelListener() {
												@Override
												public void onCancel(DialogInterface dialog) {
													view.setVisibility(View.GONE);
													returnToMain();
												}
											});
										}
									});
									final AlertDialog dialog = builder.create();
									dialog.show();
								}
							});
							// The collected uuids are passed to deactivateRecords only when at
							// least one employee qualified.
							if (names.size() > 0) {
								DialogHelper.getInstance().post(new Runnable() {
									@Override
									public void run() {
										MainService.getInstance().deactivateRecords(names);
									}
								});
							}
						}
					});
				}
			}
		});
	}
	//endregion
}
