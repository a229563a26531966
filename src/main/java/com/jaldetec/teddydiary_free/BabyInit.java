/*
 * A compound view where the user enters a baby's name, gender, birth date and photo. Its fields
 * are prefilled from and saved to the "babyInfo" shared preferences. The attribute constructor
 * inflates the layout, binds the children and loads the stored values, and all clicks then pass
 * through onClick. The birth field is filled from a date picker, and the photo is chosen in
 * another activity whose result the host hands back through setPhoto. OK or Cancel ask the hosting
 * Diary activity to hide the panel.
 */
package com.jaldetec.teddydiary_free;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jaldetec.teddydiary_free.paper.io.FileExplorer;

import java.util.Date;

public class BabyInit extends LinearLayout implements View.OnClickListener {
	String mName = null;
	String mGender = null;
	String mBirth = null;
	Context mContext = null;

	ImageView mbabyCheck = null;
	LinearLayout mshowinit = null;

	ImageView mbabyImage = null;
	EditText mbabyName = null;
	EditText mbabyGender = null;
	EditText mbabyBirth = null;
	/**
	 * Whether the panel should appear again on start-up; it is persisted under "Init Show" both
	 * when toggled and on OK.
	 */
	Boolean mChecked = false;

	private LayoutInflater mInflater;

	private static final int DATE_DIALOG_ID = 0;

	private int mYear;
	private int mMonth;
	private int mDay;

	/**
	 * Receives the picked date; monthOfYear is zero-based, which updateDisplay corrects by adding
	 * one.
	 */
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {

		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			mYear = year;
			mMonth = monthOfYear;
			mDay = dayOfMonth;
			updateDisplay();
		}

	};

	/**
	 * Only stores the context; the layout is not inflated here, so every view field stays null,
	 * which is why the setters below check for null.
	 */
	public BabyInit(Context context) {
		super(context);

		mContext = context;
	}

	/**
	 * Used when the view is declared in XML: inflates the layout into this view and then at once
	 * binds and fills the children.
	 */
	public BabyInit(Context context, AttributeSet attrs) {
		super(context, attrs);
		mInflater = LayoutInflater.from(context);
		mInflater.inflate(R.layout.babyinit, this);
		mContext = context;
		findViews();
	}

	public void findViews() {
		mbabyImage = (ImageView) (findViewById(R.id.baby_img));
		mbabyName = (EditText) (findViewById(R.id.babyname));
		mbabyGender = (EditText) (findViewById(R.id.babysex));
		mbabyBirth = (EditText) (findViewById(R.id.babybirth));

		Button babyOk = (Button) (findViewById(R.id.babyok));
		Button babyCancel = (Button) (findViewById(R.id.babycancel));

		mbabyCheck = (ImageView) (findViewById(R.id.DispBox));
		mshowinit = (LinearLayout) (findViewById(R.id.showagin));

		// Values saved earlier by the OK button; a missing key yields null, which leaves the
		// matching field empty.
		SharedPreferences shp = mContext.getSharedPreferences("babyInfo", Activity.MODE_PRIVATE);

		mName = shp.getString("Baby Name", null);
		mGender = shp.getString("Baby Gender", null);
		mBirth = shp.getString("Baby Birth", null);
		mChecked = shp.getBoolean("Init Show", false);
		// The check box is an ImageView whose background drawable shows the checked state.
		mbabyCheck.setBackgroundResource(mChecked ? R.drawable.btnchoosed : R.drawable.btn_choose);

		mbabyName.setText(mName);
		mbabyGender.setText(mGender);
		mbabyBirth.setText(mBirth);

		mbabyImage.setOnClickListener(this);
		babyOk.setOnClickListener(this);
		babyCancel.setOnClickListener(this);
		mbabyCheck.setOnClickListener(this);

		// The birth field shows no cursor and opens the date picker on click, so its text normally
		// comes from the picker.
		mbabyBirth.setCursorVisible(false);
		mbabyBirth.setOnClickListener(this);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.baby_img:
			Intent i = new Intent();
			i.setType("image/*");
			i.setAction(Intent.ACTION_GET_CONTENT);
			((Activity) mContext).startActivityForResult(i, Utils.BABYIMG_PATH);
			break;
		case R.id.babybirth:

			// The picker starts on today's date: Date.getYear counts from 1900 and getMonth is
			// zero-based, matching DatePickerDialog's month argument.
			final Date date = new Date();
			mYear = date.getYear() + 1900;
			mMonth = date.getMonth();
			mDay = date.getDate();
			// A new dialog is built on every click rather than through the Activity's managed
			// dialogs.
			final Dialog dlg = onCreateDialog(DATE_DIALOG_ID);
			dlg.show();
			break;

		case R.id.babyok:
			mName = mbabyName.getText().toString();
			mGender = mbabyGender.getText().toString();
			mBirth = mbabyBirth.getText().toString();

			SharedPreferences shp = mContext.getSharedPreferences("babyInfo",
					Activity.MODE_PRIVATE);
			SharedPreferences.Editor editor = shp.edit();

			editor.putString("Baby Name", mName);
			editor.putString("Baby Gender", mGender);
			editor.putString("Baby Birth", mBirth);
			editor.putBoolean("Init Show", mChecked);
			// commit writes synchronously before the panel is hidden; the cast requires the host
			// context to be a Diary.
			editor.commit();

			((Diary) mContext).hideInit();

			break;

		case R.id.babycancel:
			((Diary) mContext).hideInit();

			break;
		case R.id.DispBox: {
			// The toggle is saved at once, so it persists even if the user then presses Cancel.
			mChecked = !mChecked;
			if (mChecked) {
				mbabyCheck.setBackgroundResource(R.drawable.btnchoosed);
			} else {
				mbabyCheck.setBackgroundResource(R.drawable.btn_choose);
			}
			SharedPreferences prf = mContext.getSharedPreferences("babyInfo",
					Activity.MODE_PRIVATE);
			SharedPreferences.Editor edit = prf.edit();
			edit.putBoolean("Init Show", mChecked);
			edit.commit();
		}

			break;
		}
	}

	/**
	 * Removes the row that holds the show-again check box.
	 */
	public void hideCheckBox() {
		if (mshowinit != null)
			mshowinit.setVisibility(GONE);
	}

	public void setPhoto(Bitmap bm) {
		if (mbabyImage != null)
			mbabyImage.setImageBitmap(bm);
	}

	public void setBirth(String birth) {
		if (mbabyBirth != null)
			mbabyBirth.setText(birth);
	}

	protected void openFileExplorer() {
		Intent intent = new Intent();

		intent.setClass(mContext, FileExplorer.class);
		Bundle bundle = new Bundle();
		bundle.putString("path", "/sdcard/");
		bundle.putInt("files format", FileExplorer.PIC_FILES);
		intent.putExtras(bundle);

		((Activity) mContext).startActivityForResult(intent, Utils.BABYIMG_PATH);
	}

	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DATE_DIALOG_ID:
			return new DatePickerDialog(mContext, mDateSetListener, mYear,
					mMonth, mDay);
		}
		return null;
	}

	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case DATE_DIALOG_ID:
			((DatePickerDialog) dialog).updateDate(mYear, mMonth, mDay);
			break;
		}
	}

	private void updateDisplay() {
		// Packs the date into one number: month index 2 and day 5 add 3*100+5 = 305 to year*10000,
		// giving eight digits for a four-digit year.
		String dateText = String.valueOf(mYear * 10000 + (mMonth + 1) * 100 + mDay); // yyyyMMdd, as the widget reads it

		mbabyBirth.setText(dateText);

	}

}
