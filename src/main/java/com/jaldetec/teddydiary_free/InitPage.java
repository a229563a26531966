/*
 * Serves as the start screen that either passes straight on to Diary or asks for a password first.
 * onCreate loads the settings from the "babyInfo" preferences. setViews then shows either a
 * no-password image with a timed 1.5-second jump, or the password field with OK and recovery
 * buttons. The recovery dialog asks the stored security question, and a matching answer clears the
 * password settings and moves on after half a second. Every route ends in jumpToNext, and
 * onDestroy cancels any jump still pending on the shared Handler.
 */
package com.jaldetec.teddydiary_free;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

public class InitPage extends Activity {
	
	private View mNoPasswordImage = null;
	private EditText mPasswordEdit = null;
	private View mOKButton = null;
	private View mRequestButton = null;
	
	/**
	 * Created lazily from the private "babyInfo" file; getUserPassword and the recovery dialog
	 * each create it when still null.
	 */
	private SharedPreferences mSharedPref = null;
	private boolean mbPasswordUsing = false;
	private String mSavedPassword = null;
	
	private String mPassword = null;
	private String mQuestion = null;
	private String mAnswer = null;
	
	/**
	 * One handler for every delayed job (splash jump, button flash, post-recovery jump), so
	 * onDestroy can drop them all at once.
	 */
	private Handler mHandler = new Handler();

	    @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	    	requestWindowFeature(Window.FEATURE_NO_TITLE);
	    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	        setContentView(R.layout.init_page);
	        findViews();
	        
