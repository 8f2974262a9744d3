/*
 * Loading reuses a trimmed PNG in the app's files directory when the md5 stored under the image
 * name matches the caller's md5. Otherwise it fetches the image through the ImageLoader, decodes
 * it with alpha, trims it to its opaque bounds, writes it back as PNG and records the md5. The
 * whole load holds the class lock, so two loads never write a file at the same time.
 */
package com.mirabex.tunekast3.optimization;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.axhive.cache.atlas.ImageDecoder;
import com.axhive.cache.atlas.ImageLoader;
import com.axhive.logging.LogFactory;
import com.axhive.utils.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * A bitmap drawable with the transparent borders of its image cut off; the trimmed image is kept in a file
 * together with the md5 of the image it came from.
 */
public class SimpleTrimDrawable extends BitmapDrawable {

	private static final String MD5_PREFERENCES = "cachedTrimDrawablesMD5";
	private static final String DIR_NAME = "trimmedDrawables";

	public SimpleTrimDrawable(Resources res, Bitmap bitmap){
		super(res, bitmap);
	}

	// the trimmed drawable of the image, from its file when the md5 still matches, else built from the downloaded image
	public static synchronized Drawable loadSimpleTrimDrawable(Context context, String url, String name, String md5, ImageLoader imageLoader, ImageDecoder imageDecoder){

		// Maps each image name to the md5 of the image its trimmed file was made from.
		SharedPreferences shared = context.getSharedPreferences(MD5_PREFERENCES, Context.MODE_PRIVATE);
		File dir = new File(context.getFilesDir(), DIR_NAME);
		// The result is ignored. If the directory is missing, opening the file below throws an
		// IOException, which is only logged.
		dir.mkdirs();
		File file = new File(dir, fileName(name));

		// The cache is used only when both the md5 matches and the file exists. A file that fails
		// to decode is rebuilt like a missing one.
		if(StringUtils.equals(shared.getString(name, "<nomd5>"), md5) && file.exists()){
			Bitmap saved = BitmapFactory.decodeFile(file.getAbsolutePath());
			if(saved!=null){
				return new SimpleTrimDrawable(context.getResources(), saved);
			}
		}

		// A null result returns null without touching the file or the stored md5.
		ImageLoader.ImageLoaderResult originalImage = imageLoader.loadImage(url, name, md5, true);
		if(originalImage==null){
			return null;
		}
		// Decoded as ARGB_8888 so that trim can read each pixel's alpha.
		Bitmap bitmap = imageDecoder.decode(originalImage.getRawImage(), false, false, Bitmap.Config.ARGB_8888);
		if(bitmap==null){
			LogFactory.get().w(SimpleTrimDrawable.class, "not an image: " + url);
			return null;
		}
		Bitmap trimmed = trim(bitmap);

		// The md5 is stored only after the PNG is written and closed. A failed write therefore
		// leaves the stored value as it was, and a later call with this md5 rebuilds the file.
		try{
			FileOutputStream out = new FileOutputStream(file);
			try{
				trimmed.compress(Bitmap.CompressFormat.PNG, 100, out);
			}finally{
				out.close();
			}
			shared.edit().putString(name, md5).commit();
		}catch (IOException e) {
			LogFactory.get().w(SimpleTrimDrawable.class, "can't keep the trimmed image " + file, e);
		}

		// The trimmed bitmap is returned even when keeping it in the file failed.
		return new SimpleTrimDrawable(context.getResources(), trimmed);
	}

	// the smallest part of the bitmap holding all its non-transparent pixels
	static Bitmap trim(Bitmap bitmap){
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] row = new int[width];
		// The bounds start inverted so that the first opaque pixel sets them. If right is still -1
		// afterwards, the image has no opaque pixel.
		int left = width, right = -1, top = height, bottom = -1;

		for(int y = 0; y<height; y++){
			// Reads one row at a time, so the buffer holds only width ints.
			bitmap.getPixels(row, 0, width, 0, y, width, 1);
			for(int x = 0; x<width; x++){
				// The top byte of an ARGB pixel is alpha, and any non-zero alpha counts as
				// content.
				if((row[x] >>> 24) != 0){
					left = Math.min(left, x);
					right = Math.max(right, x);
					top = Math.min(top, y);
					// Rows are scanned top to bottom, so the last row holding content is the
					// bottom edge.
					bottom = y;
				}
			}
		}

		// A fully transparent bitmap, or one whose content already touches all four edges, is
		// returned as is without a copy.
		if(right<0 || (left==0 && top==0 && right==width-1 && bottom==height-1)){
			return bitmap;
		}
		// The bounds are inclusive, hence the +1. Content in columns 2 to 7 and rows 1 to 4 of a
		// 10x6 bitmap gives a 6x4 crop starting at (2,1).
		return Bitmap.createBitmap(bitmap, left, top, right - left + 1, bottom - top + 1);
	}

	private static String fileName(String name){
		try{
			// Encoding makes the name usable as a file name, for example "a/b" becomes
			// "a%2Fb.png".
			return URLEncoder.encode(name, "UTF-8") + ".png";
		}catch (UnsupportedEncodingException e) {
			// Java platforms must support UTF-8, so this branch only satisfies the checked
			// exception.
			return name.hashCode() + ".png";
		}
	}
}
