package com.solvalor.pro1wifi;

/**
 * Permission name constants scoped to the com.solvalor.pro1wifi package.
 */
public final class Manifest
{
	public static final class permission
	{
		public static final String C2D_MESSAGE = "com.solvalor.pro1wifi.permission.C2D_MESSAGE";
	}
}
