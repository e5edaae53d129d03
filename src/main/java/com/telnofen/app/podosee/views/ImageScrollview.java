/*
 * Shows one day's images as a title followed by a ViewFlipper whose pages are rows of three
 * thumbnails, switched by horizontal swipes. The constructor copies the list, stacks the gaps,
 * title and flipper, and calls makeList, which builds the first rows through loadView. nextMove
 * and previousMove flip pages, and each forward flip builds more rows ahead. Row and thumbnail
 * touch listeners share the x/y fields to tell swipes from taps and to decide whether the parent
 * ListView may intercept. A tap reports the image list and index to the IRealImageChangeListener.
 */
package com.telnofen.app.podosee.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.telnofen.app.podosee.R;
import com.telnofen.app.podosee.data.ImageData;
import com.telnofen.app.podosee.data.PreferenceData;
import com.telnofen.app.podosee.listener.IRealImageChangeListener;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

/**
 * Folder에서 Image들을 List형으로 표시해야한느 경우 필요하다
 * 
 * 일단 날자별로 볼때는 ScrollView를 기본으로 Flipper를 1개 추가해서 사용하자.
 * 
 *
 */

public class ImageScrollview extends LinearLayout implements View.OnTouchListener{

	
	Context context;
	
	PreferenceData pref;
	
	/**
	 * Coordinates of the current gesture, written by every row and thumbnail listener; getX and
	 * getY are relative to the view that received the event.
	 */
	float xAtDown;
	float xAtUp;
	float xAtMove;
	
	float yAtDown;
	float yAtUp;
	float yAtMove;

	int dateID = 0;
	String sDate = "";

	ViewFlipper viewFlipper;
	
	ArrayList<ImageData> imageList = new ArrayList<ImageData>();
	
	ArrayList<LinearLayout> scrollItems = new ArrayList<LinearLayout> ();
	
	/**
	 * nCurViewPosition is the row shown in the flipper; nLoadedViewPosition is the number of rows
	 * already built, which is also the index of the next row to build.
	 */
	int nCurViewPosition = 0;
	int nLoadedViewPosition = 0;
	final int viewItemCnt = 3;
	
	/**
	 * Must be set through setParentScrollView before any touch arrives, since the listeners call
	 * it on their first line without a null check.
	 */
	ListView parentScrollView; 
	
	IRealImageChangeListener realImageListener;
	
	public ImageScrollview(Context context) {
		super(context);

	}

	
	/**
	 * dateID는 Layout과 ImageID가 겹치기 때문에 아예 다른 Block을 하나씩 잡기 위해 집어넣었다.
	 * 
	 * @param context
	 * @param dateID
	 * @param strDate
	 * @param list
	 */
	public ImageScrollview(Context context, int dateID, String strDate, ArrayList<ImageData> list) {
		super(context);
		
		LinearLayout.LayoutParams par = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		setLayoutParams(par);
		
		pref = new PreferenceData(context);
		
		this.context = context;
		this.dateID = dateID;
		sDate = strDate;
		
		imageList.addAll(list);
		
		setOrientation(LinearLayout.VERTICAL);
		
		
		//Title위에 공간을 추가한다.
		if(dateID != 0) {
			LinearLayout.LayoutParams parGap = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 20);
			
			LinearLayout gapLay = new LinearLayout(context);
			gapLay.setLayoutParams(parGap);
			
			addView(gapLay);			
		}

		
		TextView gapTemp = new TextView(context);
		gapTemp.setText(" ");
		gapTemp.setTextSize(5);
		
		gapTemp.setBackgroundColor(0xffdddddd);
		
		addView(gapTemp);
		
		
		TextView title = new TextView(context);
		title.setPadding(30, 0, 20, 0);
		// strDate must split on dots into at least three parts, as in yyyy.MM.dd; fewer parts
		// throw ArrayIndexOutOfBoundsException.
		String[] datesinfo = strDate.split("[.]");
		title.setText(datesinfo[0] + "년 " + datesinfo[1] + "월  " + datesinfo[2] + "일  [ " + list.size() + " 장 ]");
		
