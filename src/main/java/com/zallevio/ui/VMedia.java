/*
 * Manages media files captured on the device. It builds timestamped file names in the media
 * directory, records each file's parsed name fields through M4Media, queues photo paths and
 * comments for upload and sends them with MobilSend. It also downloads and caches a logo, XML
 * files and SKU images under the same directory, and removes media older than a configured number
 * of days. Names follow creation-millis_refType_mediaType_reference; getData splits them back into
 * fields and deleteMediaFiles reads their age from the first field. The path and comment lists
 * stay aligned by index: saveMedia appends to both, deleteMedia removes both at one index, and
 * postMedia and deleteStopMedia clear both.
 */
package com.zallevio.ui;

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
import java.io.Writer;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class VMedia 
{
	/**
	 * Root for all media; while null, getSignatureFile and getMediaFile return null and
	 * deleteMediaFiles skips its file scan.
	 */
	public static File AppMediaDir;
	/**
	 * Set on first use by getLogo or deleteLogo and never reset, so later getLogo calls skip the
	 * download step even if the file has since been removed.
	 */
	private static File logoFile;
	/**
	 * Paths queued for upload since the last post or clear; each path's comment sits at the same
	 * index in mediaComments.
	 */
	private static ArrayList<String> mediaPath = new ArrayList<String>();
	private static ArrayList<String> mediaComments = new ArrayList<String>();
	public final static String MEDIA_FILENAME_DELIMITER = "_";
	
	/**
	 * Builds a path only, with refType 1 and mediaType 0; e.g. time 1700000000000 and serial 42
	 * give "1700000000000_1_0_42.png". The file itself is not created.
	 */
	public static File getSignatureFile(M4Stop stop)
	{
		File file = null;
		
		if(AppMediaDir != null)
		{
			long ltime = System.currentTimeMillis();
			StringBuffer namesb = new StringBuffer();
			
			//File name = mobile_creation_date_type_refName.ext
			//type (refType_mediaType)
			//refType = 0:route name, 1:stop, 2:item
			//mediaType = 0:signature, 1:photo, 2:video, 3:audio
			namesb.append(ltime + MEDIA_FILENAME_DELIMITER);
			namesb.append(1 + MEDIA_FILENAME_DELIMITER);
			namesb.append(0 + MEDIA_FILENAME_DELIMITER);
			namesb.append(stop.serialno);
			namesb.append(".png");
			
			file = new File(AppMediaDir, namesb.toString());
		}
		
		return file;
	}
	
	public static File getMediaFile(int refType, int mediaType)
	{
		File file = null;
		
		if(AppMediaDir != null)
		{
			long ltime = System.currentTimeMillis();
			StringBuffer namesb = new StringBuffer();
			
			//File name = mobile_creation_date_type_refName.ext
			//type (refType_mediaType)
			//refType = 0:route name, 1:stop, 2:item
			//mediaType = 0:signature, 1:photo, 2:video, 3:audio
			namesb.append(ltime + MEDIA_FILENAME_DELIMITER);
			namesb.append(refType + MEDIA_FILENAME_DELIMITER);
			namesb.append(mediaType + MEDIA_FILENAME_DELIMITER);
			
			// The reference part depends on refType: 0 joins the current route's date, location,
			// name and id with hyphens, 1 uses the current stop's serial, 2 uses the current
			// item's stop serial and item field 2. Any other value leaves the reference out.
			switch(refType)
			{
				case 0:
					namesb.append(VStop.curRouteName.routeDate + "-");
					namesb.append(VStop.curRouteName.routeLoc + "-");
					namesb.append(VStop.curRouteName.routeName + "-");
					namesb.append(VStop.curRouteName.routeId);
					break;
				case 1:
					namesb.append(VStop.curStop.stop.serialno);
					break;
				case 2:
					// The extra "_" gives item files five name fields, and getData takes the fifth
					// as the item number.
					namesb.append(VItem.curItem.stop.serialno + "_");
					namesb.append(VItem.curItem.getStringData(2));
					break;
			}
			
			// Video and audio both get the .3gp extension, so the extension alone does not tell
			// them apart; the mediaType field does.
			switch (mediaType) 
			{
				case 0: namesb.append(".png"); break;
				case 1: namesb.append(".jpg"); break;
				case 2: namesb.append(".3gp"); break;
				case 3: namesb.append(".3gp"); break;
			}
			
			file = new File(AppMediaDir, namesb.toString());
		}
		
		return file;
	}

	//Save the signature info into a local database.
	public static void saveSignature(String path, String comments)
	{
		// Unlike saveMedia, the signature is only recorded in the database and not queued, so
		// postMedia does not send it.
		if(path != null)
		{
			String[] mediaInfo = getData(path, comments);
			if(mediaInfo != null)
			{
				//Save file info into database.
				M4Media.save(mediaInfo);

			}
		}
	}	
	
	/**
	 * Rewrites the image file in place as JPEG. Default quality is CameraProfile's low setting;
	 * with the advanced flag, quality is 50, density is halved and the bitmap is resized.
	 * Exceptions are printed and swallowed.
	 */
	public static void compressPhoto(File file)
	{
		try
		{
			if(file != null)
			{
				InputStream is = new FileInputStream(file);
					
				Bitmap bmp = BitmapFactory.decodeStream(is);
				// The bitmap is fully decoded and the input closed before the same file is opened
				// for output, since that open truncates it.
				is.close();
				OutputStream os = new FileOutputStream(file);
				try
				{
				int quality = CameraProfile.getJpegEncodingQualityParameter(CameraProfile.QUALITY_LOW);

				if(M4Flag.advancedCompressPhoto())
				{
					quality = 50;
					int density = bmp.getDensity();
					double modifier = 0.5d;
					// E.g. a density of 480 becomes 240.
					double lower_density = density * modifier;
					bmp.setDensity((int)lower_density);
					
					// Output is always 800 by 600 pixels, whatever the source size or orientation.
					bmp = Bitmap.createScaledBitmap(bmp, 800, 600, true);					
				}
				
				bmp.compress(Bitmap.CompressFormat.JPEG, quality, os);	 
				}
				finally
				{
				os.close();
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	//Save the photo into a local database.
	public static void saveMedia(String path, String comments)
	{
		if(path != null)
		{
			// The path is queued even when getData cannot parse the name, so it is still posted
			// but has no database record.
			String[] mediaInfo = getData(path, comments);
			
			//Save the media path and comments into a cached list.
			mediaPath.add(path);
			mediaComments.add(comments);
			
			if(mediaInfo != null)
			{
				//Save file info into database.
				M4Media.save(mediaInfo);

			}
		}
	}
	
	//Delete the photo from database and captured folder.
	public static void deleteMedia(M4Media media)
	{
		synchronized("deleteMedia")
		{
			if(media != null)
			{
				String filePath = media.filePath;
				// Only the first matching entry is removed, from both lists at the same index so
				// they stay aligned; then the database row and the file are deleted.
				int index = mediaPath.indexOf(filePath);
				if(index >= 0)
				{
					mediaPath.remove(index);
					mediaComments.remove(index);
				}
				
				//Delete the photo info from database file.
				M4Media.delete(media.index);
				//Delete the photo from captured folder.
				deleteFile(filePath);
			}
		}
	}
		
	/**
	 * Clears the entire upload queue, not only this stop's entries, and leaves files on disk.
	 */
	public static void deleteStopMedia(String serialno)
	{
			//Clear the cached media list.
			mediaPath.clear();
			mediaComments.clear();
			
			//Delete the media info from database file.
			M4Media.deleteStopMedia(serialno);
	}	

	//Send photos to server.
	public static void postMedia(M4Stop stop)
	{
		// Size is read once before sending; both lists are cleared after the loop with no check of
		// send results here.
		int size = mediaPath.size();
		for(int ii = 0; ii < size; ii++)
		{
			//Send the photo and comments.
			String path = mediaPath.get(ii); 
			if(path != null)
			{
				String comments = mediaComments.get(ii);
				MobilSend.Photo(stop, path, comments);
				
				//Deal with Group stop.
				if(stop != null && stop.stops != null)
				{
					int numTickets = stop.numTickets;
					// A group stop also sends each photo to its first numTickets − 1 substops;
					// e.g. numTickets 3 sends to stop.stops entries 0 and 1, three sends per
					// photo.
					for(int jj = 0; jj < numTickets - 1; jj++)
					{
						M4Stop lstop = stop.stops.get(jj);
						if(lstop != null)
						{
							MobilSend.Photo(lstop, path, comments);
						}
					}
				}
			}
		}
		
		//Clear the cached list.
		mediaPath.clear();
		mediaComments.clear();
	}
	
	//Delete media files older than the configured number of days.
	public static void deleteMediaFiles()
	{
		File dir = AppMediaDir;
		int MediaFileDeletionDays = M4Profile.getMediaDeletion();
		
		long ctime = System.currentTimeMillis();
		// 24L makes the product long so large day counts do not overflow int; e.g. 7 days gives
		// 604,800,000 ms. ltime is that cutoff as an absolute time for the database cleanup.
		long ltime = ctime - MediaFileDeletionDays * 24L * 60 * 60 * 1000;
		
		if(dir != null)
		{
			File files[] = dir.listFiles();
			if(files != null)
			{
				int size = files.length;
				for(int ii = 0; ii < size; ii++)
				{
					File file = files[ii];
					String fileName = file.getName();
					if(file.isFile() && fileName != null)
					{
						String tses[] = fileName.split(MEDIA_FILENAME_DELIMITER);
						// "1700000000000_1_0_42.png" splits into four fields and qualifies; files
						// like logo.png have one field and are kept. A non-numeric first field
						// throws and the file is skipped.
						if(tses != null && tses.length >= 4)
						{
							try
							{
								long timestamp = Long.parseLong(tses[0]);
								if(ctime - timestamp >= MediaFileDeletionDays * 24L * 60 * 60 * 1000)
								{
									file.delete();
								}
							}
							catch(Exception ex)
							{
							}
						}
					}
				}
			}
		}
		
		//Delete from database file.
		MediaManager mgr = new MediaManager();
		// Database records are cleaned up even when AppMediaDir is null.
		mgr.delete(ltime);
	}
		
	/**
	 * Returns the logo's absolute path, or null if the file does not exist or an exception occurs.
	 * An empty LOGO value skips the download, and a body that does not decode as an image leaves
	 * no file.
	 */
	public static String getLogo()
	{
		String path = null;
		InputStream is = null;
		OutputStream os = null;
		Exception err = null;
		try
		{
			//The logo is downloaded only on the first call, if it is not stored yet.
			if(logoFile == null)
			{
				// Assigned before the download, so a failed download is not retried in this
				// process.
				logoFile = new File(AppMediaDir, "logo.png");
				
				if(logoFile != null && !logoFile.exists())
				{
					//Get Logo URI value.
					String logoURI = M4Profile.getData("LOGO"); 	
					if(logoURI.length() > 0)
					{
						URI fileuri = new URI(logoURI);
						if(fileuri != null)
						{
							HttpClient httpclient = new DefaultHttpClient();
							HttpGet httpget = new HttpGet();
							httpget.setURI(fileuri);
							
							HttpResponse response = httpclient.execute(httpget);
							is = new BufferedInputStream(response.getEntity().getContent());
							
							Bitmap bmp = BitmapFactory.decodeStream(is);
							if(bmp != null)
							{
							os = new FileOutputStream(logoFile);
							bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
							}
						}
					}
				}
			}
			
			if(logoFile != null && logoFile.exists())
			{
				path = logoFile.getAbsolutePath();
			}
		}		
		catch(Exception ex)
		{
			err = ex;
		}
		finally
		{
			if(err != null)
			{
				err.getMessage();
			}
		
			if(is != null)
			{
				try
				{
					is.close();
					if(os != null)
					{
						os.close();
					}
				}
				catch(IOException ex)
				{
					ex.printStackTrace();
				}
			}
		}
		
		return path;
	}
	
	/**
	 * Returns the text of a named file in the media directory, downloading it once from a fixed
	 * server base plus the name and saving it locally; later calls read the local copy. Returns
	 * null on a non-OK status or any exception.
	 */
	public static String readXmlFileData(String xmlFile)
	{
		String content = null;
		InputStream is = null;
		OutputStream os = null;
		Exception err = null;
		try
		{
			File file = null;
			//Check the file existence.
			try
			{
				file = new File(AppMediaDir, xmlFile);
			}
			catch(Exception ex)
			{
				err = ex;
			}
			
			if(file != null)
			{
				if(!file.exists())
				{
					String serverURL = "http://demo.provider.example/Android/V4.1/";
					String path = serverURL + xmlFile;
					if(path.length() > 0)
					{
						URI fileuri = new URI(path);
						if(fileuri != null)
						{
							HttpClient httpclient = new DefaultHttpClient();
							HttpGet httpget = new HttpGet();
							httpget.setURI(fileuri);
							
							HttpResponse response = httpclient.execute(httpget);
							// Only a successful answer is kept; an error page is not saved.
							if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
								is = new BufferedInputStream(response.getEntity().getContent());
							
							if(is != null)
							{
								// Content is decoded as UTF-8 and held fully in memory before
								// being written out, so a broken download leaves no file.
								Reader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
								Writer writer = new StringWriter();
								char[] buffer = new char[1024];
								int m;
								while ((m = reader.read(buffer)) != -1) 
								{
									writer.write(buffer, 0, m);
								}
								content = writer.toString();
								is.close();
								//Save the downloaded content into a local xml file.
								os = new FileOutputStream(file);
								OutputStreamWriter	writer1 = new OutputStreamWriter(os);
								writer1.write(content);
								
								reader.close();
								writer.close();
								writer1.close();
							}
						}
					}
				}
				else
				{
					is = new BufferedInputStream(new FileInputStream(file));
					
					//Read the content from the local xml file.
					Reader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
					Writer writer = new StringWriter();
					char[] buffer = new char[1024];
					int n;
					while ((n = reader.read(buffer)) != -1) 
					{
						writer.write(buffer, 0, n);
					}
					content = writer.toString();
					reader.close();
					writer.close();
				}
			}
		}		
		catch(Exception ex)
		{
			err = ex;
		}
		finally
		{
			if(err != null)
			{
				err.getMessage();
			}
		
			if(is != null)
			{
				try
				{
					is.close();
					if(os != null)
					{
						os.close();
					}
				}
				catch(IOException ex)
				{
					ex.printStackTrace();
				}
			}		
		}
		
		return content;
	}

	/**
	 * A null or missing file does nothing; exceptions are swallowed.
	 */
	public static void deleteFile(File file)
	{
		try
		{
			if(file != null && file.exists())
			{
				file.delete();
			}
		}
		catch(Exception ex)
		{
		}
	}

	/**
	 * Deletes logo.png and all SKU images. logoFile stays set, so a later getLogo in this process
	 * returns null instead of downloading again.
	 */
	public static void deleteLogo()
	{
		try
		{
			if(logoFile == null)
			{
				logoFile = new File(AppMediaDir, "logo.png");
			}
			
			if(logoFile != null && logoFile.exists())
			{
				logoFile.delete();
			}
			
			//Delete the SKU images.
			deleteSKUImages();
		}
		catch(Exception ex)
		{
		}
	}
	
	//Get Data from the media file path.
	public static String[] getData(String path, String comments)
	{
		String[] mediaData = null;
		
		if(path != null)
		{
			// E.g. "/m/1700000000000_2_1_42_7.jpg" gives
			// {"1700000000000","2","1","42","7",path,comments}; four fields give an empty item
			// number and more than five give null.
			String spaths[] = M4Util.splitString(path, File.separator);
			if(spaths != null)
			{
				String fileNameExt = spaths[spaths.length - 1];
				if(fileNameExt != null)
				{
					// The name is cut at its first dot, so a dot inside the reference part would
					// shorten the fields.
					int index = fileNameExt.indexOf('.');
					String fileName = fileNameExt.substring(0, index);
					
					if(fileName != null)
					{
						String sdata[] = M4Util.splitString(fileName, MEDIA_FILENAME_DELIMITER);
						String itemno = "";
						if(sdata != null && sdata.length == 5)
						{
							itemno = sdata[4];
						}
						if(sdata != null && sdata.length <= 5)
						{
							mediaData = new String[] {sdata[0], sdata[1], sdata[2], sdata[3], itemno, path, comments};
						}
					}
				}
			}
		}
		
		return mediaData;
	}
	
	//SKU
	//////////////////////////////////////////////////////////////////////////////
	public static void saveSKUImage(String fileUrl, String fileName)
	{
		InputStream is = null;
		BufferedInputStream bis = null;
		OutputStream os = null;
		try
		{
			File SKUDir  = new File(AppMediaDir, "SKU");
			if(SKUDir != null)
			{
				//Create directory.
				SKUDir.mkdir();
				File file = new File(SKUDir, fileName);				
				// isInsideDir rejects names that resolve outside SKU, such as "../logo.png".
				if(file != null && isInsideDir(SKUDir, file) && !file.exists())
				{
					URL url = new URL(fileUrl);
					URLConnection conn = url.openConnection();
					conn.connect();
					is = conn.getInputStream();
					bis = new BufferedInputStream(is);
					Bitmap bmp = BitmapFactory.decodeStream(bis);
					if(bmp == null) return;
					os = new FileOutputStream(file);
					// PNG is lossless, so the quality value 100 has no effect.
					bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
				}
			}
		}
		catch(Exception ex)
		{
		}
		finally
		{
			try
			{
				if(is != null)
				{
					is.close();
				}
								
				if(bis != null)
				{
					bis.close();
				}
				
				if(os != null)
				{
					os.close();
				}
			}
			catch (IOException e)
			{
			}			
		}
	}
	
	/**
	 * Returns null when the file is missing, resolves outside SKU, cannot be decoded, or reading
	 * fails.
	 */
	public static Bitmap getSKUImage(String fileName)
	{
		InputStream is = null;
		BufferedInputStream bis = null;
		Bitmap bmp = null;
		try
		{
			File SKUDir  = new File(AppMediaDir, "SKU");
			File file = new File(SKUDir, fileName);
			if(file != null && isInsideDir(SKUDir, file) && file.exists())
			{				
				is = new FileInputStream(file);
				bis = new BufferedInputStream(is);
				bmp = BitmapFactory.decodeStream(bis);
			}
		}
		catch(Exception ex)
		{
		}
		finally
		{
			try
			{
				if(is != null)
				{
					is.close();
				}
								
				if(bis != null)
				{
					bis.close();
				}
			}
			catch (IOException e)
			{
			}			
		}
		
		return bmp;
	}

	/**
	 * Deletes only regular files directly in SKU; subfolders and the folder itself remain.
	 */
	public static void deleteSKUImages()
	{
		try
		{
			File SKUDir  = new File(AppMediaDir, "SKU");
			if(SKUDir != null && SKUDir.exists())
			{
				File[] files = SKUDir.listFiles();
				if(files != null)
				{
					int nfiles = files.length;
					for(int ii = 0; ii < nfiles; ii++)
					{
						File file = files[ii];
						if(file.isFile())
						{
							file.delete();
						}
					}
				}
			}
		}
		catch(Exception ex)
		{
		}
	}
	
	private static boolean isInsideDir(File dir, File file) throws IOException
	{
		// Canonical paths resolve ".." and symbolic links; the trailing separator stops a sibling
		// such as "SKU2/a.png" matching the "SKU" prefix.
		String base = dir.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(base);
	}
	//////////////////////////////////////////////////////////////////////////////
	
	//Delete the selected file.
	private static void deleteFile(String path)
	{
		// Used by deleteMedia; a null or missing path does nothing and exceptions are swallowed.
		synchronized("deleteFile")
		{
			if(path != null)
			{
				try
				{
					File file = new File(path);
					if(file.exists())
					{
						file.delete();
					}
				}
				catch(Exception ex)
				{
				}
			}
		}
	}
}
