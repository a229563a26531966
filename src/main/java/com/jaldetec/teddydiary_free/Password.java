/*
 * An Android screen that lets the user turn a diary password on or off, see the stored password
 * masked, and set or change it with a confirmation entry and a security question and answer.
 * onCreate binds the widgets, loads state from the "babyInfo" shared preferences, then wires the
 * listeners. The screen switches between a show group and an edit group, and mbPasswordShow
 * records which one is visible. Text watchers copy typed input into mPassword and mPasswordAgain
 * and refresh the match icon, which sets mbPasswordAgainOK. The OK button validates and then saves
 * either only the on/off flag or the full record before finishing.
 */
package com.jaldetec.teddydiary_free;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

public class Password extends Activity {	
	/**
	 * Opaque ARGB colours used to mark the change button, label and password text as enabled or
	 * disabled.
	 */
	private final int TEXT_COLOR_ENABLE = 0xFF5F330A;
	private final int TEXT_COLOR_DISABLE = 0xFF929292;

	private ImageView pswd_set_button = null;
	private ImageView pswd_bear = null;

	private View pswd_show_group = null;
	private TextView pswd_label = null;
	private TextView pswd_text = null;
	
	private View pswd_edit_group = null;
	private View old_pswd_edit_group = null;
	private EditText old_pswd_enter_edit = null;
	private ImageView old_pswd_enter_check = null;
	private TextView pswd_enter_lable = null;
	private EditText pswd_enter_edit = null;
	private ImageView pswd_enter_check = null;
	private EditText pswd_again_edit = null;
	private ImageView pswd_again_check = null;
	private Spinner pswd_question = null;
	private EditText pswd_question_answer = null;
	private ImageView pswd_question_answer_check = null;
	
	private View change_button = null;
	private View ok_button = null;
	private View cancel_button = null;
	
	/**
	 * Mirrors the "password using" preference; the set button toggles it and OK writes it back.
	 */
	private boolean mbPasswordUsing = false;
	/**
	 * True only when a non-empty password was stored at load; nothing below updates it afterwards.
	 */
	private boolean mbPasswordSetting = false;
	/**
	 * Written only by setPasswordAgainCheckIcon, and true only when both entries are non-empty and
	 * equal; OK refuses a full save without it.
	 */
	private boolean mbPasswordAgainOK = false;
	/**
	 * True while the show group is visible and false while the edit group is; OK branches on it.
	 */
	private boolean mbPasswordShow = false;
	/**
	 * Stored password as loaded; mPassword starts equal to it and is replaced by every edit of the
	 * enter field.
	 */
	private String mSavedPassword = null;
	private int mQuestionId = 0;
	private String mQuestion = null;
	private String mAnswer = null;
	private String mPassword = null;
	private String mPasswordAgain = null;
	private SharedPreferences mSharedPref = null;
	/**
	 * Spinner positions index this array, which keeps mQuestionId and mQuestion in step.
	 */
	private String[] mQuestions = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView( R.layout.password);
		
