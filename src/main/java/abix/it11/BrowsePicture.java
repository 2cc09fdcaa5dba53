/*
 * Static helpers that decode, scale, crop and save bitmaps, and that read, write, copy, move, list
 * and delete files and app assets, inside an Activity whose onCreate only calls the superclass.
 * Image helpers decode a file or stream with BitmapFactory, resize with Bitmap.createScaledBitmap,
 * then compress to PNG or JPEG bytes that saveBytesToFile writes to disk. The text and Base64
 * readers build on readFile. Many helpers catch their I/O failures and, where they return
 * anything, report them as false, null or an empty string, so callers must check the result.
 * readFirstLine is the only instance method and reads from the activity's private file storage.
 */
package abix.it11;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class BrowsePicture extends Activity {
	ImageView imageview;
	Button btn;
	EditText txtStat,txtInfo,txtName;
	String TAG="BrImg";
	Boolean changed=false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Fits the image inside a maxImageSize square while keeping its aspect ratio: the smaller of
	 * the two ratios bounds both sides. A 400x200 image with max 100 gets ratio min(0.25, 0.5) =
	 * 0.25 and becomes 100x50. The ratio can exceed 1, which enlarges small images.
	 */
	public static Bitmap scaleDown(Bitmap realImage, float maxImageSize,boolean filter)
	{
		float ratio = Math.min(
				maxImageSize / realImage.getWidth(),
				maxImageSize / realImage.getHeight());
		int width = Math.round(ratio * realImage.getWidth());
		int height = Math.round(ratio * realImage.getHeight());

		Bitmap newBitmap = Bitmap.createScaledBitmap(realImage, width,
				height, filter);
		return newBitmap;
	}

	/**
	 * Decodes the file at imagePath and hands the bitmap to scaleBitmap, which stretches it to
	 * exactly newWidth x newHeight without keeping the aspect ratio.
	 */
	public static boolean scaleImage(String imagePath,int newWidth,int newHeight,String newImagePath)
	{
		Bitmap srcImg= BitmapFactory.decodeFile(imagePath);
		return scaleBitmap(srcImg,newWidth,newHeight,newImagePath);
	}

	public static boolean scaleImage(InputStream input,int newWidth,int newHeight,String newImagePath)
	{
		Bitmap srcImg= BitmapFactory.decodeStream(input);
		return scaleBitmap(srcImg,newWidth,newHeight,newImagePath);
	}

	/**
	 * The scaled bitmap is encoded into an in-memory buffer first, and the result of
	 * saveBytesToFile is returned as this method's result.
	 */
	public static boolean scaleBitmap(Bitmap srcImg,int newWidth,int newHeight,String newImagePath)
	{
		Log.d("BitMap resize","FILE: " + newImagePath);

		Bitmap temp = Bitmap.createScaledBitmap(srcImg, newWidth, newHeight, false);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// PNG is chosen when ".png" occurs anywhere after the first character, case-insensitively,
		// so "a.PNG" and "x.png.jpg" both give PNG. Otherwise the output is JPEG, both at quality
		// 95.
		if (newImagePath.toLowerCase().indexOf(".png") > 0)
			temp.compress(Bitmap.CompressFormat.PNG, 95, baos);
		else
			temp.compress(Bitmap.CompressFormat.JPEG, 95, baos);
		return saveBytesToFile(baos.toByteArray(),newImagePath);
	}

	/**
	 * Returns null when the asset cannot be opened, and also when BitmapFactory cannot decode the
	 * stream.
	 */
	public static Bitmap getBitmapFromAsset(Context context, String strName)
	{
		Bitmap bitmap = null;
		final AssetManager mgr = context.getAssets();
		try {
			InputStream istr = mgr.open(strName);
			bitmap = BitmapFactory.decodeStream(istr);
			istr.close();
		} catch (IOException e) {}
		return bitmap;
	}

	/**
	 * The buffer is sized from available() and filled with one read, then decoded with the
	 * platform default charset. On IOException it logs through Config.log and returns an empty
	 * string rather than null.
	 */
	public static String readAsset(Context context, String strName)
	{
		String res=null;
		final AssetManager mgr = context.getAssets();
		try {
			InputStream istr = mgr.open(strName);
			int size = istr.available();
			byte[] buffer = new byte[size];
			istr.read(buffer);
			istr.close();
			res = new String(buffer);
		} catch (IOException e) {
			Config.log("can't read asset: " + strName);
			res="";
		}
		return res;
	}

	/**
	 * Uses the same single sized read as readAsset but returns raw bytes, or null when opening or
	 * reading fails.
	 */
	public static byte[] readFileFromAssets(Context context, String strName)
	{
		byte[] res=null;
		final AssetManager mgr = context.getAssets();
		try {
			InputStream istr = mgr.open(strName);
			int size = istr.available();
			res = new byte[size];
			istr.read(res);
			istr.close();
		} catch (IOException e) {}
		return res;
	}

	/**
	 * Centre-crops to exactly width_new x height_new. Both sides are divided by the smaller shrink
	 * ratio, so one side matches the target and the other is at least as large, and the middle
	 * window is then cut out. For 800x600 to 200x200 the ratios are 4 and 3, so ratio is 3 and the
	 * bitmap is scaled to 267x200, giving x=(267-200)/2=33 and y=0.
	 */
	public static Bitmap cropBitmap(Bitmap bitmap, int width_new, int height_new)
	{
		int width_orig = bitmap.getWidth();
		int height_orig = bitmap.getHeight();
		float ratio;
		int x,y;

		if (((float) width_orig / width_new) < ((float) height_orig / height_new))
			ratio = ((float) width_orig / width_new);
		else
			ratio = ((float) height_orig / height_new);

		// Rounded, not floored: float division can land just below the target side, and a side
		// one pixel short would make createBitmap throw.
		width_orig=Math.round(width_orig/ratio);
		height_orig=Math.round(height_orig/ratio);
		// Integer division leaves any odd leftover pixel on the right or bottom edge.
		x=(width_orig-width_new) / 2;
		y=(height_orig-height_new) / 2;

		Bitmap bmp = Bitmap.createScaledBitmap(bitmap, width_orig,height_orig,false);
		Bitmap crp = Bitmap.createBitmap(bmp, x, y, width_new, height_new);
		return crp;
	}

	public static Bitmap cropStream(InputStream stream,int width,int height)
	{
		Bitmap bitmap = BitmapFactory.decodeStream(stream);
		return cropBitmap(bitmap,width,height);
	}

	/**
	 * Also a centre crop, but it scales by the larger of the two ratios with filtering, so the
	 * bitmap covers the target in both directions before the middle is cut. For 400x300 into
	 * 100x100 the ratios are 0.25 and 0.333; the height ratio wins, the image becomes 133x100, and
	 * x=(133-100)/2=16.
	 */
	public static Bitmap scaleCropToFit(Bitmap original, int width_new, int height_new)
	{
		int width_orig = original.getWidth();
		int height_orig = original.getHeight();
		float ratio_width = (float) width_new / width_orig;
		float ratio_height = (float) height_new / height_orig;
		int x=0,y=0;

		Bitmap finalBitmap;
		if (ratio_width > ratio_height)
		{
			finalBitmap = Bitmap.createScaledBitmap(original, width_new,(int) (height_orig * ratio_width), true);
			y=(int)(((float)finalBitmap.getHeight() - height_new) / 2);
		}
		else
		{
			finalBitmap = Bitmap.createScaledBitmap(original, (int) (width_orig * ratio_height),height_new, true);
			x=(int)(((float)finalBitmap.getWidth() - width_new) / 2);
		}

		Bitmap finalImg = Bitmap.createBitmap(finalBitmap, x,y,width_new,height_new);
		return finalImg;
	}

	/**
	 * Always writes JPEG at quality 95, whatever the extension of path. A null path returns false
	 * without touching the disk, and any exception while opening, compressing or closing also
	 * returns false.
	 */
	public static boolean saveBitmap(String path,Bitmap bmp)
	{
		FileOutputStream out=null;

		if (path==null)
			return false;

		try {
			out  = new FileOutputStream(path);

			bmp.compress(Bitmap.CompressFormat.JPEG, 95, out);
			out.flush();
			out.close();
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Log.d("SaveBitmap","failed... ");
			return false;
		}
	}

	/**
	 * Only swaps the argument order for saveBytesToFile.
	 */
	public static boolean saveFile(String filename,byte[] data)
	{
		return saveBytesToFile(data,filename);
	}


	/**
	 * createNewFile makes the file if it is absent, and FileOutputStream then truncates any
	 * existing content, so the call replaces rather than appends. A missing parent directory makes
	 * the call throw IOException, which is caught and turned into false.
	 */
	public static boolean saveBytesToFile(byte[] data,String filename)
	{
		FileOutputStream out=null;

		if (filename==null)
			return false;

		try {
			Log.d("SaveFile","FILE: " + filename);

			File newFile = new File(filename);
			newFile.createNewFile();
			out  = new FileOutputStream(newFile);
			out.write(data);
			out.close();

			return true;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			Log.d("SaveFile","failed... ");
			Config.log("saveStringToFile EX: " + e);
			Config.log("NAME: " + filename);
			Config.log("DATA: " + data);
			return false;
		}
	}

	/**
	 * Catching Exception here turns a null data string, whose getBytes call throws, into false
	 * like any write failure. Bytes use the platform default charset.
	 */
	public static boolean saveStringToFile(String data,String filename)
	{
		boolean stat=false;
		try
		{
			stat=saveBytesToFile(data.getBytes(),filename);
		}
		catch (Exception e) 
		{
			Config.log("saveStringToFile EX: " + e);
			Config.log("NAME: " + filename);
			Config.log("DATA: " + data);
			stat=false;
		}
		return stat;
	}

	/**
	 * Copies through a 100*1024-byte buffer and never closes input, which stays the caller's to
	 * close. An existing file is overwritten, and an IOException returns false.
	 */
	public static boolean saveInputStreamToFile(InputStream input, String filename)
	{
		FileOutputStream out=null;

		try {
			Log.d("Save stream","FILE: " + filename);
			File newFile = new File(filename);
			newFile.createNewFile();
			out = new FileOutputStream(newFile);
			byte[] buffer = new byte[100*1024];
			int count = 0;

			// Reads until the end of the stream; available() can report zero before all bytes
			// have arrived.
			while((count=input.read(buffer)) != -1) 
			{
				out.write(buffer,0,count);
			}

			out.close();
			return true;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			Log.d("Save","failed... ");
			return false;
		}
	}

	/**
	 * Works depth first: a subdirectory is emptied recursively before its own delete, because
	 * File.delete removes only empty directories. The folder itself is kept, and delete results
	 * are ignored.
	 */
	public static void emptyDir(File folder)
	{
		for (File child : folder.listFiles())
		{
			if (child.isDirectory()) {
				emptyDir(child);
			}
			child.delete();
		}
	}

	/**
	 * Empties the folder and then removes it; a path that does not exist is left alone.
	 */
	public static void delDir(String dir)
	{
		Log.d("delDir",dir);
		File folder = new File(dir);
		if (folder.exists())
		{
			emptyDir(folder);
			folder.delete();
		}
	}
	
	/**
	 * mkdirs also creates any missing parents; its result is not checked.
	 */
	public static void mkDir(String dir)
	{
		Log.d("mkDir",dir);
		File folder = new File(dir);
		if (!folder.exists()) 
		{
			folder.mkdirs();
		}
	}

	/**
	 * Turns a failed read (null) into an empty string, so callers see a missing file and an empty
	 * file the same way.
	 */
	public static String readTextFile(String filename)
	{
		Log.d("ReadFile",filename);
		byte[] t = readFile(filename);
		if (t == null) return "";
		return new String(t);
	}

	/**
	 * Lines are re-joined with '\n', so CRLF input comes back with plain newlines, and a final
	 * newline is added even when the file had none. Any IOException returns an empty string.
	 */
	public static String readTextLines(String filename)
	{
		Log.d("ReadFile",filename);
		String myLine = "";
		File aFile = new File(filename);
		StringBuilder text = new StringBuilder();
		try {
			BufferedReader fReader = new BufferedReader( new FileReader (aFile));
			while( (myLine = fReader.readLine()) != null ) 
			{
				text.append(myLine);
				text.append('\n');
			}
			fReader.close();
		} catch( IOException e) {
			return "";
		}
		return text.toString();
	}

	/**
	 * Must be an instance method because openFileInput resolves the name inside this activity's
	 * private files directory, not as an absolute path. Returns the first line, or an empty string
	 * when the file is empty, missing or unreadable.
	 */
	public String readFirstLine(String filename)
	{
		String aBuffer = "";
		Log.d("ReadFile",filename);
		try {
			FileInputStream fIn = this.openFileInput(filename);
			DataInputStream myInput = new DataInputStream ( fIn );
			String aDataRow = myInput.readLine();
			if (aDataRow != null) aBuffer += aDataRow;
			myInput.close(); 
			fIn.close(); 
		} 
		catch (Exception e2) 
		{
			return "";
		}      
		return aBuffer;
	}

	/**
	 * A failed read and an empty file both give an empty string. Base64.DEFAULT inserts line
	 * breaks into long output.
	 */
	public static String file2base64(String filename)
	{
		byte[] data = readFile(filename);
		if (data == null) return "";
		if (data.length == 0) return "";
		return Base64.encodeToString(data, Base64.DEFAULT);
	}

	/**
	 * Returns null on any IOException, a missing file included. The buffer size comes from
	 * available() and one read fills it.
	 */
	public static byte[] readFile(String filename)
	{
		Log.d("ReadFileB",filename);
		byte[] ret=null;
		File aFile = new File(filename);
		try {
			FileInputStream fis = new FileInputStream(aFile);
			int size = fis.available();
			byte[] buffer = new byte[size];
			fis.read(buffer);
			fis.close();
			ret=buffer;
		} catch (IOException e) {}
		return ret;
	}

	/**
	 * Adds data plus a newline at the end of the file, creating the file first if it is absent.
	 * Errors are printed and otherwise dropped.
	 */
	public static void appendFile(String filename,String data)
	{
		try
		{
			File logFile = new File(filename);
			if (!logFile.exists())
				logFile.createNewFile();
			// true to set append to file flag
			FileWriter buf = new FileWriter(logFile, true); 
			buf.append(data + "\n");
			buf.flush();
			buf.close();
		}
		catch (IOException e)
		{
				e.printStackTrace();
		}
	}

	/**
	 * Copies inputFile from inputPath into outputPath under the same name, creating the output
	 * directory first, and deletes the source only after both streams are closed. Any failure
	 * before that point is logged and leaves the source in place.
	 */
	public static void moveFile(String inputPath, String inputFile, String outputPath) {
		String inputPathS,outputPathS;
		inputPathS=inputPath + File.separator;
		outputPathS=outputPath + File.separator;

		InputStream in = null;
		OutputStream out = null;
		try {
			//create output directory if it doesn't exist
			File dir = new File (outputPathS);
			if (!dir.exists()) 
			{
				dir.mkdirs();
			}

			in = new FileInputStream(inputPathS+inputFile);        
			out = new FileOutputStream(outputPathS+inputFile);

			byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			in.close();
			in = null;

			// write the output file
			out.flush();
			out.close();
			out = null;        

			// delete the original file
			new File(inputPathS+inputFile).delete();  
		}  

		catch (FileNotFoundException fnfe1) 
		{
			Log.e("tag", fnfe1.getMessage());
		}
		catch (Exception e) 
		{
			Log.e("tag", e.getMessage());
		}

	}

	/**
	 * Returns true once delete has been called, whatever File.delete reports, so a missing file
	 * still gives true. It returns false only when an exception is thrown.
	 */
	public static boolean deleteFile(String filePath, String fileName) 
	{
		boolean stat=false;
		String Path=filePath + File.separator;
		try
		{
			Config.log("DEL FILE: " + Path + " - " + fileName);
			File file = new File(Path + fileName);
			file.delete();
			stat=true;
		}  

		catch (Exception e) 
		{
			Log.e("tag", e.getMessage());
			Config.log("DEL FILE E:" + e.getMessage());
			stat=false;
		}
		return stat;
	}

	/**
	 * Unlike moveFile, this adds a separator only when a path lacks one, writes under newName and
	 * keeps the source. Failures are only logged.
	 */
	public static void copyFile(String inputPath, String inputFile, String outputPath, String newName) {
		if (!inputPath.endsWith(File.separator))
			inputPath=inputPath+File.separator;
		if (!outputPath.endsWith(File.separator))
			outputPath=outputPath+File.separator;

		InputStream in = null;
		OutputStream out = null;
		try {
			//create output directory if it doesn't exist
			File dir = new File (outputPath);
			if (!dir.exists()) {dir.mkdirs();}

			in = new FileInputStream(inputPath+inputFile);        
			out = new FileOutputStream(outputPath+newName);

			byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			in.close();
			in = null;

			// write the output file
			out.flush();
			out.close();
			out = null;        
		}  

		catch (FileNotFoundException fnfe1) {
			Log.e("tag", fnfe1.getMessage());
		}
		catch (Exception e) {
			Log.e("tag", e.getMessage());
		}

	}

	/**
	 * Recurses into subdirectories and collects only non-directory entries, depth first in
	 * listFiles order.
	 */
	public static ArrayList<File> listFilesWithSubFolders(File directory) 
	{
		ArrayList<File> files = new ArrayList<File>();
		for (File file : directory.listFiles()) 
		{
			if (file.isDirectory()) 
			{
				files.addAll(listFilesWithSubFolders(file));
			} 
			else 
			{
				files.add(file);
			}
		}
		return files;
	}
}