	        // Must run before setViews, which branches on mbPasswordUsing.
	        getUserPassword();
	        setViews();
	    }
	    
	    private void findViews(){
	    	mNoPasswordImage = findViewById(R.id.no_pswd);
	    	mPasswordEdit = (EditText)findViewById(R.id.pswd_edit);
	    	mOKButton = findViewById(R.id.ok_btn);
	    	mRequestButton = findViewById(R.id.request_btn);
	    }
	    
	    private void getUserPassword(){
	    	
	    	if(null == mSharedPref){
	    		mSharedPref = getSharedPreferences("babyInfo", Context.MODE_PRIVATE);
	    	}
	    	
	    	mbPasswordUsing = mSharedPref.getBoolean("password using", false);
	    	mSavedPassword = mSharedPref.getString("user password", null);
	    	mQuestion = mSharedPref.getString("user question", null);
	    	mAnswer = mSharedPref.getString("user answer", null);
	    	
	    }
	    
	    private void setViews(){
	    	// With a password the three controls are shown; without one the screen acts as a
	    	// splash and leaves after 1500 ms.
	    	if(mbPasswordUsing){
	    		
	    		mNoPasswordImage.setVisibility(View.GONE);
	    		mPasswordEdit.setVisibility(View.VISIBLE);
	        	mOKButton.setVisibility(View.VISIBLE);
	        	mRequestButton.setVisibility(View.VISIBLE);
	        	
	        	
	    	}else{
	    		
	    		mNoPasswordImage.setVisibility(View.VISIBLE);
	    		mPasswordEdit.setVisibility(View.GONE);
	        	// INVISIBLE rather than GONE keeps the buttons' space in the layout.
	        	mOKButton.setVisibility(View.INVISIBLE);
	        	mRequestButton.setVisibility(View.INVISIBLE);
	        	mHandler.postDelayed( new Runnable(){

					@Override
					public void run() {
						jumpToNext();
					}
	        		
	        	}, 1500);
	    	}
	    	
	    	if(null != mOKButton){
	    		mOKButton.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						
						String pswd = mPasswordEdit.getText().toString();
						
						// An empty entry never unlocks, even if the saved password were empty too,
						// and a null saved password never matches.
						boolean bPasswordRight = (pswd!=null && !pswd.equals("") 
								&&pswd.equals(mSavedPassword));
						if( bPasswordRight){
							jumpToNext();	
						}else{//wrong password
							Utils.showMessageWithIcon(getString(R.string.wrong_password_alart), InitPage.this);
						}
					}
	    		});
	    	}
	    	
	    	if(null != mRequestButton){
	    		// Tapping recovery changes the button's text colour for 500 ms as feedback, then
	    		// opens the security-question dialog.
	    		mRequestButton.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						
						((TextView)mRequestButton).setTextColor(0xFFB6A279);
						mHandler.postDelayed( new Runnable(){

							@Override
							public void run() {
								
								((TextView)mRequestButton).setTextColor(0xFF5F330A);
							}
							
						}, 500);
						
						dlgLogIn(InitPage.this);
					}
	    			
	    		});
	    	}
	    	
	    }
	    
	    @Override
	    protected void onDestroy() {
	    	mHandler.removeCallbacksAndMessages(null); // the splash's jump is not to start after the user left
	    	super.onDestroy();
	    }
	    
	    private void jumpToNext(){
	    	Intent diary = new Intent();
	    	diary.setClass(InitPage.this, Diary.class);
	    	startActivity(diary);
	    	// Zero animations make the switch to Diary instant, and finish removes this screen so
	    	// back from Diary does not return here.
	    	overridePendingTransition(0, 0);
	    	finish();
	    }
	    
		/**
		 * Builds the security-question dialog from mQuestion as loaded at startup. The typed
		 * answer must equal mAnswer exactly, case included, so a null stored answer never matches.
		 */
		private void dlgLogIn(Context context){
			Dialog dlg = new Dialog(context, R.style.CustomDialog);
			dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dlg.setContentView(R.layout.password_question);
		
			
			
			final TextView questionText = (TextView)dlg.findViewById(R.id.question);
			final EditText answerEdit = (EditText)dlg.findViewById(R.id.answer);
			
			final ImageView answerCheck = (ImageView)dlg.findViewById(R.id.answer_check);
			
			final View questionBtn = dlg.findViewById(R.id.question_btn);
			
			if(null != questionText){
				questionText.setText(mQuestion);
			}
			
			if(null != answerEdit){
				answerEdit.addTextChangedListener(new TextWatcher(){

					@Override
					public void afterTextChanged(Editable s) {
						
						
					}

					@Override
					public void beforeTextChanged(CharSequence s,
							int start, int count, int after) {
						
					}

					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
						// Any edit hides the wrong-answer mark left by a failed check.
						answerCheck.setVisibility(View.INVISIBLE);
					}
					
				});
			}
			
			if(null != questionBtn){
				
				questionBtn.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						
						String answer = answerEdit.getText().toString();
						
		
						
						if(answer.equals(mAnswer)){
							//right answer, clean the password and question and answer
							dlg.dismiss();
							
							Utils.showMessageWithIcon(getString(R.string.password_clean, null), InitPage.this);

							// Recovery clears the flag, question id, question and answer in one
							// commit, so the next start takes the no-password splash path.
							if(null == mSharedPref){
								mSharedPref = getSharedPreferences("babyInfo", Context.MODE_PRIVATE);
							}
							SharedPreferences.Editor e = mSharedPref.edit();
							e.putBoolean("password using", false);
							e.putString("user password", mPassword);
							e.putInt("user question id", 0);
							e.putString("user question", null);
							e.putString("user answer", null);
							e.commit();

							
							// Posted on mHandler so onDestroy can cancel the jump if the user
							// leaves first.
							mHandler.postDelayed( new Runnable(){

								@Override
								public void run() {
									jumpToNext();
								}
								
							}, 500);
							
						}else{
							if(null != answerCheck){
								answerCheck.setVisibility(View.VISIBLE);
							}
						}
					}
					
				});
			}
			
			WindowManager.LayoutParams lp = dlg.getWindow().getAttributes();
			// Full window alpha keeps the dialog opaque.
			lp.alpha = 1.0F;
			dlg.getWindow().setAttributes(lp);
			
			dlg.show();
			
		}


}
