/*
 * Shows a row of up to five labelled buttons with a card below them, and toggles the selection
 * when a button is touched. onDraw composes everything on an offscreen bitmap the size of
 * button_back, dims every button except the selected one, and stretches the result over the whole
 * view. While doing so it records the ratio between that bitmap and the view, and each button's
 * corner in bitmap coordinates. onTouch uses both to map a touch back onto the buttons. onTouch
 * runs only when this object is set as a view's OnTouchListener.
 */
package com.jalmeno.kokotime_recorder.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.jalmeno.kokotime_recorder.R;
import com.jalmeno.kokotime_recorder.util.AppUtil;

public class MainViewSelection extends ImageView implements View.OnTouchListener  {
	/**
	 * All five entries must be non-null because their lengths are read; an empty label hides its
	 * button, and trailing empty labels shorten the row.
	 */
	public String[] labels = new String[5];
	/**
	 * -1 means no button is selected.
	 */
	public int selectedIndex = -1;
	/**
	 * Set when a touch clears a selection, holding the index that lost it.
	 */
	private int previousIndex = -1;
	/**
	 * Bitmap pixels per view pixel, set in onDraw and read by onTouch; touches before the first
	 * draw use 1.
	 */
	float scaleX = 1;
	float scaleY = 1;
	/**
	 * Top-left corners in bitmap coordinates, null for slots that are not laid out.
	 */
	private Point[] buttonPositions = new Point[5];
	private Bitmap buttonBitmap = null;
	/**
	 * Translucent fill in the background color, laid over buttons that are not selected.
	 */
	private Bitmap dimOverlay = null;
	/**
	 * Tries even sizes from 72 down to 4 and returns the first whose ascent plus descent fits
	 * height and whose measured width fits width; if none fits it returns 12, and paint keeps the
	 * last size tried.
	 */
	private static final int fitTextSize(String text,int width,int height,Paint paint) {
        int size = 72;
        for(; size>2 ; size -=2 ) {
            paint.setTextSize(size);
            Paint.FontMetrics fm = paint.getFontMetrics();
            int fontHeight = (int)(Math.abs(fm.ascent)+fm.descent);
            if(height < fontHeight) {
                continue;
            }
            float stringWidth = paint.measureText(text);
            if(width < stringWidth) {
                continue;
            }
            return size;
        }
        return 12;
    }

