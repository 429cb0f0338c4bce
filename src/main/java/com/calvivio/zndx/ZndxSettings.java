/*
 * Settings screen with six rows, each toggling one field of the MySettings object loaded from
 * ZndxMessageService. A tap flips the field, its checkbox and a matching change flag. onPause
 * writes the first five fields in one updateNotifySetting call with 2 and the orientation lock
 * with 3, each only if its flags are set. Flags are flipped, not set, so tapping a row twice
 * leaves it unchanged and nothing is written.
 */
package com.calvivio.zndx;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;

import com.calvivio.zndx.data.MyDbFactory;
import com.calvivio.zndx.data.MySettings;
import com.calvivio.zndx.transaction.ZndxMessageService;

public class ZndxSettings extends ZndxActivity {
	
	private CheckBox newArrivalCheck, openLockCheck, notifiCheck, openVoiceCheck, openVibrationCheck,
	portCheck;
	private MySettings settings;
	/**
	 * True while the matching field differs from its value at load or at the last save.
	 */
	private boolean isNewArrChange, isLockChange, isNotiChange, isVoiceChange, isVibrationChange,
	isPortChange;
	
	public View.OnClickListener mOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.newArrival:
				isNewArrChange = !isNewArrChange;
				settings.newArrival = !settings.newArrival;
				newArrivalCheck.setChecked(settings.newArrival);
				break;
			case R.id.openLock:
				isLockChange = !isLockChange;
				settings.openLock = !settings.openLock;
				openLockCheck.setChecked(settings.openLock);
				break;
			case R.id.notifi:
				isNotiChange = !isNotiChange;
				settings.notification = !settings.notification;
				notifiCheck.setChecked(settings.notification);
				break;
			case R.id.openVoice:
				isVoiceChange = !isVoiceChange;
				settings.openVoice = !settings.openVoice;
				openVoiceCheck.setChecked(settings.openVoice);
				break;
			case R.id.openVibration:
				isVibrationChange = !isVibrationChange;
				settings.openVibration = !settings.openVibration;
				openVibrationCheck.setChecked(settings.openVibration);
				break;
			case R.id.port:
				isPortChange = !isPortChange;
				settings.orientationLock = ! settings.orientationLock;
				portCheck.setChecked(settings.orientationLock);
				break;
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.settings);
		// Taps edit this object's fields in place, and onPause writes it back.
		settings = ZndxMessageService.getSetting(this);
		isNewArrChange = false;
		isLockChange = false;
		isNotiChange = false;
		isVoiceChange = false;
		isVibrationChange = false;
		isPortChange = false;
		
		// The whole rows take the clicks; the checkboxes only show the state.
		final RelativeLayout newArrival = (RelativeLayout) findViewById(R.id.newArrival);
		final RelativeLayout openLock = (RelativeLayout) findViewById(R.id.openLock);
		final RelativeLayout notifi = (RelativeLayout) findViewById(R.id.notifi);
		final RelativeLayout openVoice = (RelativeLayout) findViewById(R.id.openVoice);
		final RelativeLayout openVibration = (RelativeLayout) findViewById(R.id.openVibration);
		final RelativeLayout port = (RelativeLayout) findViewById(R.id.port);
		
		newArrivalCheck = (CheckBox) findViewById(R.id.newArrivalCheck);
		openLockCheck = (CheckBox) findViewById(R.id.openLockCheck);
		notifiCheck = (CheckBox) findViewById(R.id.notifiCheck);
		openVoiceCheck = (CheckBox) findViewById(R.id.openVoiceCheck);
		openVibrationCheck = (CheckBox) findViewById(R.id.openVibrationCheck);
		portCheck = (CheckBox) findViewById(R.id.portCheck);

		newArrival.setOnClickListener(mOnClickListener);
		openLock.setOnClickListener(mOnClickListener);
		notifi.setOnClickListener(mOnClickListener);
		openVoice.setOnClickListener(mOnClickListener);
		openVibration.setOnClickListener(mOnClickListener);
		port.setOnClickListener(mOnClickListener);
		
		// Checkboxes start from the loaded values before any tap.
		newArrivalCheck.setChecked(settings.newArrival);
		openLockCheck.setChecked(settings.openLock);
		notifiCheck.setChecked(settings.notification);
		openVoiceCheck.setChecked(settings.openVoice);
		openVibrationCheck.setChecked(settings.openVibration);
		portCheck.setChecked(settings.orientationLock);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// 通知设置
		if (isNewArrChange || isLockChange || isNotiChange || isVoiceChange
				|| isVibrationChange) {
			MyDbFactory.getDBAdapter(this).updateNotifySetting(settings,
					2);
			// 已保存, 之后的改动再从这里算起
			isNewArrChange = isLockChange = isNotiChange = isVoiceChange = isVibrationChange = false;
		}
		// The orientation lock has its own flag and is written with argument 3.
		if (isPortChange) {
			MyDbFactory.getDBAdapter(this).updateNotifySetting(settings,
					3);
			isPortChange = false;
		}
	}
}
