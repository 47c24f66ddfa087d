/*
 * Computes a per-package folder under public external storage and creates it if missing or empties
 * it if present, so each construction starts with an empty folder. Any exception during this
 * leaves getSharedFolder returning null. deleteDirectoryOrFile clears nested content depth-first.
 */
package com.talverix.rinpoche;

import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;

public class RinpocheSharedFolder
{
    private String m_shared_folder;

    public RinpocheSharedFolder(String packageName)
    {
        try
        {
            // DIRECTORY_DOCUMENTS exists from API 19, so older versions fall back to the Pictures
            // directory.
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT )
            {
                m_shared_folder = String.format("%s/%s", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).
                        getAbsolutePath(), packageName);
            }
            else
            {
                m_shared_folder = String.format("%s/%s", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).
                        getAbsolutePath(), packageName);
            }

            File _directory = new File(m_shared_folder);
            // try to create the directory
            if (!_directory.isDirectory())
            {
                // A failed mkdirs is only logged; the path is still kept and returned.
                if (!_directory.mkdirs())
                {
                    Log.e("Rinpoche", "Cannot create Rinpoche shared folder.");
                }
            }
            else
            {
                // try to clear the directory
                File[] _files = _directory.listFiles();
                // If listFiles returns null, the loop throws and the catch below leaves the folder
                // path null.
                for( File _f: _files )
                {
                    deleteDirectoryOrFile(_f);
                }
            }
        }
        catch( Exception e )
        {
            m_shared_folder = null;
        }
    }

    public String getSharedFolder()
    {
        return m_shared_folder;
    }

    /**
     * Deletes children before the directory itself, because File.delete removes only empty
     * directories. Delete failures are ignored.
     */
    private void deleteDirectoryOrFile(File f)
    {
        if( null != f )
        {
            if( f.isDirectory() )
            {
                File[] _files = f.listFiles();
                for( File _f: _files )
                {
                    deleteDirectoryOrFile( _f );
                }
            }
            f.delete();
        }
    }
}