	private Bitmap buildCardBitmap(int id) {
		Resources resources = getResources();
		String text = resources.getString(R.string.card_check_touch);
		Bitmap backBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.card_check_back);
		Bitmap bitmap = backBitmap.copy(Bitmap.Config.ARGB_8888, true);
		Canvas canvas = new Canvas(bitmap);
		// The text box is 90% of the card, and the x offset adds a 5% left margin through
		// getWidth()/20.
		int stringWidth = bitmap.getWidth() - bitmap.getWidth() / 10;
        int stringHeight = bitmap.getHeight() - bitmap.getHeight() / 10;
        Paint paint = new Paint();
        paint.setColor(Color.rgb(202, 223, 243));
        paint.setTextSize(fitTextSize(text, stringWidth, stringHeight, paint));
        int x = ((stringWidth - (int)paint.measureText(text)) / 2) + (bitmap.getWidth() / 20);
        Paint.FontMetrics fm = paint.getFontMetrics();
        // With ascent -40 and descent 10 this gives 15, and y becomes half the height plus 15, so
        // the glyphs' vertical middle sits at the card's center.
        int fontDescent = (int)(Math.abs(fm.ascent+fm.descent)/2);
        int y = (bitmap.getHeight() / 2) - fontDescent + (fontDescent * 2);
        canvas.drawText(text, x, y, paint);
        // Any selection dims the card with the same fill as unselected buttons; with none selected
        // the card is shown at full brightness.
        if(-1!=id) {
			Bitmap bitmapEx = Bitmap.createBitmap(backBitmap.getWidth(), backBitmap.getHeight(), Bitmap.Config.ARGB_8888);
	        Canvas canvasEx = new Canvas(bitmapEx);
	        canvasEx.drawARGB(192, 0, 32, 66);
	        canvas.drawBitmap(bitmapEx, 0, 0, null);
        }
        return bitmap;
	}
	private Bitmap buildButtonBitmap(String text,Bitmap dimOverlay) {
		Bitmap bitmap;
		Bitmap backBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.button);
		// An empty label yields a blank transparent bitmap of button size, so its slot keeps its
		// width.
		if(0 < text.length()) {
			bitmap = backBitmap.copy(Bitmap.Config.ARGB_8888, true);
			Canvas canvas = new Canvas(bitmap);
			int stringWidth = bitmap.getWidth() - bitmap.getWidth() / 10;
	        int stringHeight = bitmap.getHeight() - bitmap.getHeight() / 10;
	        Paint paint = new Paint();
	        paint.setColor(Color.rgb(202, 223, 243));
	        paint.setTextSize(fitTextSize(text, stringWidth, stringHeight, paint));
	        int x = ((stringWidth - (int)paint.measureText(text)) / 2) + (bitmap.getWidth() / 20);
	        Paint.FontMetrics fm = paint.getFontMetrics();
	        int fontDescent = (int)(Math.abs(fm.ascent+fm.descent)/2);
	        int y = (bitmap.getHeight() / 2) - fontDescent + (fontDescent * 2);
	        canvas.drawText(text, x, y, paint);
	        // A null overlay marks the selected button, which is drawn undimmed.
	        if(null != dimOverlay) {
		        canvas.drawBitmap(dimOverlay, 0, 0, null);
	        }
		} else {
			bitmap = Bitmap.createBitmap(backBitmap.getWidth(), backBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		}
		return bitmap;
	}
	private void init() {
        labels[0] = "出社";
        labels[1] = "退社";
        labels[2] = "外出";
        labels[3] = "帰社";
        labels[4] = "徹夜";
		buttonBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.button);
        int iButtonHeight = buttonBitmap.getHeight();
        dimOverlay = Bitmap.createBitmap(buttonBitmap.getWidth(), iButtonHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(dimOverlay);
        canvas.drawARGB(192,0,32,66);
	}
    public MainViewSelection(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    @Override
    public void onDraw(Canvas canvas) {
    	AppUtil.logDebug("MainViewSelection", "onDraw");
    	Bitmap backBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.button_back);
    	int iHeight = backBitmap.getHeight();
    	int iWidth = backBitmap.getWidth();
    	scaleX = (float)iWidth / (float)canvas.getWidth();
    	scaleY = (float)iHeight / (float)canvas.getHeight();
        Bitmap bitmap = Bitmap.createBitmap(iWidth, iHeight, Bitmap.Config.ARGB_8888);
        Canvas bitmapCanvas = new Canvas(bitmap);
        bitmapCanvas.drawRGB(0, 32, 66);
        int iLabelsLength = 0;
        // Lays out slots only up to the last non-empty label.
        for(int i=labels.length-1; 0<=i ; i--) {
            // If every label is empty, the loop ends with 1, and the single-button branch draws a
            // blank slot.
            iLabelsLength = i+1;
            if(0<labels[i].length()) {
                break;
            }
        }
        int iButtonHeight = buttonBitmap.getHeight();
        int iButtonWidth = buttonBitmap.getWidth();
        AppUtil.logDebug("MainViewSelection", "iWidth:" + iWidth + " iHeight:" + iHeight);
        AppUtil.logDebug("MainViewSelection", "iButtonWidth:" + iButtonWidth + " iButtonHeight:" + iButtonHeight);
        // The top margin is a quarter of the spare height.
        int iMarginY = (iHeight-iButtonHeight) / 4;
        if(1 == iLabelsLength) {
        	// Clears the other slots so that onTouch cannot hit positions left from an earlier
        	// layout.
        	for(int i=1; i<buttonPositions.length ; i++ ) buttonPositions[i] = null;
            if(null==buttonPositions[0]) buttonPositions[0] = new Point(); 
            buttonPositions[0].x = (iWidth-iButtonWidth) / 2;
            buttonPositions[0].y = iMarginY;
            bitmapCanvas.drawBitmap((0==selectedIndex)?buildButtonBitmap(labels[0],null):buildButtonBitmap(labels[0],dimOverlay),
            		buttonPositions[0].x,buttonPositions[0].y, null);
        } else {
            // The gap is one eighth of a button; for example five 160 px buttons with 20 px gaps
            // span 880 px and start at x 60 in a 1000 px bitmap.
            int iButtonDistance = iButtonWidth/8;
            int iAllButtonWidth = ((iButtonWidth)*iLabelsLength) + (iButtonDistance*(iLabelsLength-1));
            int x = (iWidth - iAllButtonWidth) / 2;
            // Slots past iLabelsLength keep their old points, but their labels are empty, so
            // onTouch ignores them.
            for(int i=0; i<iLabelsLength; i++) {
            	if(null==buttonPositions[i]) buttonPositions[i] = new Point();
                buttonPositions[i].x = x;
                buttonPositions[i].y = iMarginY;
                bitmapCanvas.drawBitmap((i==selectedIndex)?buildButtonBitmap(labels[i],null):buildButtonBitmap(labels[i],dimOverlay),x,iMarginY, null);
                x += (iButtonWidth + iButtonDistance);
            }
        }
    	Bitmap cardBitmap = buildCardBitmap(selectedIndex);
    	int x = (iWidth-cardBitmap.getWidth()) / 2;
    	// The card's top edge sits at 60% of the height.
    	int y = (int)(iHeight*0.6);
        bitmapCanvas.drawBitmap(cardBitmap, x, y, null);
        Rect srcRect = new Rect(0,0,iWidth,iHeight);
        Rect dstRect = new Rect(0,0,canvas.getWidth(),canvas.getHeight());
        // Stretches to the view without keeping the aspect ratio, which is why scaleX and scaleY
        // differ.
        canvas.drawBitmap(bitmap,srcRect,dstRect,null);
    }

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only ACTION_DOWN changes the selection, but every action returns true so the gesture
		// keeps arriving.
		if(MotionEvent.ACTION_DOWN == event.getAction()) {
	    	AppUtil.logDebug("MainViewSelection", "onTouch x:" + event.getX() + " y:" + event.getY() + ", scale x:" +  scaleX + " y:" +  scaleY);
	    	// Maps view coordinates to bitmap coordinates; with a 1000 px bitmap in a 500 px view
	    	// scaleX is 2, so a touch at x 100 becomes 200.
	    	int x = (int)(event.getX() * scaleX);
	    	int y = (int)(event.getY() * scaleY);
	    	AppUtil.logDebug("MainViewSelection", "onTouch x:" + x + " y:" + y);
        	int iButtonHeight = buttonBitmap.getHeight();
        	int iButtonWidth = buttonBitmap.getWidth();
        	int oldIndex = selectedIndex;
        	int newIndex = -1;

	    	for(int i=0; i<buttonPositions.length; i++) {
	    		if(0<labels[i].length() && null != buttonPositions[i]) {
		        	AppUtil.logDebug("MainViewSelection", "button x:" + buttonPositions[i].x + " y:" + buttonPositions[i].y
		        			+ " width:" + iButtonWidth + " hight:" + iButtonHeight);
	        		// Both edges count as inside.
	        		if(x >= buttonPositions[i].x && (x <= buttonPositions[i].x + iButtonWidth) 
	        				&& (y >= buttonPositions[i].y) && (y <= buttonPositions[i].y + iButtonHeight)) {
	        			newIndex = i;
	        			break;
	        		}
	    		}
	    	}
	    	// Touching another button selects it and touching empty space clears the selection;
	    	// touching the selected button again leaves newIndex equal to oldIndex, so the else
	    	// branch clears it. For example, with old 2 and new 2 the result is -1.
	    	if(newIndex!=oldIndex) {
	    		selectedIndex = newIndex;
	    		invalidate();
	    	} else if(-1!=newIndex) {
	    		selectedIndex = -1;
	    		invalidate();
	    	}
	    	// Records the button that lost selection through this touch.
	    	if(-1==selectedIndex && -1!=oldIndex) {
	    		previousIndex = oldIndex;
	    	}
		}
    	AppUtil.logDebug("MainViewSelection", "onTouch current:" + selectedIndex + " prev:" + previousIndex);
		return true;
	}
}
