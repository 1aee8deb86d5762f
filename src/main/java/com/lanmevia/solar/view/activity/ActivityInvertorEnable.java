/*
 * Shows nine checkbox rows for bits 0 to 8 of the enable word held by SolarDevice, and lets the
 * user flip one bit at a time over Modbus. Each resume clicks the refresh button, which sends a
 * read through SolarTcpDataService with this activity as the callback. A function-code-3 reply
 * repaints the rows from the stored word. A row tap builds a write of register 18 with one bit
 * flipped and sends it after a confirmation dialog; a function-code-6 reply toggles that row's
 * checkbox. The commandType and currentCheckbox fields record which request is pending so that
 * replies can be matched, and a timeout hides the table again.
 */
package com.lanmevia.solar.view.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmevia.solar.device.SolarDevice;
import com.lanmevia.solar.modbus.ModbusHelper;
import com.lanmevia.solar.util.ShortBitField;
import com.lanmevia.solar.view.R;

public class ActivityInvertorEnable extends Activity implements View.OnClickListener,ISolarTask {
	TextView textViewTip;
	LinearLayout layoutTable;
	ImageView btRefresh;
	ProgressDialog progressDialog;
	
	/**
	 * Set to 3 before every refresh send, and to 6 only when the service accepts a write;
	 * onResponse uses it to reject replies of the wrong kind.
	 */
	private int commandType = 0;
	/**
	 * Checkbox of the row whose write is pending; onResponse toggles it when the write reply
	 * arrives.
	 */
	private CheckBox currentCheckbox = null;
	
