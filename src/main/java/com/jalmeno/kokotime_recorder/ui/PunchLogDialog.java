/*
 * Shows an employee's punch log as a modal dialog through the inherited PunchLogView, opening it
 * with show3. Closing through dismissPhotoDialog also cancels MainActivity's modal, whereas
 * onCancel skips that and hides the UserPunchLog view instead.
 */
package com.jalmeno.kokotime_recorder.ui;

import android.view.View;

import com.jalmeno.kokotime_recorder.MainActivity;
import com.jalmeno.kokotime_recorder.R;
import com.jalmeno.kokotime_recorder.data.Employee;
import com.jalmeno.kokotime_recorder.dialog.Dialog2;

public class PunchLogDialog extends PunchLogView implements Dialog2
{
	public PunchLogDialog(Employee employee)
	{
		super(employee);
	}

	@Override
	protected void dismissPhotoDialog()
	{
		super.dismissPhotoDialog();

		todayIndex();
	}

	@Override
	public boolean onBackPressed()
	{
		return false;
	}

	public void todayIndex()
	{
		MainActivity.getInstance().cancelModal2();
	}

	@Override
	public void onCancel()
	{
		// Calls the parent directly so that the override above does not also cancel the modal.
		super.dismissPhotoDialog();

		MainActivity.getInstance().findViewById(R.id.UserPunchLog).setVisibility(View.GONE);
	}

	@Override
	public void show()
	{
		super.show3();
	}
}
