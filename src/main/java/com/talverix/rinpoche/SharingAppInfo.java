/*
 * Holds one sharing app's name and installed flag, stored as int 1 or 0. Loading the class runs
 * nativeInit.
 */
package com.talverix.rinpoche;

public class SharingAppInfo
{
	public String m_app_name;
	public int m_is_installed;
	
	private static native void nativeInit();
	static
	{
		nativeInit();
	}
	
	public SharingAppInfo( String appName, Boolean isInstalled )
	{
		m_app_name = appName;
		m_is_installed = isInstalled ? 1 : 0;
	}
}
