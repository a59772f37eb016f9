/*
 * Stores album covers as JPEG files in a covers folder under the application's cache directory,
 * and tracks how recently each cover was used in a priority.json record in the same folder. Each
 * save, and each lookup that finds an existing file, stamps the cover's file name with an
 * increasing counter in an in-memory JSON record. That record is loaded on first use and written
 * back every ten stamps, after each save, and after pruning. After a save, if the folder holds 256
 * MiB or more, the quarter of recorded covers with the lowest stamps is deleted.
 */
package com.minelix.dms500.cover.provider;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Environment;

import com.minelix.dms500.cover.AlbumInfo;
import com.minelix.dms500.cover.CoverManager;
import com.minelix.dms500.cover.ICoverRetriever;
import com.minelix.ams501.util.AppLog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CachedCover implements ICoverRetriever
{
	private static final String TAG = "CachedCover";
	/**
	 * Used only for its cache directory, which roots every path this class builds.
	 */
	private Application application;
	/**
	 * Ends in a slash so that a cover file name, or priority.json, can be appended to the folder
	 * path directly.
	 */
	private static final String FOLDER_SUFFIX="/covers/";
	
	public CachedCover(Application application)
	{
		if(application == null)
			throw new RuntimeException("Context cannot be null");
		this.application = application;
		
	}
	
	/**
	 * Deletes every file directly in the covers folder, priority.json included. It also drops the
	 * in-memory record and clears the load guard, so the next openPriorityRecord finds no file and
	 * starts an empty record. The reset happens only when listFiles returns non-null.
	 */
	public void clear()
	{
		String path = getAbsoluteCoverFolderPath();
		if(path != null)
		{
			File f = new File(path);
			if(f.exists())
			{
				File[] files = f.listFiles();
				if(files != null)
				{
					for(File aFile : files)
					{
						aFile.delete();
					}
					mJsonRoot = null;
					mIsJsonOpened = false;
				}
			}
		}
	}
	
	/**
	 * Deletes the file whose name matches the cover file name for info, and removes that name from
	 * the loaded PriorityList. priority.json is not rewritten here, so the entry's removal reaches
	 * disk only with a later savePriorityRecord.
	 */
	public void delete(AlbumInfo info)
	{
		String path = getAbsoluteCoverFolderPath();
		if(path != null)
		{
			File f = new File(path);
			if(f.exists())
			{
				File[] files = f.listFiles();
				if(files != null)
				{
					for(File aFile : files)
					{
						if(CoverManager.getCoverFileName(info).equals(aFile.getName()))
						{
							AppLog.d(TAG, CachedCover.class.getSimpleName()+": Deleting cover : "+aFile.getName());
							aFile.delete();
							// The record may not be loaded yet, and optJSONObject gives null for a
							// missing key, so both cases skip the list update.
							JSONObject priorityList = mJsonRoot == null ? null : mJsonRoot.optJSONObject("PriorityList");
							if(priorityList != null)
								priorityList.remove(aFile.getName());
						}
					}
				}
			}
		}
	}
	
	/**
	 * Returns null when the cache directory is unavailable. Otherwise, a cache directory of
	 * /data/app/cache gives /data/app/cache/covers/.
	 */
	public String getAbsoluteCoverFolderPath()
	{
		File f = application.getCacheDir();
		if(f == null)
			return null;
		else
			return f.getAbsolutePath()+FOLDER_SUFFIX;
		
		
	}
	
	
	/**
	 * Returns one candidate path whether or not the file exists; it returns null only for the
	 * unusable storage states listed below.
	 */
	@Override
	public String[] getCoverUrl(AlbumInfo info)throws Exception
	{
		// When the cover folder lies on external storage, returns null while it is checking, badly
		// removed, or in any state other than mounted or mounted read-only.
		String Status = getAbsoluteCoverFolderPath().startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())
				? Environment.getExternalStorageState() : Environment.MEDIA_MOUNTED;
        if(Status.equals(Environment.MEDIA_BAD_REMOVAL))
        {
        	return null;
        }
        else if(Status.equals(Environment.MEDIA_CHECKING))
        {
        	return null;
        }
        else if(Status.equals(Environment.MEDIA_MOUNTED_READ_ONLY))
        {
        	//Read only is fine
        }
        else if(!Status.equals(Environment.MEDIA_MOUNTED))
        {
        	return null;
        }
        
			String ret =  getAbsolutePathForSong(info);
			//update  priority
			File f = new File(ret);
			// Only files already on disk are stamped, so a lookup for an uncached cover adds no
			// PriorityList entry that pruning would later try to delete.
			if(f.exists())
			{
				updatePriority(CoverManager.getCoverFileName(info));
			}
			return new String[]{ret};
			
		
	}
	
	/**
	 * True because the path that getCoverUrl returns names a file in the local cache folder.
	 */
	public boolean isCoverLocal()
	{
		return true;
	}
	
	public String getAbsolutePathForSong(AlbumInfo info)
	{
		File f = application.getCacheDir();
		if(f == null)
			return null;
		else
			return getAbsoluteCoverFolderPath()+CoverManager.getCoverFileName(info);
	}
	
	
	/**
	 * Sums the sizes of plain files directly in the covers folder, priority.json included;
	 * subfolders are skipped. It gives 0 when the path is null or empty, or when listFiles returns
	 * null, as for a missing folder.
	 */
	public long getCacheUsage()
	{
		long ret = 0;
		String path = getAbsoluteCoverFolderPath();
		if(path == null || path.length() == 0)
		{
			//do nothing
		}
		else 
		{
			File f = new File(path);
			File[] files = f.listFiles();
			if(files != null)
			{
				for(int i =0; i < files.length; i++)
				{
					File aFile = files[i];
					if(aFile.isFile())
						ret += aFile.length();
				}
			}
		}
		return ret;
	}
	
	@Override
	public String getName()
	{
		return "internal DATA Cache";
	}
	
	/**
	 * Creates the folder, writes the bitmap as JPEG at quality 95, stamps the cover, saves the
	 * record, and then prunes. The new cover holds the highest stamp, so it sorts last and is
	 * never among the quarter removed.
	 */
	public void save(AlbumInfo info, Bitmap bitmap)
	{
		FileOutputStream out = null;
		boolean compressed = false;
		
		try 
		{
			File cacheFolder = new File(getAbsoluteCoverFolderPath());
			cacheFolder.mkdirs();
			out = new FileOutputStream(getAbsolutePathForSong(info));
				compressed = bitmap.compress(Bitmap.CompressFormat.JPEG, 95 , out);
				// A false return from compress becomes an exception so that the catch deletes the
				// incomplete file.
				if(!compressed)
					throw new IOException("JPEG compression failed");
				/*JPEG is a lossy compression on a block basis, sometimes introducing artifacts.
				 *  PNG is a lossless compression on byte basis, so you will not get compression artifacts
				 */
				updatePriority(CoverManager.getCoverFileName(info));
				savePriorityRecord();
				prunePriorityRecord();
				
		} 
		catch (Exception e) 
		{
			AppLog.e(TAG,"Cache cover write failure : "+e);
			// The image file is removed only if compression did not succeed; a failure in the
			// later record steps keeps the written image.
			if(!compressed && out != null)
				new File(getAbsolutePathForSong(info)).delete();
	    } 
		finally 
		{
	           try 
	           {
	               if (out != null)
	            	   
	               {
	                   out.close();
	               }
	           } 
	           catch (IOException e) 
	           {
	        	   AppLog.e(TAG,"Cannot close cover stream : "+e);
	           }
	    }
	}
	
	
	
	
	/**
	 * Next stamp to hand out; each call to updatePriority takes it and then increments it.
	 */
	long mCurrentPriority = 0;
	/**
	 * Counter value at the last periodic save, used to space saves ten stamps apart.
	 */
	long mPrevPriority = 0;
	/**
	 * Layout: {"currentPriority": n, "PriorityList": {fileName: stamp}}. It is null until loaded,
	 * or after a load that could not build a record.
	 */
	JSONObject mJsonRoot;
	/**
	 * Load-once guard for openPriorityRecord; clear resets it.
	 */
	boolean  mIsJsonOpened = false; 
	boolean TEST = false;
	/**
	 * 1024*1024*256 = 268,435,456 bytes (256 MiB), well within int range before widening to long.
	 */
	final long MAX_USAGE = 1024*1024*256;
	/**
	 * Stamping a name again overwrites its old stamp, so the most recently used covers hold the
	 * highest values. Nothing happens when the record is null.
	 */
	public void updatePriority(String filename)
	{
		//1.open the file , put string into json
		//2.fill the filename into json object with the mCurrentPriority, then increase it by 1
		//3.save json.tostring() to file every 10 updates
		
		openPriorityRecord();
		
		if(mJsonRoot != null )//json data available
		{
			try
			{
				// getJSONObject throws if PriorityList is missing; the counter is then not
				// incremented.
				JSONObject priorityList = mJsonRoot.getJSONObject("PriorityList");
				priorityList.put(filename, mCurrentPriority++);
				mJsonRoot.put("currentPriority", mCurrentPriority);
			} catch (JSONException e) 
			{
				AppLog.e(TAG, "cannot get PriorityList : "+e);
			}
			
			// After a load sets both counters to 5, stamps 5 through 14 raise the counter to 15.
			// At that point 15 - 5 = 10, so the file is written and mPrevPriority becomes 15.
			if(mCurrentPriority - mPrevPriority <10)
			{
				//donothing no need to save the file , it is too frequent to save the file 
			}
			else 
			{
				mPrevPriority = mCurrentPriority;
				savePriorityRecord();
				
			}
			
		}
		
	}
	
	/**
	 * Loads at most once per instance and returns false on later calls. If the file is unreadable
	 * or lacks currentPriority, a fresh empty record replaces it.
	 */
	public boolean openPriorityRecord()
	{
		if(mIsJsonOpened)
		{
			return false;
		}
		File f = new File(getAbsoluteCoverFolderPath()+"priority.json");
		// With no file, an empty record starts with its stored counter at 0 and is written only by
		// a later save. The guard is set only if building the record succeeds.
		if(!f.exists())
		{
			mJsonRoot = new JSONObject();
			try
			{
				mJsonRoot.put("currentPriority", 0L);
				
				
				JSONObject priorityList = new JSONObject();
				mJsonRoot.put("hello", 0L);
				
				mJsonRoot.put("PriorityList", priorityList);
					
				mIsJsonOpened = true;
			} catch (JSONException e) 
			{
				AppLog.e(TAG,"error init json root : "+e);
			}
			
		}
		else
		{
			// Lines are joined without separators; the JSON parser does not need them.
			BufferedReader reader = null;
			final StringBuffer stringBuffer = new StringBuffer();
			try 
			{
				reader = new BufferedReader(new FileReader(f));
				String temp = null;  
			    while((temp = reader.readLine()) != null)
			    {  
			        stringBuffer.append(temp);  
			    }
			} 
			catch (Exception e) 
			{
				AppLog.e(TAG,"Cache open priority json failure : "+e);
		    } 
			finally 
			{
		           try 
		           {
		               if (reader != null)
		            	   reader.close(); 
		           } 
		           catch (IOException e) 
		           {
		        	   AppLog.e(TAG,"Cannot close priority json stream : "+e);
		           }
		    }
			try
			{
				// Empty or malformed content fails to parse, leaving a null root.
				mJsonRoot = new JSONObject(stringBuffer.toString());
			}
			catch(Exception e)
			{
				AppLog.e(TAG, "cannot convert to json : "+e);
				mJsonRoot = null;
			}
			if(mJsonRoot != null )
			{
				try 
				{
					// The stored counter is restored so that new stamps continue above the saved
					// ones. Setting mPrevPriority equal restarts the ten-stamp count.
					mCurrentPriority = mJsonRoot.getLong("currentPriority");
					mPrevPriority = mCurrentPriority;
				} 
				catch (Exception e) 
				{
					AppLog.e(TAG,"cannot get currentPriority from json : "+e);
					mJsonRoot = null;
				}
				
			}
			// The fallback record takes the counter field's current value and an empty
			// PriorityList; the old file is overwritten at the next save.
			if(mJsonRoot == null)
			{
				try
				{
					mJsonRoot = new JSONObject();
					mJsonRoot.put("currentPriority", mCurrentPriority);
					mJsonRoot.put("PriorityList", new JSONObject());
				}
				catch (JSONException e)
				{
					AppLog.e(TAG,"error init json root : "+e);
					mJsonRoot = null;
				}
			}
			
			// Set even when the fallback failed, so loading is not retried in this instance and
			// updatePriority does nothing while the root is null.
			mIsJsonOpened = true;
			
		}
		return true;
		
	}
	
	/**
	 * Replaces the whole file with the current record; it is a no-op when nothing is loaded.
	 */
	public void savePriorityRecord()
	{
		
		if(mJsonRoot== null)
		{
			//nothing to save
		}
		else
		{
			File f = new File(getAbsoluteCoverFolderPath()+"priority.json");
			if(!f.exists())
			{
				try {
					f.createNewFile();
				} catch (Exception e)
				{
					AppLog.e(TAG,"cannot createNewFile : "+e);
				}
			}
				
			BufferedWriter writer = null;
			try 
			{
				writer = new BufferedWriter(new FileWriter(f));
				writer.write(mJsonRoot.toString());
			} 
			catch (Exception e) 
			{
				AppLog.e(TAG,"cannot write : "+e);
		    } 
			finally 
			{
				try 
				{
					if (writer != null)
					    writer.close(); 
				} 
				catch (Exception e) 
				{
					AppLog.e(TAG,"cannot close : "+e);
				}
			}
		}
	}
	
	/**
	 * Runs only when folder usage reaches MAX_USAGE. It collects each PriorityList name with its
	 * stamp, sorts them by ascending stamp, deletes the first size/4 files and their entries, then
	 * saves once. For example, 10 entries give 10*1/4 = 2 deletions, and 3 entries give 0. Files
	 * not listed in PriorityList are never removed here. One pass can leave usage above the limit.
	 */
	public  void prunePriorityRecord()
	{
		//1.read priority into memory
		//2.prune the map and store it into memory
		//3.update the json object
		//4.save the file
		long usage;
		long maxUsage;
		JSONObject priorityList  = null;
		
		
		
		if(mJsonRoot != null)
		{
			usage = getCacheUsage();
			maxUsage = MAX_USAGE;
			
			AppLog.d(TAG,  String.format("usage=%d,maxUsage=%d",usage,maxUsage));
			
			if(usage >= maxUsage )
			{
				AppLog.d(TAG,  "data over usage  ");
				
				try
				{
					priorityList = mJsonRoot.getJSONObject("PriorityList");
					
				} catch (JSONException e) 
				{
					AppLog.e(TAG, "cannot get PriorityList : "+e);
				}
				@SuppressWarnings("unchecked")
				Iterator<String> it = priorityList.keys();
				List<Map<String,Object>> keyList = new ArrayList<Map<String,Object>>();
				while(it.hasNext())
				{
					Map<String,Object> item = new HashMap<String, Object>();
					
					String findedKey = it.next().toString();
					
					item.put("name", findedKey);
					
					AppLog.d(TAG,String.format("find key=%s", findedKey));
					
					try 
					{
						
						item.put("value", new Long(priorityList.getLong(findedKey)));
						
						
						AppLog.d(TAG,String.format("find value=%d", priorityList.getLong(findedKey)));
					} catch (JSONException e) 
					{
						
						AppLog.e(TAG,"cannot put value : "+e);
					}
					
					keyList.add(item);
					
				}
				
				
				
				// oldest (lowest priority) entries first
				Collections.sort(keyList, new java.util.Comparator<Map<String, Object>>()
				{
				    @Override
				    public int compare(Map<String, Object> lhs, Map<String, Object> rhs) 
				    {
				    	long left  =  (Long) lhs.get("value");
				    	long right =  (Long) rhs.get("value");
						AppLog.d(TAG,  String.format("compare left=%d,right=%d ",left,right));
				    	// Ascending by stamp, so the least recently used covers come first.
				    	return (left > right? 1 : (left == right ? 0 : -1));
				    }
				});
				
				// remove the oldest quarter of the cached covers
				int delCount = keyList.size()*1/4;
				for(int i =0 ;i< delCount;i++)
				{
					Map<String,Object> item = keyList.get(i);
					File f = new File(getAbsoluteCoverFolderPath()+  item.get("name"));
					AppLog.d(TAG,  String.format("delete file=%s ",f.getName()));
					// The entry is removed even if the file delete fails, which keeps the list
					// from naming files pruning has already handled.
					priorityList.remove((String) item.get("name"));
					f.delete();

				}
				
				
				savePriorityRecord();

				
			}

				
			
		}
		
	}
	
}