		// Order matters: getUserPassword calls showPasswordShowGroup, which needs the views found
		// here, and setViews reads the flags that getUserPassword loads.
		findViews();
		getUserPassword();
		setViews();
	}

	private void findViews() {
		pswd_set_button = (ImageView)findViewById(R.id.pwd_set);
		pswd_bear = (ImageView)findViewById(R.id.pswd_bear);
		pswd_show_group = findViewById(R.id.pswd_show_group);
		pswd_label = (TextView)findViewById(R.id.pswd_label);
		pswd_text = (TextView)findViewById(R.id.pswd_text);
		pswd_edit_group = findViewById(R.id.pswd_edit_group);	
		old_pswd_edit_group = findViewById(R.id.old_pswd_enter_group);
		old_pswd_enter_edit = (EditText)findViewById(R.id.old_pswd_enter);
		old_pswd_enter_check = (ImageView)findViewById(R.id.old_pswd_enter_check);
		pswd_enter_lable = (TextView)findViewById(R.id.pswd_enter_lable);
		pswd_enter_edit = (EditText)findViewById(R.id.pwd_enter);
		pswd_enter_check = (ImageView)findViewById(R.id.pwd_enter_check);
		pswd_again_edit = (EditText)findViewById(R.id.pwd_again);
		pswd_again_check = (ImageView)findViewById(R.id.pwd_again_check);
		pswd_question = (Spinner)findViewById(R.id.pswd_question);
		pswd_question_answer = (EditText)findViewById(R.id.pswd_question_answer);	
		pswd_question_answer_check = (ImageView)findViewById(R.id.pswd_question_answer_check);
		change_button = findViewById(R.id.pswd_change_btn);
		ok_button = findViewById(R.id.ok_btn);
		cancel_button = findViewById(R.id.cancel_btn);
		// Built here so the array exists before setViews creates the spinner adapter from it.
		mQuestions = new String[]  {getString(R.string.password_question1), getString(R.string.password_question2), getString(R.string.password_question3)};
	}

	private void getUserPassword() {
		// Created lazily and shared with saveUserPasswordtoSharePref and cleanUserEdit.
		if (mSharedPref == null)
			mSharedPref = getSharedPreferences("babyInfo", Context.MODE_PRIVATE);
		mbPasswordUsing = mSharedPref.getBoolean("password using", false);
		mSavedPassword = mSharedPref.getString("user password", null);
		mPassword = mSavedPassword;
		mQuestionId = mSharedPref.getInt("user question id", 0);
		mQuestion = mSharedPref.getString("user question", null);
		mAnswer = mSharedPref.getString("user answer", null);
		// An empty stored string counts as no password, the same as a missing key.
		if (mSavedPassword != null && !mSavedPassword.equals(""))
			mbPasswordSetting = true;
		else
			mbPasswordSetting = false;
		// The screen opens in the show group; the masked text is filled only when a password
		// exists.
		showPasswordShowGroup(mbPasswordSetting);
	}
	
	/**
	 * With bFullSave false only the on/off flag is written. With true, the password, question and
	 * answer are also written, but only while the password is on, so turning it off leaves the
	 * earlier values in place.
	 */
	private void saveUserPasswordtoSharePref(boolean bFullSave)	{
		if (mSharedPref == null)
			mSharedPref = getSharedPreferences("babyInfo", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mSharedPref.edit();
		
		editor.putBoolean("password using", mbPasswordUsing);		
		if (mbPasswordUsing && bFullSave) {
			editor.putString("user password", mPassword);
			editor.putInt("user question id", mQuestionId);
			editor.putString("user question", mQuestion);
			editor.putString("user answer", mAnswer);
		}
		// commit writes synchronously; its result is not checked and the toast appears either way.
		editor.commit();
		
		String saveMsg = getString(R.string.password_save_msg);
		Toast.makeText(this, saveMsg, Toast.LENGTH_SHORT).show();
	}

	private void setViews() {
		if (pswd_set_button != null) {
			if (mbPasswordUsing) {
				pswd_set_button.setImageResource(R.drawable.open);
				pswd_bear.setImageResource(R.drawable.bear_enable);
				// The password is on but none is stored, so there is nothing to change yet.
				if (mSavedPassword == null || mSavedPassword.equals("")) {
					change_button.setBackgroundResource(R.drawable.btn_change_disable);
					change_button.setEnabled(false);	
					((Button) change_button).setTextColor(TEXT_COLOR_DISABLE);
				}
			} else {
				pswd_set_button.setImageResource(R.drawable.closed);
				pswd_bear.setImageResource(R.drawable.bear_disable);
				if (!mbPasswordShow)
					showPasswordShowGroup(mbPasswordSetting);
				if (change_button != null)
				{
					change_button.setBackgroundResource(R.drawable.btn_change_disable);
					change_button.setEnabled(false);
					((Button) change_button).setTextColor(TEXT_COLOR_DISABLE);
				}
				pswd_text.setBackgroundResource(R.drawable.pswd_frame1_disable);
				pswd_text.setTextColor(TEXT_COLOR_DISABLE);
				pswd_label.setTextColor(TEXT_COLOR_DISABLE);
			}
				// Turning on with no stored password goes straight to the edit group in
				// new-password mode. Turning off discards typed input and greys out the show
				// group.
				pswd_set_button.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						mbPasswordUsing = !mbPasswordUsing;
						if (mbPasswordUsing) {
							pswd_set_button.setImageResource(R.drawable.open);
							pswd_bear.setImageResource(R.drawable.bear_enable);

							if (!mbPasswordSetting)
								showPasswordEditGroup(mbPasswordSetting);
							else if (mbPasswordShow) {								
								change_button.setBackgroundResource(R.drawable.btn_change);
								change_button.setEnabled(true);
								((Button) change_button).setTextColor(TEXT_COLOR_ENABLE);
								pswd_text.setBackgroundResource(R.drawable.pswd_frame1);
								pswd_text.setTextColor(TEXT_COLOR_ENABLE);
								pswd_label.setTextColor(TEXT_COLOR_ENABLE);
							}
						} else {
							// Clearing the fields fires the watchers, which set mPassword to "";
							// cleanUserEdit then restores it from the stored value.
							cleanUserEdit();
							pswd_set_button.setImageResource(R.drawable.closed);
							pswd_bear.setImageResource(R.drawable.bear_disable);
							if (!mbPasswordShow)
								showPasswordShowGroup(mbPasswordSetting);
							change_button.setBackgroundResource(R.drawable.btn_change_disable);
							change_button.setEnabled(false);
							((Button) change_button).setTextColor(TEXT_COLOR_DISABLE);

							pswd_label.setTextColor(TEXT_COLOR_DISABLE);
							pswd_text.setBackgroundResource(R.drawable.pswd_frame1_disable);
							pswd_text.setTextColor(TEXT_COLOR_DISABLE);							
						}
					}
				});
		}
				
		if(old_pswd_enter_edit != null) {
			old_pswd_enter_edit.addTextChangedListener(new TextWatcher(){
				public void onTextChanged(CharSequence s, int start, int before, int count){	
					// Typing again hides the mark left by a failed OK.
					old_pswd_enter_check.setVisibility(View.INVISIBLE);
				}

				public void afterTextChanged(Editable s) {}

				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			});
		}
			
		if(pswd_enter_edit != null) {
			pswd_enter_edit.addTextChangedListener(new TextWatcher(){
				public void onTextChanged(CharSequence s, int start, int before, int count){	
					pswd_enter_check.setVisibility(View.INVISIBLE);
					
					// String.valueOf of an empty field gives "", which setPasswordAgainCheckIcon
					// treats like null.
					mPassword = String.valueOf(s);
					setPasswordAgainCheckIcon();
				}

				public void afterTextChanged(Editable s) {}

				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			});
		}
			
		if(pswd_again_edit != null) {
			pswd_again_edit.addTextChangedListener(new TextWatcher(){
				public void onTextChanged(CharSequence s, int start, int before, int count){	
					mPasswordAgain = String.valueOf(s);
					setPasswordAgainCheckIcon();
				}

				public void afterTextChanged(Editable s) {}

				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			});
		}
			
		if(pswd_question_answer != null) {
			pswd_question_answer.addTextChangedListener(new TextWatcher(){
				public void onTextChanged(CharSequence s, int start, int before, int count){	
					// Hides the empty-answer mark once the user starts typing.
					if (pswd_question_answer_check.getVisibility() == View.VISIBLE)
						pswd_question_answer_check.setVisibility(View.INVISIBLE);
				}

				public void afterTextChanged(Editable s) {}

				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			});
		}
			
		if (change_button != null)
		{
			change_button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The old-password row is shown only when a non-empty password is already
					// stored.
					boolean bChangePassword = mSavedPassword != null && !mSavedPassword.equals("");
					showPasswordEditGroup(bChangePassword);
				}
			});
		}

		ok_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The answer is read on every press, even in the show group.
				if (pswd_question_answer != null)
					mAnswer = pswd_question_answer.getText().toString();
				if (mbPasswordShow)
				{
					boolean bPswdExist = mSavedPassword != null && !mSavedPassword.equals("");
					// Turning the password on without a stored one opens the edit group instead of
					// saving, so the flag can't be saved on with no password.
					if (mbPasswordUsing && !bPswdExist)
						showPasswordEditGroup(bPswdExist);
					else
					{
						saveUserPasswordtoSharePref(false);
						finish();		
					}
				}
				else
				{
					// When the old-password row is visible, an empty entry or any mismatch fails;
					// for example, stored "abc" and typed "abd" shows the mark and blocks the
					// save.
					boolean bOldOk = true;
					if (old_pswd_edit_group != null && old_pswd_edit_group.getVisibility() == View.VISIBLE)
					{
						String oldPassword = old_pswd_enter_edit.getText().toString();
						if (oldPassword == null || oldPassword.equals("") || !oldPassword.equals(mSavedPassword))
						{
							old_pswd_enter_check.setVisibility(View.VISIBLE);
							bOldOk = false;
						}
					}
					// Checks run in order: empty new password, then empty answer, then the full
					// condition. Only the first failing one is marked, while the old-password mark
					// is set on its own.
					if(mPassword == null || mPassword.equals("")) {
						pswd_enter_check.setVisibility(View.VISIBLE);
						// An empty new password marks both the entry and the confirmation as
						// wrong.
						pswd_again_check.setImageResource(R.drawable.wrong);
						pswd_again_check.setVisibility(View.VISIBLE);
					} else if (mAnswer == null || mAnswer.equals("")) {
						pswd_question_answer_check.setImageResource(R.drawable.wrong);
						pswd_question_answer_check.setVisibility(View.VISIBLE);
					} else if (mbPasswordAgainOK && mAnswer != null && !mAnswer.equals("") && bOldOk) {
						saveUserPasswordtoSharePref(true);
						finish();
					}
				}
			}
		});
			
		cancel_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Leaves without saving, so a toggle made on this screen is not written.
				finish();
			}
		});
		    					
		if (pswd_question != null)
		{
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, 
					android.R.layout.simple_spinner_item, mQuestions);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			pswd_question.setAdapter(adapter);
			pswd_question.setSelection(0);
			pswd_question.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
	            	mQuestionId = position;
	            	// The position maps straight into mQuestions; for example, position 2 gives
	            	// the third question.
	            	mQuestion = mQuestions[position];
	            }
	            public void onNothingSelected(AdapterView<?> parent) {
	            }
	        });
		}
		
		// The answer field starts blank, and the stored answer is never shown.
		if (pswd_question_answer != null)
			pswd_question_answer.setText(null);
	}
	
	/**
	 * Both empty hides the icon. One empty and the other not shows "wrong". Both non-empty shows
	 * "right" only if they are equal; for example, "1234" and "123" show wrong, while "1234" twice
	 * shows right.
	 */
	private void setPasswordAgainCheckIcon() {
		if (pswd_again_check != null) {
			boolean bRight = false;
			boolean bEmpty = false;
			if (mPassword == null || mPassword.equals(""))
			{
				if (mPasswordAgain == null || mPasswordAgain.equals(""))
					bEmpty = true;
				else
					bRight = false;
			}
			else {
				if (mPasswordAgain == null || mPasswordAgain.equals(""))
					bRight = false;
				else
					bRight = mPassword.equals(mPasswordAgain);
			}
			
			// Reset before each evaluation so a stale true can't survive an edit that breaks the
			// match.
			mbPasswordAgainOK = false;
			if (bEmpty)
				pswd_again_check.setVisibility(View.INVISIBLE);
			else
			{
				pswd_again_check.setVisibility(View.VISIBLE);
				if (bRight)
				{
					pswd_again_check.setImageResource(R.drawable.right);
					mbPasswordAgainOK = true;	
				}
				else
					pswd_again_check.setImageResource(R.drawable.wrong);
			}
		}
	}
	
	private void showPasswordShowGroup(boolean bWithContent) {
		mbPasswordShow = true;
		if (pswd_show_group != null)
			pswd_show_group.setVisibility(View.VISIBLE);
		if (pswd_edit_group != null)
			pswd_edit_group.setVisibility(View.GONE);
		
		// Colours first follow the on/off flag; the no-content branch below then greys out the
		// change button and label even when the password is on.
		if (mbPasswordUsing)
		{
			if (change_button != null)
			{
				change_button.setBackgroundResource(R.drawable.btn_change);
				change_button.setEnabled(true);
				((Button) change_button).setTextColor(TEXT_COLOR_ENABLE);
			}
			pswd_label.setTextColor(TEXT_COLOR_ENABLE);
			pswd_text.setBackgroundResource(R.drawable.pswd_frame1);
			pswd_text.setTextColor(TEXT_COLOR_ENABLE);
		}
		else
		{
			if (change_button != null)
			{
				change_button.setBackgroundResource(R.drawable.btn_change_disable);
				change_button.setEnabled(false);
				((Button) change_button).setTextColor(TEXT_COLOR_DISABLE);
			}
			pswd_label.setTextColor(TEXT_COLOR_DISABLE);
			pswd_text.setBackgroundResource(R.drawable.pswd_frame1_disable);
			pswd_text.setTextColor(TEXT_COLOR_DISABLE);
		}
		
		if (bWithContent)
		{
			if (pswd_text != null)
			{
				pswd_text.setVisibility(View.VISIBLE);
				// Password input type masks the stored value shown in this text view.
				pswd_text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				pswd_text.setText(mSavedPassword);
			}
		}
		else
		{
			if (change_button != null)
			{
				change_button.setBackgroundResource(R.drawable.btn_change_disable);
				change_button.setEnabled(false);
				((Button) change_button).setTextColor(TEXT_COLOR_DISABLE);
			}
			pswd_label.setTextColor(TEXT_COLOR_DISABLE);
			if (pswd_text != null)
			{
				pswd_text.setBackgroundResource(R.drawable.pswd_frame1_disable);
				pswd_text.setText(null);
			}
		}
	}
	
	/**
	 * In change mode the old-password row is visible, which makes OK require the current password;
	 * a first-time set hides it and skips that check.
	 */
	private void showPasswordEditGroup(boolean bChangePassword) {
		mbPasswordShow = false;
		if (pswd_show_group != null)
			pswd_show_group.setVisibility(View.GONE);
		if (pswd_edit_group != null)
			pswd_edit_group.setVisibility(View.VISIBLE);
		
		if (bChangePassword)
		{
			if (old_pswd_edit_group != null)
				old_pswd_edit_group.setVisibility(View.VISIBLE);
			if (pswd_enter_lable != null)
				pswd_enter_lable.setText(R.string.new_password);
		}
		else
		{
			if (old_pswd_edit_group != null)
				old_pswd_edit_group.setVisibility(View.GONE);
			if (pswd_enter_lable != null)
				pswd_enter_lable.setText(R.string.password_edit);
		}
	}
	
	/**
	 * Restores the working values after abandoned edits. It needs mSharedPref to be set already,
	 * which getUserPassword does in onCreate.
	 */
	private void cleanUserEdit() {
		if (old_pswd_enter_edit != null)
			old_pswd_enter_edit.setText(null);
		if (pswd_enter_edit != null)
			pswd_enter_edit.setText(null);
		if (pswd_again_edit != null)
			pswd_again_edit.setText(null);
		if (pswd_question != null)
			pswd_question.setSelection(0);
		if (pswd_question_answer != null)
			pswd_question_answer.setText(null);
		
		// Must come after the field clears, because their watchers overwrite mPassword.
		mPassword = mSavedPassword;
		// The question and answer are re-read from preferences because the spinner listener and OK
		// overwrite the in-memory copies.
		mQuestionId = mSharedPref.getInt("user question id", 0);
		mQuestion = mSharedPref.getString("user question", null);
		mAnswer = mSharedPref.getString("user answer", null);
	}
}
