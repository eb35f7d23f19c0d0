/*
 * Builds media file names, queues taken media for sending, and keeps downloaded logo, SKU and text
 * files in AppMediaDir. Names follow millis_type_mtype_key.ext. getData splits such a name back
 * into the fields stored through M4Media, and deleteMediaFiles reads the leading millisecond stamp
 * to expire old files. saveMedia queues each path and comment in two parallel lists, which
 * postMedia sends for a stop and then empties; deleteMedia and deleteStopMedia keep both lists in
 * step. Every method is static synchronized, so callers reach the lists and the cached logo file
 * one at a time.
 */
package com.zallevio.managers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.CameraProfile;

import com.zallevio.comm.MobilSend;
import com.zallevio.db.MediaManager;
import com.zallevio.model.M4Flag;
import com.zallevio.model.M4Media;
import com.zallevio.model.M4Profile;
import com.zallevio.model.M4Stop;
import com.zallevio.util.M4Util;
import com.zallevio.view.VItem;
import com.zallevio.view.VStop;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class VMediaManger {
	//directory where all the media resides.
	public static File AppMediaDir;

	/**
	 * Assigned on the first getLogo or deleteLogo call and never reset. Once set, getLogo no
	 * longer downloads, even after deleteLogo removes the file or a download fails.
	 */
	private static File logoFile;
	public static final String MEDIA_FILENAME_DELIMITER = "_";

	/**
	 * Parallel to mediaComments: entry i of each belongs to the same queued media, so every add,
	 * remove and clear touches both lists.
	 */
	private static ArrayList<String> mediaPath = new ArrayList<String>();
	private static ArrayList<String> mediaComments = new ArrayList<String>();

	//returns a bitmap image file for a signature
	public synchronized static File getSignatureFile(M4Stop stop)
	{
		// Uses the same layout as getMediaFile with type 1 and mtype 0. For example, time 123 and
		// serial S12 give 123_1_0_S12.png.
		File result = null;
		if (VMediaManger.AppMediaDir != null) 
		{
			long cl = System.currentTimeMillis();
			StringBuffer sb = new StringBuffer();
			sb.append(cl +"_");
			sb.append("1_");
			sb.append("0_");
			sb.append(stop.serialno + ".png");
			result = new File(VMediaManger.AppMediaDir, sb.toString());
		}
		return result;
	}


	/**
	 * type picks the key after the prefix: 0 joins the current route's date, location, name and id
	 * with dashes; 1 is the current stop serial; 2 is an item key. mtype picks the extension: 0
	 * png, 1 jpg, 2 and 3 both 3gp. Any other mtype adds no extension.
	 */
	public synchronized static File getMediaFile(int type, int mtype)
	{
		File result = null;
		if (VMediaManger.AppMediaDir != null) {
			long cl = System.currentTimeMillis();
			StringBuffer sb = new StringBuffer();
			sb.append(cl +"_");
			sb.append(type + "_");
			sb.append(mtype + "_");
			switch(type)
			{
			case 0:
				sb.append(VStop.curRouteName.getRouteDate()+ "-");
				sb.append(VStop.curRouteName.getRouteLoc() + "-");
				sb.append(VStop.curRouteName.getRouteName() + "-");
				sb.append(VStop.curRouteName.getRouteId());
				break;
			case 1:
				sb.append(VStop.curStop.stop.serialno);
				break;
			case 2:
				// Uses the current item's stop and data when there is one. Otherwise it numbers
				// the new item one past the stop's item count, padded to three digits: a stop with
				// 4 items gives 005, or 001 when the list is null. This yields five tokens, such
				// as 123_2_1_S12_005.jpg.
				if (VItem.curItem != null && VItem.curItem.stop != null )
				{
					sb.append(VItem.curItem.stop.serialno + "_");
					sb.append(VItem.curItem.getStringData(2));
				}
				else
				{
					int items = VItem.curItemStop.getItems() != null ? VItem.curItemStop.getItems().size()+1 : 1;
					sb.append(VItem.curItemStop.serialno + "_");
					sb.append(String.format("%03d",items));
				}
				break;
			}
			switch(mtype)
			{
			case 0:
				sb.append(".png");
				break;
			case 1:
				sb.append(".jpg");
				break;
			case 2:
				sb.append(".3gp");
				break;
			case 3:
				sb.append(".3gp"); 
				break;
			}		

			result = new File(VMediaManger.AppMediaDir, sb.toString());
		}
		return result;
	}

	public synchronized static void saveSignature(String fileName, String description)
	{
		if(fileName!=null)
		{
			// Nothing is stored when the name cannot be parsed into fields.
			String[] data = getData(fileName,description);
			if (data != null)
			{
				M4Media.save(data);
			}
		}
	}

	/**
	 * Recompresses a photo in place as JPEG; errors are printed and the method returns.
	 */
	public synchronized static void compressPhoto(File fileName)
	{
		if(fileName != null)
		{
			try {
				InputStream inStream = new FileInputStream(fileName);
				// The input is fully decoded and closed before the output stream opens, because
				// opening that stream truncates the same file.
				Bitmap bmp;
				try
				{
					bmp =BitmapFactory.decodeStream(inStream);
				}
				finally
				{
					inStream.close();
				}
				OutputStream outStream  = new FileOutputStream(fileName);
				try
				{
				// Quality defaults to the platform's low camera profile. The advanced flag instead
				// fixes quality at 50 and scales to 800x600 whatever the original aspect ratio.
				int compressRate = CameraProfile.getJpegEncodingQualityParameter(CameraProfile.QUALITY_LOW);
				if(M4Flag.advancedCompressPhoto())
				{
					compressRate = 50;
					bmp.setDensity((int)(bmp.getDensity()*0.5));
					bmp = Bitmap.createScaledBitmap(bmp, 800, 600, true);
		        }
				bmp.compress(Bitmap.CompressFormat.JPEG, compressRate, outStream);			
				}
				finally
				{
					outStream.close();
				}
			}
			catch(Exception e){ e.printStackTrace(); }
		}
		
	}
	/**
	 * Unlike saveSignature, this queues path and comment for postMedia even when getData returns
	 * null; in that case no record is stored.
	 */
	public synchronized static void saveMedia(String fileName, String description)
	{
		if(fileName!=null)
		{
			String[] data = getData(fileName,description);
			mediaPath.add(fileName);
			mediaComments.add(description);
			if (data != null)
			{
				M4Media.save(data);
			}
		}
	}
	/**
	 * Drops the queue entry with the same path from both lists at one index, then removes the
	 * stored record by its index and the file on disk.
	 */
	public synchronized static void deleteMedia(M4Media media)
	{
		if(media != null)
		{
			String path = media.filePath;
			int i = mediaPath.indexOf(path);
			if(i>=0)
			{
				mediaPath.remove(i);
				mediaComments.remove(i);
			}
			M4Media.delete(media.index);
			deleteFile(path);
		}
	}
	/**
	 * Empties the whole queue, not only entries for serialNo, before deleting that stop's stored
	 * media.
	 */
	public synchronized static void deleteStopMedia(String serialNo)
	{
		mediaPath.clear();
		mediaComments.clear();
		M4Media.deleteStopMedia(serialNo);
	}
	/**
	 * Answers from the pending queue alone; st is not consulted, so any queued media counts.
	 */
	public synchronized static boolean doesStopHaveMedia(M4Stop st)
	{
		int pathSize = (mediaPath != null)? mediaPath.size(): 0;
		return pathSize>0;
	}

	/**
	 * Sends each non-null queued path with the comment at the same index, then clears both lists,
	 * so a second call sends nothing until more media is saved.
	 */
	public synchronized static void postMedia(M4Stop st)
	{
		int pathSize = (mediaPath != null)? mediaPath.size(): 0;

		for(int i =0; i<pathSize; i++)
		{
			String p = mediaPath.get(i);
			if(p!=null)
			{
				MobilSend.Photo(st,p,mediaComments.get(i));
			}
		}	
		mediaPath.clear();
		mediaComments.clear();
	}

	public static synchronized void deleteMediaFiles()
	{	 
		File dir = VMediaManger.AppMediaDir;

		int days = M4Profile.getMediaDeletion();
		long currentTime = System.currentTimeMillis();
		// The database cutoff always uses days times 24 hours; the 24L keeps the product in long
		// arithmetic.
		long timeToCompare = currentTime - (days*24L*60*60*1000);
		if(dir != null)
		{
			File[] files = dir.listFiles();
			if(files != null)
			{
				for(File f : files)
				{
					//check files
					String fileName = f.getName();
					// Subfolders such as SKU are skipped along with their contents.
					if(!f.isFile()) continue;
					if(fileName!=null)
					{
						String[] tokens = fileName.split(MEDIA_FILENAME_DELIMITER);
						if(tokens!=null)
						{
							// Only names with at least four underscore tokens are aged. For
							// example, 123_1_0_S12.png splits into 123, 1, 0 and S12.png, and its
							// first token is the creation time in milliseconds.
							if (tokens.length>=4)
							{
								try
								{
									// A non-numeric first token throws, and the catch leaves that
									// file in place.
									long fileTime = Long.parseLong(tokens[0]);
									long diff = currentTime - fileTime;
									// Files last days times 24 hours, or days times 48 hours when
									// either flag here is set. For example, days 3 gives 72 or 144
									// hours.
									int multiplier = M4Flag.isOmni()||M4Flag.isCVSRetail()?48:24;
									long daysToCompare = days * (long) multiplier*60*60*1000;
									if(diff >= daysToCompare )
									{
										f.delete();
									}
								}
								catch(Exception e)
								{
								}
							}
						}
					}
				}
			}
		}
		// Removes stored rows older than the 24-hour-per-day cutoff, whether or not their files
		// were deleted above.
		new MediaManager().delete(timeToCompare);
	}

	/**
	 * Returns the absolute path of logo.png in the media folder. When the file is absent it
	 * downloads the image from the profile's LOGO entry and saves it as PNG. It returns null when
	 * no file results or on any error.
	 */
	public static synchronized String getLogo()
	{

		String result = null;
		HttpURLConnection conn = null;
		InputStream logoStream = null;
		OutputStream os = null;
		try
		{
			if(VMediaManger.logoFile == null )
			{
				VMediaManger.logoFile= new File(VMediaManger.AppMediaDir,"logo.png");
				if(!VMediaManger.logoFile.exists())
				{
					String logoPath = M4Profile.getData("LOGO");
					// An empty LOGO entry skips the download, so the result stays null.
					if(logoPath.length() > 0)
					{
						// Any address containing https is fetched through HttpURLConnection; all
						// others go through the Apache HttpClient.
						if(logoPath.contains("https"))
						{
							conn = (HttpURLConnection) new URL(logoPath).openConnection();
							InputStream in = null;

							conn.setDoInput(true);
							conn.connect();
							in = conn.getInputStream();
							logoStream = in;
							Bitmap desImage= BitmapFactory.decodeStream(in);//create bitmap using the path.
							// An undecodable response writes no file, so the result stays null.
							if(desImage != null)
							{
								os = new FileOutputStream(VMediaManger.logoFile);
								desImage.compress(Bitmap.CompressFormat.PNG, 100, os);
							}
						}
						else
						{
							URI logoUri = new URI(logoPath);
							HttpClient httpclient = new DefaultHttpClient();
							HttpGet request = new HttpGet();
							request.setURI(logoUri);
							HttpResponse response = httpclient.execute(request);
							logoStream = new BufferedInputStream(response.getEntity().getContent());
							Bitmap desImage= BitmapFactory.decodeStream(logoStream);
							if(desImage != null)
							{
								os = new FileOutputStream(VMediaManger.logoFile);
								desImage.compress(Bitmap.CompressFormat.PNG, 100, os);
							}
						}

					}
				}
			}
			if(VMediaManger.logoFile != null && VMediaManger.logoFile.exists())
			{
				result = VMediaManger.logoFile.getAbsolutePath();
			}

		}
		catch(Exception e)
		{	
		}
		finally
		{
			// Streams are closed and the connection dropped whether or not the download succeeded.
			try 
			{
				if( logoStream != null) 
				{
					logoStream.close(); 
				}
				if(os != null)
				{
					os.close();
				}
			}
			catch (IOException ioe) 
			{
				ioe.printStackTrace();
			}
			if(conn != null)
			{
				conn.disconnect();
			}
		}
		return result;
	}

	//reads a file from the media directory, downloading and saving it first if it is missing
	public static synchronized String readXmlFileData(String fileName)
	{
		String result = null;
		OutputStream os = null;
		StringWriter stringWriter = null;
		BufferedInputStream buffStream = null;
		try
		{
			File file= new File(VMediaManger.AppMediaDir,fileName);
			if(!file.exists())
			{
				// The address is a fixed base followed by fileName, so fileName may include
				// subfolders of that base.
				String fileUrl = "http://demo.mobile.example/Android/V4.1/" +fileName;
				if(fileUrl.length() > 0)
				{
					InputStream fileStream = null;
					URI appUri = new URI(fileUrl);
					HttpClient httpclient = new DefaultHttpClient();
					HttpGet request = new HttpGet();
					request.setURI(appUri);
					HttpResponse response = httpclient.execute(request);
					// An error page is not saved: the result stays null.
					if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
						throw new IOException(response.getStatusLine().toString());
					fileStream = new BufferedInputStream(response.getEntity().getContent());
					buffStream = (BufferedInputStream) fileStream;
					// The whole response is read into memory before the file is created.
					Reader reader = new BufferedReader(new InputStreamReader(buffStream, "UTF-8"));
					stringWriter = new StringWriter();
					char[] buffer = new char[1024];
					int n;
					while ((n = reader.read(buffer)) != -1)
					{
						stringWriter.write(buffer, 0, n);
					}
					// The file is written only once the whole text has arrived.
					os = new FileOutputStream(file);
					OutputStreamWriter out = new OutputStreamWriter(os);
					result=stringWriter.toString();
					buffStream.close();
					out.write(result);
					reader.close();
					stringWriter.close();
					out.close();
				}
			}
			else
			{
				// A cached copy is read as UTF-8 and returned whole, with no network access.
				buffStream = new BufferedInputStream(new FileInputStream(file));
				Reader reader = new BufferedReader(new InputStreamReader(buffStream, "UTF-8"));
				stringWriter = new StringWriter();
				char[] buffer = new char[1024];
				int n;
				while ((n = reader.read(buffer)) != -1)
				{
					stringWriter.write(buffer, 0, n);
				}
				result=stringWriter.toString();
				reader.close();
				stringWriter.close();
			}
		}
		catch(Exception e)
		{	
		}
		finally 
		{   
			//file close and error show.
			try 
			{
				// os is closed only inside this check; buffStream is always set before os is
				// opened, so an opened os is reached.
				if( buffStream != null) 
				{
					buffStream.close(); 
					if(os != null)
					{
						os.close();
					}

				}
			} 
			catch (IOException ioe1) 
			{
				ioe1.printStackTrace();
			}

		}
		return result;
	}

	/**
	* Delete a file from the file system
	* 
	* @param file - the file to delete
	*/
	public static synchronized void deleteFile(File file)
	{
		try
		{
			if (file != null) {
				if (file.exists()) {
					file.delete();
				}
			}
		}
		catch(Exception e)
		{ }
	}

	public static synchronized void deleteLogo()
	{
		try 
		{ 
			// Assigns logoFile if needed, which also stops getLogo from downloading again.
			if (VMediaManger.logoFile == null)
				VMediaManger.logoFile = new File(VMediaManger.AppMediaDir,"logo.png");
			if (VMediaManger.logoFile != null)
			{
				if (VMediaManger.logoFile.exists())
				{
					VMediaManger.logoFile.delete();
				}
			}

			// Also removes every file in the SKU folder.
			deleteSKUImages();
		}
		catch(Exception e)
		{ }

	}

	/**
	 * Parses a name built by getMediaFile back into the fields stored by M4Media.save. For
	 * example, /m/123_2_1_S12_005.jpg gives {123, 2, 1, S12, 005, path, description}. A four-token
	 * name gives an empty sku, and six or more tokens give null.
	 */
	public static synchronized String[] getData(String fileName, String description)
	{
		String[] result = null;
		if(fileName != null )
		{
			String delim = File.separator;
			String[] fileNameTokens = M4Util.splitString(fileName, delim);
			if(fileNameTokens != null )
			{
				String name = fileNameTokens[fileNameTokens.length-1];
				if(name != null)
				{
					// The name is cut at its first dot, so any text after an earlier dot is
					// dropped as well.
					int extensionIndex = name.indexOf('.');
					name = name.substring(0,extensionIndex);
					if(name != null)
					{
						String[] tokens = M4Util.splitString(name, MEDIA_FILENAME_DELIMITER);
						String sku ="";
						if(tokens != null && tokens.length ==5)
						{
							sku = tokens[4];
						}
						if(tokens != null && tokens.length <=5)
						{
							result = new String[] {tokens[0],tokens[1],tokens[2],tokens[3],sku,fileName,description};
						}
					}
				}
			}
		}
		return result;
	}

	/**
	* Download an image from the given URL and save it as PNG in the SKU folder of the media directory
	* 
	* @param url - the web url where the media resides
	* @param filename - the name the media should be saved as
	*/
	public static synchronized void saveSKUImage(String url, String filename)
	{
		InputStream inStream = null;
		InputStream bufferedStream = null;
		OutputStream outStream = null;
		try 
		{
			//creates a dir if it doesnt already exists
			File dir = new File(VMediaManger.AppMediaDir, "SKU");
			// The mkdir result is not checked; an existing folder is kept as is.
			dir.mkdir(); 
			File file = new File(dir, filename);
			// An existing image is never downloaded again, so a changed image needs
			// deleteSKUImages first.
			if(file.exists()) return;

			URL mediaUrl = new URL(url);
			URLConnection mediaConnection = mediaUrl.openConnection();
			mediaConnection.connect();
			inStream = mediaConnection.getInputStream();
			bufferedStream = new BufferedInputStream(inStream);

			Bitmap img = BitmapFactory.decodeStream(bufferedStream);
			// Nothing is written when the data cannot be decoded as an image; all errors are
			// ignored.
			if(img == null) return;

			outStream = new FileOutputStream(file);
			img.compress(Bitmap.CompressFormat.PNG, 100, outStream);
		}
		catch(Exception e)
		{ /* ignore any exception regards to the img retrieval			*/ }
		finally
		{
			try 
			{ 
				if( inStream != null) inStream.close();
				if( bufferedStream != null) bufferedStream.close(); 
				if( outStream != null) outStream.close(); 
			} catch (IOException e){}
		}
	}

	/**
	* Retrieve a skuBitmap from the file system by opening and decoding a bitmap object
	* 
	* @param skuNumber - the file name of the image in the SKU folder
	* @return the bitmap, if found; otherwise, NULL is returned
	*/
	public static synchronized Bitmap getSKUImage(String skuNumber)
	{
		Bitmap result = null;
		InputStream inStream = null;
		BufferedInputStream bufferedStream = null;
		try 
		{
			File dir = new File(VMediaManger.AppMediaDir, "SKU");
			File file = new File(dir,skuNumber);
			// Returns null when the image is missing, cannot be decoded or cannot be read.
			if(!file.exists()) return result;
			inStream = new FileInputStream(file);
			bufferedStream = new BufferedInputStream(inStream);
			result = BitmapFactory.decodeStream(bufferedStream);
		}
		catch(Exception e)
		{
		}
		finally 
		{	
			try {
				if( inStream != null) inStream.close(); 
				if( bufferedStream != null) bufferedStream.close(); 
			}
			catch(IOException e){}
		}
		return result;
	}


	public static synchronized void deleteSKUImages()
	{
		try
		{
			File dir = new File(VMediaManger.AppMediaDir, "SKU"); 
			if (dir.exists())
			{
				File[] fileList = dir.listFiles();
				if(fileList != null)
				{
					for(File f: fileList)
					{
						// Only plain files are removed; the SKU folder and any subfolders stay.
						if(f.isFile())
						{
							f.delete();
						}
					}
				}
			}
		}
		catch(Exception e)
		{ }
	}

	/**
	 * Path-based form used by deleteMedia; any error is ignored.
	 */
	private static synchronized void deleteFile(String path)
	{
		if(path != null)
		{
			try
			{
				File file= new File(path);
				if (file.exists()) file.delete();
			}
			catch(Exception e) {}
		}
	}
}
