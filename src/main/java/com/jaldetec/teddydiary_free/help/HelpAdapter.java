/*
 * Backs the help list with NumberSize rows. Each row is an ImageView whose bitmap comes from
 * Help.getPreviewBmp, and each item and id is just the row position. The context must be a Help
 * activity, since both the constructor and getView cast it. The GenerteBitMaps helpers build one
 * 120x40 label bitmap per group of SizePerPage rows, with the CurrentIndex group highlighted.
 */
package com.jaldetec.teddydiary_free.help;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.jaldetec.teddydiary_free.R;

import java.util.ArrayList;

public class HelpAdapter extends BaseAdapter {
	int mGalleryItemBackground = 0;
	int SizePerPage = 1;
	int CurrentIndex = 0;
	
	private Context mContext;
	private LayoutInflater mInflater;
	int NumberSize = 0;
	ListView mList = null;
	public HelpAdapter(Context c, int Size) {
		mContext = c;
		NumberSize = Size;

		// The cast throws ClassCastException for any context that is not a Help.
		mList = ((Help)c).getListView();
		mInflater = LayoutInflater.from(c);
	}

	private Bitmap[] GenerteBitMaps(ArrayList<Bitmap> inBitmaps) {
		Bitmap[] bms;
		// The array length is NumberSize divided by SizePerPage, rounded up; 7 rows at 3 per page
		// give 3 labels.
		if (NumberSize % SizePerPage == 0) {
			bms = new Bitmap[NumberSize / SizePerPage];
		} else {
			bms = new Bitmap[NumberSize / SizePerPage + 1];
		}
		for (int i = 0; i < bms.length; i++) {
			bms[i] = inBitmaps.get(i);
		}
		return bms;
	}
	
	private Bitmap[] GenerteBitMaps() {
		Bitmap[] bms;
		if (NumberSize % SizePerPage == 0) {
			bms = new Bitmap[NumberSize / SizePerPage];
		} else {
			bms = new Bitmap[NumberSize / SizePerPage + 1];
		}
		for (int i = 0; i < bms.length; i++) {
			if (CurrentIndex == i) {
				bms[i] = generteBitmap(i, true);
			} else {
				bms[i] = generteBitmap(i, false);
			}
		}
		
		return bms;
	}

	private Bitmap generteBitmap(int i, boolean bHight) {
		Bitmap tmpBm1 = null;
		String charString = null;
		// Labels a group with its row range. With SizePerPage 3 and NumberSize 7, i=0 gives "1 -
		// 3", i=1 gives "4 - 6", and i=2 falls through to the last case, giving "7".
		if (NumberSize >= (SizePerPage * i + SizePerPage)) {
			charString = String.valueOf(SizePerPage * i + 1) + " - "+ String.valueOf((SizePerPage * i + SizePerPage));
		} else if ((NumberSize < (SizePerPage * i + SizePerPage) && (NumberSize > (SizePerPage * i + 1)))) {
			charString = String.valueOf(SizePerPage * i+1) +" - "+ String.valueOf(NumberSize);
		} else if (NumberSize == (SizePerPage * i +1)) {
			charString = String.valueOf(NumberSize);
		}
		if (bHight) {
			tmpBm1 = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.audio_bg);
		}

		Paint mPaint = new Paint();
		mPaint.setTextSize(15);
		mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		mPaint.setTypeface(Typeface.DEFAULT_BOLD);
		float Strwidth = mPaint.measureText(charString);
		Bitmap tmpBm = Bitmap.createBitmap(120, 40, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(tmpBm);
		if (bHight) {
			mPaint.setColor(Color.parseColor("#ff6201"));
			c.drawBitmap(tmpBm1, 21, 4, null);
		} else {
			mPaint.setColor(Color.parseColor("#666666"));
		}
		// Centers the text horizontally with its baseline at y=25. Highlighted labels are orange
		// over a background image drawn at (21,4); others are grey.
		c.drawText(charString, (120 - Strwidth) / 2, 25, mPaint);
		c.save(Canvas.ALL_SAVE_FLAG);
		c.restore();
		return tmpBm;
	}


	public int getCount() {
		return NumberSize;
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parentView) {
		ImageView image;
		// Reuses the recycled row view when one is offered.
		if (convertView == null) {
			image = new ImageView(mContext);
		} else {
			image = (ImageView) convertView;
		}
		
		Bitmap bmp = ((Help)mContext).getPreviewBmp(position);
		
		// Setting null clears a reused view, so it does not keep showing another row's page.
		if(bmp != null) {
			image.setImageBitmap(bmp);
		} else {
			image.setImageBitmap(null);
		}
		return image;
	}
}
