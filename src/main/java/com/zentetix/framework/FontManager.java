/*
 * Keeps bundled font files on local storage and turns font names into Typeface objects. When the
 * fonts directory from PathManager is missing or empty, checkLocalFont copies every file in the
 * assets "fonts" folder into it. getFont looks in that directory first, then in the same asset
 * folder, and finally falls back to the system default typeface. parseTextSize converts a size
 * string to a float, defaulting to 14. A single shared instance holds the application context.
 */
package com.zentetix.framework;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class FontManager {

	private  Context context;
	
	private FontManager(Context context){
		// The application context is kept so the shared instance does not hold on to whichever
		// activity or service first asked for it.
		this.context = context.getApplicationContext();
	}
	
	private static FontManager instance = null;
	/**
	 * The context passed on later calls is ignored; only the one from the first call is used.
	 */
	public static FontManager getInstance(Context context){
		
		if (instance == null) {
					
			instance = new FontManager(context);
		}
		
		return instance;
	}	
	
	public void checkLocalFont(){
		
		PathManager pathMgr = PathManager.getInstance(context);
		String fontDirPath = pathMgr.getFontsDir();
		File font_dir = new File(fontDirPath);
		// A directory with at least one file counts as already populated, so the copy is not run
		// again.
		if(!font_dir.exists()||font_dir.listFiles()==null||font_dir.listFiles().length==0 ){
			copyDBFileFromAssets();
		}
		
		
	}
	private void copyDBFileFromAssets() {

		try {
			PathManager pathmgr = PathManager.getInstance(context);
			String fontDir = pathmgr.getFontsDir();
			byte[] buffer = new byte[1024];
			AssetManager assetMagner = context.getApplicationContext()
					.getResources().getAssets();
			String[] allFonts = assetMagner.list("fonts");
			for (String fontFile : allFonts) {
				File target = new File(fontDir, fontFile);
				// With append false, each copy overwrites any existing file of the same name; the
				// commons-io opener also creates missing parent directories.
				OutputStream localfont = FileUtils.openOutputStream(target, false);
				InputStream assestFont = null;
				boolean copied = false;
				try {
					assestFont = context.getAssets().open("fonts/" + fontFile);
					int read;
					while ((read = assestFont.read(buffer)) > 0)
						localfont.write(buffer, 0, read);

					localfont.close();
					copied = true;
				} finally {
					IOUtils.closeQuietly(localfont);
					IOUtils.closeQuietly(assestFont);
					// A partly written file is deleted so no truncated font is left behind; the
					// exception still reaches the outer catch, which ends the loop, so later fonts
					// are not copied.
					if (!copied)
						FileUtils.deleteQuietly(target);
				}
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public float parseTextSize(String srcSize) {
		// Example: "12.5" gives 12.5, while null or "abc" leaves the default 14.
		float size = (float) 14.0;
		if (srcSize == null)
			Logger.logD(FontManager.class.getSimpleName(), new Exception("size value is null"));
		else {
			try {
				size = Float.parseFloat(srcSize);
			} catch (NumberFormatException e) {
				try {
					size = Integer.parseInt(srcSize);
				} catch (NumberFormatException ne) { }
			}
		}
		
		return size ;
	}
	
	public Typeface getFont(String fontName) {

		Typeface tf = null;
		
		if (fontName == null || fontName.length() == 0)
			return Typeface.DEFAULT;
		
		String fontDir = PathManager.getInstance(context).getFontsDir();
		try {
			// first try to load from local storage 
			File localDir = new File(fontDir);
			File fontFile = new File(localDir, fontName);
			// Any failure here, such as a missing file, is swallowed so the asset lookup below
			// runs.
			tf = Typeface.createFromFile(fontFile);
		} catch (Exception e) {
			
		}
		if(tf==null){
			// try to load from assets folder
			AssetManager am = context.getAssets();
			try {
				tf = Typeface.createFromAsset(am, "fonts/" + fontName);
			} catch (Exception e) {
				e.printStackTrace();
				
			}
		
			if (tf == null)	{			
				tf = Typeface.DEFAULT;
			}
		}		

		return tf;
	}

}
