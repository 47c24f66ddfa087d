/*
 * Collects SharingAppInfo records in insertion order for lookup by count and index.
 * getAppStatusByIndex returns them typed as Object. Loading the class runs nativeInit.
 */
package com.talverix.rinpoche;

import java.util.ArrayList;

public class SharingAppInfoPack
{
	private ArrayList<SharingAppInfo> m_apps_array;
	
	private static native void nativeInit();
	static
	{
		nativeInit();
	}
	
	public void addAppStatus( String appName, boolean isInstalled )
	{
		m_apps_array.add( new SharingAppInfo( appName, Boolean.valueOf(isInstalled) ) );
	}
	
	public int getCount()
	{
		return m_apps_array.size();
	}
	
	public Object getAppStatusByIndex( int index )
	{
		return m_apps_array.get(index);
	}
	
	public SharingAppInfoPack()
	{
		m_apps_array = new ArrayList<SharingAppInfo>();
	}
}
