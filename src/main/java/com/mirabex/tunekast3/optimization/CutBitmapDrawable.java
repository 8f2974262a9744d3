/*
 * Crops a bitmap to the smallest rectangle that holds every pixel whose color differs from the
 * ignored color, and draws only that rectangle. The constructor finds the rectangle once with four
 * scans, each narrowing the area for the next. Intrinsic width and height report the cropped size,
 * and draw copies the cropped area to the canvas origin at that size. A bitmap made only of the
 * ignored color is marked empty, reports zero size and draws nothing.
 */
package com.mirabex.tunekast3.optimization;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;

public class CutBitmapDrawable extends BitmapDrawable{

	private String name;
	private Bitmap source;
	private int ignoredColor;
	private int topRow;
	private int bottomRow;
	private int leftColumn;
	private int rightColumn;
	private boolean emptyBitmap;
	private int heightWithColor = 0;
	private int widthWithColor = 0;
	private int offset = 2;
	
	public CutBitmapDrawable(Bitmap paramSource, int paramIgnoredColor, String paramName, int paramOffset){
		 
		name = paramName;
		offset = paramOffset;
		
		ignoredColor = paramIgnoredColor;
		
		source = paramSource;
		
		int realWidth = source.getWidth();
		int realHeidth = source.getHeight();
		
		// find top row with a non-ignored pixel
		boolean found = false;
		// A match ends both loops at once by pushing the counters past their limits. The other
		// scans use the same trick.
		for(int y = 0; y<realHeidth; y++){
			for(int x = 0; x<realWidth; x++){
				if(source.getPixel(x, y)!=ignoredColor){
					topRow = y;
					y = realHeidth;
					x = realWidth;
					found = true;
				}
			}
		}
		
		if(found){
			emptyBitmap = false;
		// find bottom row
			for(int y = realHeidth -1; y>=topRow; y--){
				for(int x = 0; x<realWidth; x++){
					if(source.getPixel(x, y)!=ignoredColor){
						bottomRow = y;
						y = topRow;
						x = realWidth;
					}
				}
			}
		// find left column
			for(int x = 0; x < realWidth; x++){
				for(int y = topRow; y<=bottomRow; y++){
					if(source.getPixel(x, y)!=ignoredColor){
						leftColumn = x;
						y = bottomRow + 1;
						x = realWidth;
					}
				}
			}
		// find right column
			for(int x = realWidth -1 ; x>=leftColumn; x--){
				for(int y = topRow; y<=bottomRow; y++){
					if(source.getPixel(x, y)!=ignoredColor){
						rightColumn = x;
						y = bottomRow + 1;
						x = leftColumn ;
					}
				}
			}
			
			if (rightColumn>realWidth) rightColumn = realWidth;
			if (leftColumn<0) leftColumn = 0;
			if(topRow<0) topRow = 0;
			if (bottomRow>realHeidth) bottomRow = realHeidth;
			
			// The bounds are inclusive, so columns 3 to 7 give a width of 5.
			widthWithColor = rightColumn + 1 - leftColumn; 
			heightWithColor = bottomRow + 1 - topRow;
		}else{
			emptyBitmap = true;
			heightWithColor = 0;
			widthWithColor = 0;
		}
	}
	
	public String getName(){
		return name;
	}
	
	@Override
	public int getIntrinsicHeight(){
		return heightWithColor;
	}
	
	@Override
	public int getIntrinsicWidth(){
		return widthWithColor;
	}
	
	@Override
	public void draw(Canvas canvas){
		// total cut
		if(!emptyBitmap)
		canvas.drawBitmap(source, 
						new Rect(leftColumn, topRow, rightColumn+1, bottomRow+1), 
						new Rect(0, 0, widthWithColor, heightWithColor), 
						getPaint());
	}
}
