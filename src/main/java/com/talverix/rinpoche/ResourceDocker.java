package com.talverix.rinpoche;

import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies the asset folder "appdata" into the app's data directory on a background thread, then
 * notifies on the main thread.
 */
public class ResourceDocker extends AsyncTask<Object, Void, Void>
{
	@Override
	protected Void doInBackground(Object... params) 
	{
		// The casts require exactly this argument order; a wrong type throws ClassCastException on
		// the worker thread.
		m_packMgr = (PackageManager)params[0];
		m_assetMgr = (AssetManager)params[1];
		m_packageName = (String)params[2];
        m_notifier = (ResourceDockerCompletionNotifier)params[3];
		initApplication();

		return null;
	}

	@Override
	protected void onPostExecute(Void aVoid)
	{
		super.onPostExecute(aVoid);
        // onPostExecute runs on the main thread, so the notifier is called there. This happens
        // even when initApplication logged an error.
        if (m_notifier != null)
            m_notifier.onResourceDockerCompleted();
	}

	public void initApplication()
	{
		try
		{
			Log.d("Rinpoche", String.format(">>> Resource Key is [%s]\n", s_resource_key));

			String appdataFolder = m_packMgr.getPackageInfo(m_packageName, 0).applicationInfo.dataDir;
			String appdataRoot = appdataFolder+"/appdata";
			// The marker file is named after s_resource_key. Changing the key makes the old marker
			// absent, which forces a full recopy on the next launch.
			String signatureFile = appdataRoot+"/"+ s_resource_key;

			//check if the appdata are copied to the private app folder
			File f = new File(signatureFile);
			// The marker is written only after the copy, so a run interrupted before that point
			// repeats the whole copy.
			if(!f.exists() || !f.isFile())
			{
				//the check file does not exists, copy the resource to the app folder
				ResourceDocker.createCleanDir(appdataRoot);
				copyDataFromAssetToDir("appdata", appdataRoot);

                //write an empty file to the appdata folder to mark that operation was complete
                OutputStream out = new FileOutputStream(signatureFile);
                out.flush();
                out.close();
                out = null;
			}
		}
		catch (PackageManager.NameNotFoundException e)
		{
			Log.e("Rinpoche Failure", "Cannot get the application directory", e);
		}
		catch (IOException e)
		{
			Log.e("Rinpoche Failure", "IO exception", e);
		}
	}

	/**
	 * Removes everything beneath rootDir but leaves rootDir itself. Subdirectories are emptied
	 * before they are deleted.
	 */
	private static void deleteTree(String rootDir)
	{
		File directory = new File(rootDir);

		if (directory.exists() && directory.isDirectory())
		{
			File[] fileNames = directory.listFiles();
			for(File child : fileNames)
			{
				if(child.isDirectory()) deleteTree(child.getAbsolutePath());
				child.delete();
			}
		}
	}

	/**
	 * AssetManager has no directory flag, so a path with at least one child counts as a directory.
	 * An empty asset folder is therefore treated as a file.
	 */
	private boolean isDirectoryInAssets(String path)
	{
		boolean isDirectory = false;
		try
		{
			String fileNames[] = m_assetMgr.list(path);
			if (fileNames.length > 0)
			{
				isDirectory = true;
			}
		} catch (IOException e)
		{
		}

		return isDirectory;
	}

	/**
	 * Returns false only when mkdirs fails. A plain file at the path is replaced by a directory.
	 */
	public static boolean createCleanDir(String path)
	{
		boolean succeed = true;

		File directory = new File(path);

		//create the entry folder if it does not exist
		if (!directory.exists())
		{
			succeed = directory.mkdirs();
		}
		//check if the entry is a folder, if so delete its content
		else
		{
			if (directory.isDirectory())
			{
				//empty the file in the folder
				deleteTree(path);
			}
			else
			{
				directory.delete();
				succeed = directory.mkdirs();
			}
		}

		return succeed;
	}

	private void copyFile(InputStream in, OutputStream out) throws IOException 
	{
		byte[] buffer = new byte[4096];
		int read;
		// read returns -1 at end of stream; only the bytes actually read are written.
		while ((read = in.read(buffer)) != -1) 
		{
			out.write(buffer, 0, read);
		}
	}

	private void copyDataFromAssetToDir(String fromAsset, String toDir) throws IOException
	{
		try
		{
			String[] fileNames = m_assetMgr.list(fromAsset);

			// Recurses into each subfolder so the target mirrors the asset tree.
			for (String fileName : fileNames)
			{
				boolean isDir = isDirectoryInAssets(fromAsset + "/" + fileName);
	
				//create the folder if it does not exist
				if(isDir)
				{
					createCleanDir(toDir+"/"+fileName);
					copyDataFromAssetToDir(fromAsset+"/"+fileName, toDir+"/"+fileName);
				}
				else
				{
					String assetFile = fromAsset + "/" + fileName;
					String targetFile = toDir + "/" + fileName;

					InputStream in = m_assetMgr.open(assetFile);
					OutputStream out = new FileOutputStream(targetFile);
	
					try
					{
						copyFile(in, out);
						out.flush();
					}
					finally
					{
						in.close();
						in = null;
						out.close();
						out = null;
					}
				}
			}
		}
		catch (IOException e)
		{
			Log.e("Rinpoche Failure", "Copy file to appdata failed", e);
			// Handed on, so that the completion marker is not written and the next launch copies
			// again.
			throw e;
		}
	}

	private PackageManager m_packMgr = null;
	private AssetManager m_assetMgr = null;
    private ResourceDockerCompletionNotifier m_notifier = null;

	private String m_packageName;
	private final static String s_resource_key = BuildConfig.Md5ForResource;
}