	Animation anim = null;
	/**
	 * Row i stands for bit index i, and each row's child at position 1 must be a CheckBox, because
	 * both refreshData and OnRowClick cast it.
	 */
	RelativeLayout[] rows = new RelativeLayout[9];
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupView();		
	}
	
	private void setupView(){
		setContentView(R.layout.activity_invertor_enable);
		
		//setup tip
		textViewTip = (TextView)findViewById(R.id.activity_invertor_enable_button_textview_tip);		
		textViewTip.setText(R.string.activityinvertorenable_textview_tip_checkbox);
		
		//table
		layoutTable = (LinearLayout)findViewById(R.id.activity_invertor_enable_layout_table);
		// Stays hidden until a read succeeds, so unread checkbox states are never shown as device
		// values.
		layoutTable.setVisibility(View.GONE);
		
		anim = AnimationUtils.loadAnimation(this, R.anim.refreshanim);
		//setup nav
		View btBack = findViewById(R.id.nav_back);		
		btBack.setOnClickListener(this);
		
		btRefresh = (ImageView)findViewById(R.id.nav_refresh);
		btRefresh.setOnClickListener(this);
		
		//setup rows
		rows[0] = (RelativeLayout)findViewById(R.id.activity_invertor_enable_button_invertor_enable_state0);
		rows[1] = (RelativeLayout)findViewById(R.id.activity_invertor_enable_button_invertor_enable_state1);
		rows[2] = (RelativeLayout)findViewById(R.id.activity_invertor_enable_button_invertor_enable_state2);
		rows[3] = (RelativeLayout)findViewById(R.id.activity_invertor_enable_button_invertor_enable_state3);
		rows[4] = (RelativeLayout)findViewById(R.id.activity_invertor_enable_button_invertor_enable_state4);
		rows[5] = (RelativeLayout)findViewById(R.id.activity_invertor_enable_button_invertor_enable_state5);
		rows[6] = (RelativeLayout)findViewById(R.id.activity_invertor_enable_button_invertor_enable_state6);
		rows[7] = (RelativeLayout)findViewById(R.id.activity_invertor_enable_button_invertor_enable_state7);
		rows[8] = (RelativeLayout)findViewById(R.id.activity_invertor_enable_button_invertor_enable_state8);
		
		// Each listener keeps its row index, which becomes the bit index written by that row.
		for(int i=0;i<9;i++){
			rows[i].setOnClickListener(new OnRowClick(i));
		}
		
		
		
		
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		//auto send command
		btRefresh.clearAnimation();
		// Going through the click handler makes every resume start a fresh read by the same path
		// as a manual refresh.
		btRefresh.performClick();
	}
	@Override
	protected void onPause() {	
		super.onPause();		
	}
	@Override
	public void onClick(View v) {
		if(v.getId()==R.id.nav_back){
			this.finish();
		}else if(v.getId()==R.id.nav_refresh){
			commandType = 3;
			send();
		}
	}
	
	private void refreshData(){
		layoutTable.setVisibility(View.VISIBLE);
		textViewTip.setText(R.string.activityinvertorenable_textview_tip_checkbox);
		// Reads the word from SolarDevice rather than from the reply, so each checkbox shows the
		// stored bit of the same index.
		short value = SolarDevice.getInstance().getInvertEnableState();
		ShortBitField sbf = new ShortBitField(value);
		for(int i=0;i<9;i++){
			boolean checked = sbf.getBitOfIndex(i);
			((CheckBox)rows[i].getChildAt(1)).setChecked(checked);
		}		
	}
	
	private void send(){
		int address = SolarDevice.getInstance().getMbAddress();
		byte[] adu = ModbusHelper.exReadStateEnable(address);
		int result = SolarTcpDataService.getInstance().sendModbusRequest(adu, this);
		if(result==SolarSendResult.SUCCESS){
			// The spinning icon stays until onResponse or onTimeout clears it; a busy result only
			// shows a toast, and any other failure also resets the tip.
			btRefresh.startAnimation(anim);					
		}else if(result == SolarSendResult.FAIL_NOTENABLE){
			Toast.makeText(this, R.string.common_send_busy, Toast.LENGTH_SHORT).show();
		}else{
			textViewTip.setText(R.string.activityinvertorenable_textview_tip);
			Toast.makeText(this, R.string.common_send_failed, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onResponse(int functionCode) {
		if(progressDialog!=null){
			progressDialog.dismiss();
		}
		
		btRefresh.clearAnimation();
		
		if(functionCode == 3){
			// A read reply counts only while a read is pending; if a write was accepted in the
			// meantime (commandType 6), it is reported as a decode failure.
			if(commandType == 3){				
				Toast.makeText(this, R.string.common_datarecieve, Toast.LENGTH_SHORT).show();
				refreshData();
			}else{
				Toast.makeText(this, R.string.common_decode_failed, Toast.LENGTH_SHORT).show();
			}
		}else if(functionCode == 6){
			if(currentCheckbox!=null && commandType == 6){
				// The write reply carries no state here, so the box is inverted, which matches the
				// bit OnRowClick requested.
				currentCheckbox.setChecked(!currentCheckbox.isChecked());			
				Toast.makeText(this, R.string.common_tip_setok, Toast.LENGTH_SHORT).show();
			}else{
				Toast.makeText(this, R.string.common_decode_failed, Toast.LENGTH_SHORT).show();
			}
		}else{
			Toast.makeText(this, R.string.common_decode_failed, Toast.LENGTH_SHORT).show();
		}		
	}

	@Override
	public void onTimeout(int timeoutType) {
		if(progressDialog!=null){
			progressDialog.dismiss();
		}
		btRefresh.clearAnimation();
		textViewTip.setText(R.string.activityinvertorenable_textview_tip);
		layoutTable.setVisibility(View.GONE);
		// Types 1 and 2 get their own toast; any other type only resets the view.
		if(timeoutType == 1){
			Toast.makeText(this, R.string.common_connect_timeout, Toast.LENGTH_SHORT).show();
		}else if(timeoutType == 2){
			Toast.makeText(this, R.string.common_recieve_timeout, Toast.LENGTH_SHORT).show();
		}		
	}	
	
	private void sendData(final byte[] adu, final CheckBox cb){
		
		new AlertDialog.Builder(this)
		.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {				
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// These are set only once the service takes the request; cancelling the dialog or a
				// busy service leaves the previous command state as it was.
				int result = SolarTcpDataService.getInstance().sendModbusRequest(adu, ActivityInvertorEnable.this);
				if(result==SolarSendResult.SUCCESS){
					currentCheckbox = cb;
					commandType = 6;
					   progressDialog = ProgressDialog.show(ActivityInvertorEnable.this, null, 
							   getResources().getString(R.string.common_insetting), true, true,new DialogInterface.OnCancelListener(){							
							@Override
							public void onCancel(DialogInterface dialog) {
								// Cancelling tells the service to drop the command, but
								// commandType and currentCheckbox keep their values.
								SolarTcpDataService.getInstance().cancelCommand();
								Toast.makeText(ActivityInvertorEnable.this, R.string.common_cancel, Toast.LENGTH_SHORT).show();
							}
				        });
						// A touch outside does not dismiss the dialog, but it stays cancelable
						// through the back key.
						progressDialog.setCanceledOnTouchOutside(false);
				}else if(result == SolarSendResult.FAIL_NOTENABLE){
					Toast.makeText(ActivityInvertorEnable.this, R.string.common_send_busy, Toast.LENGTH_SHORT).show();							
				}else{
					Toast.makeText(ActivityInvertorEnable.this, R.string.common_send_failed, Toast.LENGTH_SHORT).show();							
				}					
			}
		})
		.setNegativeButton(R.string.common_cancel, null)
		.setTitle(R.string.common_tip)
		.setMessage(R.string.common_tip_sendcommand)
		.create()
		.show();
	}
	
	class OnRowClick implements View.OnClickListener{
		private int index;
		public OnRowClick(int index) {
			this.index = index;
		}
		
		@Override
		public void onClick(View v) {
			RelativeLayout rl = (RelativeLayout)v;
			CheckBox cb = (CheckBox)rl.getChildAt(1);
			boolean currentState = cb.isChecked();
			short value = SolarDevice.getInstance().getInvertEnableState();
			ShortBitField sbf = new ShortBitField(value);
			
			// The new bit is the inverse of what the checkbox shows, not of the stored bit; for
			// example, tapping a checked row 2 requests bit 2 off.
			byte[] data = sbf.setBitOfIndex(index, !currentState).toArray();
			SolarDevice device = SolarDevice.getInstance();
			// The whole word goes to register 18, so the other eight bits are taken from
			// SolarDevice's copy, not from the other checkboxes.
			byte[] adu = ModbusHelper.exWriteSingleRegister(device.getMbAddress(), 18, data);
			sendData(adu, cb);
		}
	}
}
