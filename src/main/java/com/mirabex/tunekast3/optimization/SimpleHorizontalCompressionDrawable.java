/*
 * Stores a bitmap with each run of identical adjacent columns collapsed into one column, and
 * redraws it at full width by stretching those columns back out. build hashes every column, copies
 * each unrepeated column and one column per run into a narrower bitmap, and records in an int map,
 * indexed by compact column, how many original columns each entry stands for. draw walks that map.
 * save and load keep the compact bitmap and the map as a PNG and a properties file.
 * loadSimpleHorizontalCompressionDrawable uses them as a disk cache keyed by name and checked
 * against an md5 held in shared preferences.
 */
package com.mirabex.tunekast3.optimization;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;

import com.axhive.cache.atlas.ImageDecoder;
import com.axhive.cache.atlas.ImageLoader;
import com.axhive.logging.LogFactory;
import com.axhive.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Properties;

public class SimpleHorizontalCompressionDrawable extends BitmapDrawable {
	
	private static final String IMAGE_FILENAME = "image.png";
	private static final String FIELDS_FILENAME = "fields.properties";
	private static final String WIDTH_KEY = "width";
	private static final String MAP_KEY = "map";

	/**
	 * Returns null unless the directory holds both files, the PNG decodes, and both properties are
	 * present and parse as integers. Parse failures are logged and also give null. Height comes
	 * from the bitmap, and width is the stored original width.
	 */
	public static SimpleHorizontalCompressionDrawable load(Resources res, File dir){
		
		SimpleHorizontalCompressionDrawable result = null;
		
		File imageFile = new File(dir, IMAGE_FILENAME);
		File mapFile = new File(dir, FIELDS_FILENAME);
		
		if(dir.exists() && imageFile.exists() && mapFile.exists()){
			Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
			if(bitmap!=null){
				Properties fields = new Properties();
				FileInputStream io = null;
				try{
					io = new FileInputStream(mapFile);
					fields.load(io);
					
					String map = fields.getProperty(MAP_KEY, ""); 
					String sizeUnparced = fields.getProperty(WIDTH_KEY, ""); 
					
					if(StringUtils.isNotEmpty(map) && StringUtils.isNotEmpty(sizeUnparced)){
						try{
							int size = Integer.parseInt(sizeUnparced);
							String[] unparcedMap = map.split(",");
							int realMapSize = unparcedMap.length;
							int[] mapAsInt = new int[realMapSize];
							for(int i=0;i<realMapSize;i++){
								mapAsInt[i] = Integer.parseInt(unparcedMap[i]);
							}
							result = new SimpleHorizontalCompressionDrawable(res, bitmap, mapAsInt, size);
						}catch (Exception e) {
							LogFactory.get().w(SimpleHorizontalCompressionDrawable.class, "can't parse fields", e);
						}
					}
					
				}catch(IOException e){
					LogFactory.get().w(SimpleHorizontalCompressionDrawable.class, "can't load properies", e);
				}finally{
					try {
						if(io!=null) io.close();
					} catch (IOException e) {
						LogFactory.get().w(SimpleHorizontalCompressionDrawable.class, "can't close input stream", e);
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * The source must be at least two columns wide, since columns 0 and 1 are compared before the
	 * loops.
	 */
	public static SimpleHorizontalCompressionDrawable build(Bitmap source, Resources res, Bitmap.Config config){
		
		int sourceH = source.getHeight();
		int sourceW = source.getWidth();
		int pixelsNumber = sourceH * sourceW;
		
		int[] sourcePixels = new int[pixelsNumber];  
		source.getPixels(sourcePixels, 0, sourceW, 0, 0, sourceW, sourceH);
		
		// hash of the colors in each column
		
		int[] lineOfRows = new int[sourceW];
		Arrays.fill(lineOfRows, 0);
		
		int index = 0;

		for(int y = 0; y<sourceH; y++){
			for(int x = 0; x<sourceW; x++){
				// Each pixel is folded into its column's hash row by row, with int overflow
				// wrapping. Columns count as identical whenever their hashes match.
				lineOfRows[x] = lineOfRows[x] * 13 + sourcePixels[index];
				index++;
			}
		}
		
		System.gc();

		// width after collapsing runs of identical columns
		boolean prevLinesEquals = lineOfRows[1] == lineOfRows[0];
		int newWidth = 0;
		
		int currentOldX = 0;
		// A run closes wherever neighbour equality changes, or at x == sourceW for the last run.
		// With column hashes A B B B C, the lone column 0 adds 1 at x=2, the B run adds 1 at x=4
		// and column 4 adds 1 at x=5, so the width is 3.
		for(int x = 1; x<=sourceW;x++){
			boolean nextLinesEquals = x>0 && x<sourceW && lineOfRows[x-1]==lineOfRows[x];
			if(nextLinesEquals!=prevLinesEquals || x == sourceW){
				if(nextLinesEquals){
					// When a run of equal columns starts at x-1, only the unique columns from
					// currentOldX up to x-2 are counted. Column x-1 opens the run.
					newWidth+=(x-currentOldX-1);
					currentOldX = x - 1;
				}else{
					// A finished run of equal columns counts as one column. Otherwise the unique
					// columns since currentOldX are counted.
					newWidth += prevLinesEquals ? 1 : (x - currentOldX);
					currentOldX = x;
				}
				prevLinesEquals = nextLinesEquals;
			}
		}
		
		Bitmap newContentBitmap = Bitmap.createBitmap(newWidth, sourceH, config);
		// positive entry: number of columns copied as is; negative: one column stretched to that many
		int[] newStructureMap = new int[newWidth];
		Arrays.fill(newStructureMap, 0);
		
		// create bitmap without useless vertical lines
		
		Canvas c = new Canvas(newContentBitmap);

        int currentOldX2 = 0;
        int currentNewX = 0;
        prevLinesEquals = lineOfRows[1] == lineOfRows[0];
		// This repeats the first loop's walk exactly, so the copied columns fill newWidth. The two
		// loops must change together, or the map and the bitmap will differ in size. For A B B B C
		// the map becomes 1, -3, 1.
		for(int x = 1; x<=sourceW;x++){
			boolean nextLinesEquals = x>0 && x<sourceW && lineOfRows[x-1]==lineOfRows[x];

			if(nextLinesEquals!=prevLinesEquals || x == sourceW){
                Rect src;
                Rect dst;
                int newStructureCount;

				if(nextLinesEquals){
                    src = new Rect(currentOldX2, 0, x-1,sourceH);
                    dst = new Rect(currentNewX, 0, currentNewX + (x - currentOldX2 - 1), sourceH);
                    newStructureCount = (x - currentOldX2 - 1);

                    c.drawBitmap(source, src, dst, null);
                    newStructureMap[currentNewX] = newStructureCount;

					currentOldX2 = x - 1;
                    currentNewX += newStructureCount;
				}else{
                    int runWidth = prevLinesEquals ? 1 : (x - currentOldX2);
                    src = new Rect(currentOldX2, 0, currentOldX2+runWidth,sourceH);
                    dst = new Rect(currentNewX, 0, currentNewX + runWidth, sourceH);
                    // For the B run, x is 4 and currentOldX2 is 1, so one column is drawn and -3
                    // records that it covers three original columns.
                    newStructureCount = prevLinesEquals ? -(x - currentOldX2) : runWidth;

                    c.drawBitmap(source, src, dst, null);
                    newStructureMap[currentNewX] = newStructureCount;

					currentOldX2 = x;
                    currentNewX += runWidth;
				}

                prevLinesEquals = nextLinesEquals;
			}
		}
		
		System.gc();
		
		SimpleHorizontalCompressionDrawable result = new SimpleHorizontalCompressionDrawable(res, newContentBitmap, newStructureMap, sourceW);
		
		int memoryForOriginal = pixelsNumber * (config==Bitmap.Config.ARGB_4444?2:4); // ДЛЯ ARGB_4444 количество памяти на Пиксель - 2 байта, для ARGB_8888 - 4 байт
		int memoryForOptimized = newWidth * sourceH * (config!=Bitmap.Config.ARGB_4444?4:2);
		
		LogFactory.get().i(SimpleHorizontalCompressionDrawable.class,"-------------------------------------");
		LogFactory.get().i(SimpleHorizontalCompressionDrawable.class,"size = "+sourceW+"x"+sourceH);
		LogFactory.get().i(SimpleHorizontalCompressionDrawable.class,"memoryOfOriginal = "+memoryForOriginal);
		LogFactory.get().i(SimpleHorizontalCompressionDrawable.class,"memoryNow = "+memoryForOptimized);
		LogFactory.get().i(SimpleHorizontalCompressionDrawable.class,"profit = "+(100-(int)((((double)memoryForOptimized)/((double)memoryForOriginal))*100))+"%");
		
		return result;
	}
	
	private int[] map;
	
	private int sourceBitmapWidth;
	private int sourceBitmapHeight;
	
	public SimpleHorizontalCompressionDrawable(Resources res, Bitmap optimized, int[] map, int originalWidth) {
		super(res, optimized);
		
		this.map = map;
		this.sourceBitmapWidth = originalWidth;
		this.sourceBitmapHeight = optimized.getHeight();
	}
	
	/**
	 * Writes the bitmap as a PNG, and the map and original width as properties, replacing older
	 * files. It does nothing if the directory is missing. Write failures are logged, not thrown.
	 */
	public void save(File dir) {
		
		File imageFile = new File(dir, IMAGE_FILENAME);
		File mapFile = new File(dir, FIELDS_FILENAME);

        FileOutputStream mapOutput = null;
		
		if(dir.exists()){
			if(imageFile.exists()) imageFile.delete();
			if(mapFile.exists()) mapFile.delete();
			
			try{
				mapOutput = new FileOutputStream(imageFile);
                try {
                    getBitmap().compress(Bitmap.CompressFormat.PNG, 100, mapOutput);
                } finally {
                    mapOutput.close();
                }
            } catch(IOException e) {
				LogFactory.get().e(SimpleHorizontalCompressionDrawable.class, "can't save image", e);
			}
			
			Properties fields = new Properties();
			
			fields.put(WIDTH_KEY, Integer.toString(sourceBitmapWidth));
			StringBuilder mapAsString = new StringBuilder();
			for(int i=0; i<map.length;i++){
				mapAsString.append(Integer.toString(map[i]));
				if(i<map.length-1) mapAsString.append(",");
			}			
			fields.put(MAP_KEY, mapAsString.toString());
			
			try{
				mapOutput = new FileOutputStream(mapFile);
				try {
					fields.store(mapOutput, "");
				} finally {
					mapOutput.close();
				}
			}catch(IOException e) {
				LogFactory.get().e(SimpleHorizontalCompressionDrawable.class, "can't save fields", e);
			}
		}
	}
	
	
	@Override
	public int getIntrinsicHeight() {
		return sourceBitmapHeight;
	}

	@Override
	public int getIntrinsicWidth() {
		return sourceBitmapWidth;
	}
	
	@Override
	public void draw(Canvas canvas){

		canvas.save();
		Rect bounds = getBounds();
		
		
		canvas.translate(bounds.left, bounds.top);
		// After scaling, drawing works in original-image units, so the full original size maps
		// onto the bounds.
		canvas.scale(((float)bounds.width())/((float)this.sourceBitmapWidth), ((float)bounds.height())/((float)this.sourceBitmapHeight));
		
		
		int oldX = 0;
		int newX = 0;
		
		// oldX steps through the compact bitmap and newX through the original columns. A negative
		// entry stretches one column across -count columns, and a positive entry copies count
		// columns. With map 1, -3, 1, the columns land at 0, 1 to 4, and 4 to 5.
		while(oldX<map.length){
			int count = map[oldX];
			
			if(count<0){
				canvas.drawBitmap(getBitmap(), new Rect(oldX, 0, oldX+1,sourceBitmapHeight), new Rect(newX, 0, newX - count,sourceBitmapHeight), getPaint());
				newX = newX - count;
				oldX = oldX + 1;
			}else{
				canvas.drawBitmap(getBitmap(), new Rect(oldX, 0, oldX + count,sourceBitmapHeight), new Rect(newX, 0, newX + count, sourceBitmapHeight), getPaint());
				newX += count;
				oldX += count;
			}
		}
		
		canvas.restore();
	}
	
	
	// loads the cached compressed drawable or builds it from the downloaded image
	
	public static SimpleHorizontalCompressionDrawable loadSimpleHorizontalCompressionDrawable(Context context, String url, String name, String md5, ImageLoader imageLoader, ImageDecoder imageDecoder){
		
		SimpleHorizontalCompressionDrawable result = null;
		
		SharedPreferences shared = context.getSharedPreferences("cachedDrawablesMD5", Context.MODE_PRIVATE);
		
		File compressedFullSize = new File(context.getExternalFilesDir(""), "cachedDrawables");
		compressedFullSize.mkdirs();

		File thisImage = new File(compressedFullSize, name);
		thisImage.mkdirs();
		
		// The cached files are used only when the md5 stored for this name matches the requested
		// one. A mismatch or a failed load falls through to rebuilding.
		if(StringUtils.equals(shared.getString(name, "<nomd5>"), md5)){
			result = load(context.getResources(), thisImage);
		}
		
		if(result==null){
			// If the loader returns null, the method returns null and the stored md5 is left
			// unchanged.
			ImageLoader.ImageLoaderResult originalImage = imageLoader.loadImage(url, name, md5, true);
			if(originalImage!=null){
				Bitmap bitmap = imageDecoder.decode(originalImage.getRawImage(), false, false, Bitmap.Config.ARGB_8888);
				result = build(bitmap, context.getResources(), Bitmap.Config.ARGB_8888);
				// The full-size decoded bitmap is recycled once the compact copy exists.
				bitmap.recycle();
				System.gc();
				
				result.save(thisImage);
				
				// The md5 is recorded only after save, so later calls take the files written for
				// this md5.
				shared.edit().putString(name, md5).commit();
			}
		}
		
		return result;
		
	}
	
	
}