		title.setBackgroundColor(0xffdddddd);
		
		addView(title);

		
		TextView gapTemp2 = new TextView(context);
		gapTemp2.setText(" ");
		gapTemp2.setTextSize(5);
		
		gapTemp2.setBackgroundColor(0xffdddddd);
		
		addView(gapTemp2);
		
		
		//Image가 이동되는 Flipper역활
		viewFlipper = new ViewFlipper(context);
		viewFlipper.setBackgroundColor(0xffffffff);
		
		addView(viewFlipper);

		makeList();
	}

	
	public void setParentScrollView(ListView parent) {
		parentScrollView = parent;
	}
	
	public void setRealImageListener(IRealImageChangeListener listener) {
		realImageListener = listener;
	}
	
	public void setCallback() {
		
	}
	
	public void makeList() {
		// Clears the flipper pages, then builds rows starting from nLoadedViewPosition.
		viewFlipper.removeAllViews();

		flipperInitialize();
	}

	
	
	//최초 Flipper를 초기화하고, Layout을 완성한다.
	public void flipperInitialize() {
		loadView(0);
	
	
	}
	
	
	
	
	//아직 load되지 않은 줄부터 최대 2줄씩 Flipper에 추가한다.
	public void loadView(int curpos) {
		
		// Builds rows from nLoadedViewPosition up to two rows beyond it and stops at the end of
		// imageList. Example: with seven images the first call builds rows 0 and 1 (indexes 0 to
		// 5) and leaves nLoadedViewPosition at 2; the next call builds row 2 with index 6.
		int nPos = nLoadedViewPosition;
		
		LinearLayout rowLay = null;
		
		int nWidth = pref.getDisplayWidth();

		// Each cell is a third of the display width minus 20 px, at a 4:3 ratio; a 1080 px display
		// gives 353 by 264.
		nWidth = (nWidth - 20) / 3;
		int nHeight = nWidth * 3 / 4;
		
		LinearLayout.LayoutParams par = new LinearLayout.LayoutParams(nWidth, nHeight);
	
		for(int i = nPos * 3 ; i < (nLoadedViewPosition + 2) * 3 && i < imageList.size() ; i++) {
				
			ImageData imageData = imageList.get(i); 
				
			// Every third index opens a new flipper page; the loop starts at a multiple of 3, so
			// rowLay is set before the first cell is added.
			if(i % 3 == 0) {
				rowLay = new LinearLayout(context);
				rowLay.setPadding(5, 10, 5, 10);
				viewFlipper.addView(rowLay);
				
				nPos++;
					
				//여기서 Parent Scrollview의 움직임을 처리해야하는 문제가 있다. Child Layout에서 On Touch가 우선순위가 되기 때문에 이렇게...
				//일단 우리는 X축 또는 Y축으로 이동하는 것을 구분해서 판단한다. X축일 경우는 하나씩 Flip하는 것이 되고..
				rowLay.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View web, MotionEvent event)
					{
						parentScrollView.requestDisallowInterceptTouchEvent(false);
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							xAtDown = event.getX();
							yAtDown = event.getY();
						} 
						else if(event.getAction() == MotionEvent.ACTION_MOVE) {
							xAtMove = event.getX();
							yAtMove = event.getY();
							
							// Once vertical travel exceeds horizontal travel by more than 50 px,
							// the ListView is asked not to intercept the rest of the gesture.
							if(Math.abs(yAtDown - yAtMove) - Math.abs(xAtDown - xAtMove) > 50) {
								if(parentScrollView != null) parentScrollView.requestDisallowInterceptTouchEvent(true);
							}
						}
						else if(event.getAction() == MotionEvent.ACTION_UP) {
							xAtUp = event.getX();
							yAtUp = event.getY();
							
							// On release, more than 50 px of horizontal travel counts as a swipe:
							// leftward shows the next row, rightward the previous one.
							if(Math.abs(xAtUp - xAtDown) > 50) {		//Touch시작한곳과 Touch한 마지막위치의 거리에 따라서 판단하자
								if(xAtUp < xAtDown)  nextMove();
								else  						previousMove(); 
							}
							
						}
						

						return true;
					}
				});
				
			}
				
			ImageView iv = new ImageView(context);
			iv.setLayoutParams(par);
				
			// Places the day in the high part of the id and the list index in the low 16 bits; the
			// tap handler recovers the index with id % 0x10000, which holds while the index stays
			// below 0x10000.
			iv.setId(dateID * 0x10000 + i);
				
			iv.setTag(imageData);
				
			iv.setPadding(5, 0, 5, 0);
			iv.setScaleType(ImageView.ScaleType.FIT_XY);
			
			URL url = null;
			Bitmap bm = null;
			
			if(imageData != null) {
				switch(imageData.positionType) {
				case ImageData.POSITION_DATE_DIVISION:
					break;
				
				case ImageData.POSITION_PHONE :	//LOCAL
					// Phone images load the micro thumbnail from MediaStore by fileID; a date
					// division entry keeps a null bitmap.
					bm = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), imageData.fileID, MediaStore.Images.Thumbnails.MICRO_KIND, null);
					break;
					
				case ImageData.POSITION_MYPAGE :	//SERVER
					// Server images are fetched from fileThumbPath on the calling thread; any
					// exception is swallowed, leaving the cell without a bitmap.
					try {
						url = new URL(imageData.fileThumbPath);
					
						InputStream is = url.openConnection().getInputStream();
						bm = BitmapFactory.decodeStream(is);
						is.close();
					}
					catch(Exception e) {
					}
					break;		
				}
				
				
				iv.setImageBitmap(bm);
				
				iv.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event)
					{
						parentScrollView.requestDisallowInterceptTouchEvent(false);
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							xAtDown = event.getX();
							yAtDown = event.getY();
						} 
						else if(event.getAction() == MotionEvent.ACTION_MOVE) {
							xAtMove = event.getX();
							yAtMove = event.getY();
							
							if(Math.abs(yAtDown - yAtMove) - Math.abs(xAtDown - xAtMove) > 50) {
								if(parentScrollView != null) parentScrollView.requestDisallowInterceptTouchEvent(true);
							}
						}
						else if(event.getAction() == MotionEvent.ACTION_UP) {
							xAtUp = event.getX();
							yAtUp = event.getY();
							
							if(Math.abs(xAtUp - xAtDown) > 50) {		//Touch시작한곳과 Touch한 마지막위치의 거리에 따라서 판단하자
								if(xAtUp < xAtDown)  nextMove();
								else  						previousMove(); 
							}
							else {
								if(realImageListener != null) {
									int id = v.getId();
									int index = id % 0x10000;
									
									realImageListener.OnChangeRealImage(imageList, index);
								}
							}
						}
						

						return true;
					}
				});
				
			}
			if(rowLay != null) {
				rowLay.addView(iv);
			}
				
	
		}
			
		nLoadedViewPosition = nPos;
			
		
	}
	
	
	public void nextMove() {
		
		
		// The last row index is (size - 1) / 3, so 7 images give row 2; an empty list gives 0 by
		// integer truncation, so no flip happens.
		if(nCurViewPosition != (imageList.size() - 1) / 3) {
			viewFlipper.setInAnimation(AnimationUtils.loadAnimation(context,R.anim.push_left_in));
			viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(context,R.anim.push_left_out));
			viewFlipper.showNext();
	
			nCurViewPosition++;
			// Building more rows after each forward flip keeps the built rows ahead of the visible
			// one.
			loadView(nCurViewPosition);
			
		}
		
	}
	
	public void previousMove() {
		
		
		// Stops at row 0; moving back removes no rows.
		if(nCurViewPosition != 0) {
			viewFlipper.setInAnimation(AnimationUtils.loadAnimation(context,R.anim.push_right_in));
			viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(context,R.anim.push_right_out));
			viewFlipper.showPrevious();
			
			nCurViewPosition--;
			
		}
		
	}
	
	 @Override
     public boolean onTouch(View v, MotionEvent event) {
		 return false;
     }

	
}
