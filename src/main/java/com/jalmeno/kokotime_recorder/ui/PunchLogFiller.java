/*
 * Shows an employee's punch log on construction (via show3) and turns the left and right filler
 * areas into tap targets. Tapping either one dismisses the log: the handlers are detached, the
 * UserPunchLog view is hidden and the optional DismissListener is notified.
 */
package com.jalmeno.kokotime_recorder.ui;

import android.view.View;

import com.jalmeno.kokotime_recorder.MainActivity;
import com.jalmeno.kokotime_recorder.R;
import com.jalmeno.kokotime_recorder.data.Employee;

public class PunchLogFiller extends PunchLogView implements View.OnClickListener
{
	public interface DismissListener
	{
		void onDismiss();
	}

	/**
	 * May be null, in which case a dismissal notifies nobody.
	 */
	private final DismissListener listener;

	public PunchLogFiller(Employee employee, DismissListener listener)
	{
		super(employee);
		this.listener = listener;

		super.show3();

		rootView.findViewById(R.id.leftFiller).setClickable(true);
		rootView.findViewById(R.id.leftFiller).setOnClickListener(this);
		rootView.findViewById(R.id.rightFiller).setClickable(true);
		rootView.findViewById(R.id.rightFiller).setOnClickListener(this);
	}

	@Override
	public void dismissPhotoDialog()
	{
		super.dismissPhotoDialog();

		// Clearing the click handlers stops further taps on the fillers from calling this method
		// again.
		rootView.findViewById(R.id.leftFiller).setClickable(false);
		rootView.findViewById(R.id.leftFiller).setOnClickListener(null);
		rootView.findViewById(R.id.rightFiller).setClickable(false);
		rootView.findViewById(R.id.rightFiller).setOnClickListener(null);

		MainActivity.getInstance().findViewById(R.id.UserPunchLog).setVisibility(View.GONE);

		if (listener != null)
			listener.onDismiss();
	}

	@Override
	public void onClick(View v)
	{
		dismissPhotoDialog();
	}
}
