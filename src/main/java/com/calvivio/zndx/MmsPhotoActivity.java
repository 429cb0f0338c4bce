/*
 * Full-screen viewer for the bitmaps passed as "mmsphoto", opened at the index in "choose". A
 * Gallery strip drives an ImageSwitcher: every selection, whether by tap, setSelection or swipe,
 * reaches onItemSelected, which records chooseId and fades the large view to that bitmap.
 * onTouchEvent turns horizontal drags into one-step moves of the selection.
 */
package com.calvivio.zndx;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import java.util.ArrayList;

public class MmsPhotoActivity extends ZndxActivity implements
		AdapterView.OnItemSelectedListener, ViewSwitcher.ViewFactory {
	int chooseId;
	/**
	 * X coordinate of the last ACTION_DOWN, compared with the ACTION_UP position to find the swipe
	 * direction.
	 */
	float x;
	Gallery mmsGallery;
	ArrayList<Bitmap> photos;

	private ImageSwitcher mmsSwitcher;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = this.getIntent();

		Bundle bundle = intent.getExtras();
		photos = bundle.getParcelableArrayList("mmsphoto");

		setContentView(R.layout.mmsphotoview);
		mmsSwitcher = (ImageSwitcher) this.findViewById(R.id.mmsSwitcher);
		mmsGallery = (Gallery) this.findViewById(R.id.mmsGallery);
		mmsSwitcher.setFactory(this);
		mmsSwitcher.setInAnimation(AnimationUtils.loadAnimation(this,
				android.R.anim.fade_in));
		mmsSwitcher.setOutAnimation(AnimationUtils.loadAnimation(this,
				android.R.anim.fade_out));

		ImageAdapter adapter = new ImageAdapter();
		mmsGallery.setAdapter(adapter);
		mmsGallery.setOnItemSelectedListener(this);

	}

	/**
	 * Serves photos by position; getItem and getItemId both return the position itself, and each
	 * getView call builds a new ImageView sized to its content.
	 */
	public class ImageAdapter extends BaseAdapter {
		public int getCount() {
			return photos.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView i = new ImageView(MmsPhotoActivity.this);
			i.setImageBitmap(photos.get(position));
			i.setAdjustViewBounds(true);
			i.setLayoutParams(new Gallery.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			return i;
		}
	}

	/**
	 * Reads "choose" from the launching intent on every resume, so the gallery goes back to the
	 * tapped picture whenever the activity resumes.
	 */
	public void onResume() {
		super.onResume();

		chooseId = this.getIntent().getExtras().getInt("choose");
		mmsGallery.setSelection(chooseId);

	}

	/**
	 * Returns true for every event so the activity keeps receiving the gesture up to ACTION_UP.
	 * Equal x at down and up changes nothing.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x2 = event.getX();// 获取x坐标

		switch (event.getAction()) { // 判断当前事件的类型
		case MotionEvent.ACTION_DOWN:// 如果按下，记录x坐标
			x = x2;
			break;

		case MotionEvent.ACTION_UP:// 如果是放开
			// Swiping right moves to the previous picture and swiping left to the next; chooseId
			// is kept within 0 to photos.size()-1.
			if (x < x2) {
				if (chooseId > 0) {
					chooseId--;
					mmsGallery.setSelection(chooseId);
				}
			} else if (x > x2) {
				if (chooseId < photos.size() - 1) {
					chooseId++;
					mmsGallery.setSelection(chooseId);
				}
			}
			break;
		}
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}

	}

	/**
	 * chooseId follows the gallery here, so later swipes step from the picture now shown.
	 */
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		chooseId = position;
		BitmapDrawable dr = new BitmapDrawable(getResources(), photos.get(position));
		mmsSwitcher.setImageDrawable(dr.getCurrent());
	}

	public void onNothingSelected(AdapterView<?> parent) {
	}

	/**
	 * Builds the switcher's views: 0x7fffffff is white at about half opacity, and FIT_CENTER
	 * scales each picture to fit whole.
	 */
	public View makeView() {
		ImageView i = new ImageView(this);
		i.setBackgroundColor(0x7fffffff);
		i.setScaleType(ImageView.ScaleType.FIT_CENTER);
		i.setLayoutParams(new FrameLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		return i;
	}
}
