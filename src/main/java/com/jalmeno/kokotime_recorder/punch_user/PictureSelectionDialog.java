/*
 * Shows the photo-punch panel, which already exists in the activity's layout, fills in a person's
 * name and action, and turns a Submit tap into a timestamped punch followed by a saved photo. The
 * constructor sets the labels, wires both buttons to this object and makes the panel and camera
 * preview visible. Submit works once per instance: it tells the listener first, and the photo is
 * saved 200 ms later with the same timestamp. Cancel hides everything and reports onCancel.
 */
package com.jalmeno.kokotime_recorder.punch_user;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.jalmeno.kokotime_recorder.MainActivity;
import com.jalmeno.kokotime_recorder.R;
import com.jalmeno.kokotime_recorder.util.AppUtil;
import com.jalmeno.kokotime_recorder.util.DialogHelper;

public class PictureSelectionDialog implements View.OnClickListener {

    private final View rootView;
    private final Listener listener;
    private final CameraView cameraView;
    /**
     * Set by the first Submit that has a listener; any later Submit tap on the same instance
     * returns at once, so one dialog gives at most one punch and one photo.
     */
    private boolean submitted;

    public PictureSelectionDialog(Activity activity, String action, String name, Listener l) {
        this.listener = l;
        rootView = activity.findViewById(R.id.SelectionPicturedDialog);
        ((TextView) rootView.findViewById(R.id.txtName)).setText(name);
        ((TextView) rootView.findViewById(R.id.txtActtion)).setText(action);

        rootView.findViewById(R.id.SubmitButton).setOnClickListener(this);
        rootView.findViewById(R.id.CancelButton).setOnClickListener(this);

        cameraView = (CameraView)rootView.findViewById(R.id.viewCamera);

        rootView.setVisibility(View.VISIBLE);
        cameraView.setVisibility(View.VISIBLE);

    }

    /**
     * Hides the panel and preview without calling the listener; SelectionController.cancel() uses
     * this to close the dialog from outside.
     */
    public void hide() {
        rootView.setVisibility(View.GONE);
        cameraView.setVisibility(View.GONE);
    }


    @Override
    public void onClick(View view) {
        AppUtil.logDebug("SelectionPicturedDialog", "onClick");
        if (view.getId() == R.id.SubmitButton) {
            if (null != listener) {
                if (submitted) return;
                submitted = true;
                MainActivity.getInstance().showFlashView();
                DialogHelper.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        AppUtil.logDebug("SelectionPicturedDialog", "start proc");
                        // The punch time is the wall clock plus the offset returned by
                        // DialogHelper.getTimeOffset().
                        long timestamp = System.currentTimeMillis() +
                                DialogHelper.getInstance().getTimeOffset();
                        // A timestamp that falls exactly on a whole second is moved 1 ms later
                        // (for example 1000 becomes 1001), so the value passed on never ends in
                        // 000 ms.
                        if (0 == (timestamp % 1000)) timestamp++;
                        listener.onPunched(timestamp);
                        AppUtil.logDebug("SelectionPicturedDialog", "end proc");
                        // The delayed save reuses this exact value, so the photo is tied to the
                        // timestamp the listener received; the panel stays visible until the save
                        // runs.
                        final long stamp = timestamp;
                        DialogHelper.getInstance().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                cameraView.savePhoto(stamp);
                                rootView.setVisibility(View.GONE);
                                cameraView.setVisibility(View.GONE);
                            }
                        }, 200);
                    }
                });
            } else {
                // With no listener, Submit records nothing and only hides the panel and preview.
                rootView.setVisibility(View.GONE);
                cameraView.setVisibility(View.GONE);
            }
        } else if (view.getId() == R.id.CancelButton) {
            rootView.setVisibility(View.GONE);
            cameraView.setVisibility(View.GONE);
            if (null != listener) {
                listener.onCancel();
            }
        }
    }

    public interface Listener {

        void onPunched(long timestamp);

        void onCancel();
    }

}
