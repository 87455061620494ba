/*
 * Static helpers that ask the system ConnectivityManager about the active network. Each one logs
 * and swallows any exception and returns a negative default (false or -1), so a failed query looks
 * the same to callers as having no network.
 */
package com.selsatix.vjmedia.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import io.vov.vitamio.utils.Logger;

public class NetworkState {

	private static final String TAG = NetworkState.class.getSimpleName();

	public static boolean isNetworkAvailable(Context context){
		boolean bAvailable = false;
		try{
			ConnectivityManager cm = (ConnectivityManager)context.getSystemService(
					Context.CONNECTIVITY_SERVICE);
			NetworkInfo netWorkInfo = cm.getActiveNetworkInfo();
			if(null != netWorkInfo && netWorkInfo.isAvailable()){
				bAvailable=true;
			}
		}catch(Throwable e){
			Logger.e(TAG, "network exception:"+e.toString(), e);
		}
		return bAvailable;
	}

	/**
	 * Needs both isConnected and the CONNECTED state; a null manager or no active network gives
	 * false.
	 */
	public static boolean isNetworkConnected(Context context) {
		try{
			ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivity != null) {
				NetworkInfo info = connectivity.getActiveNetworkInfo();
				if (info != null && info.isConnected()){
					if (info.getState() == NetworkInfo.State.CONNECTED) {  
						return true;  
					}
				}
			}
		}catch(Exception e){
			Logger.e(TAG, "network exception:"+e.toString(), e);
		}
		return false;	 
	} 

	/**
	 * Returns the ConnectivityManager type constant of the active network, or -1 when none is
	 * active or the query fails.
	 */
	public static int getNetworkType(Context ctx){
		try{
			ConnectivityManager cm = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netWorkInfo = cm.getActiveNetworkInfo();
			if(null != netWorkInfo ){
				return netWorkInfo.getType();
			}
		}catch(Throwable e){
			Logger.e(TAG, "network exception:"+e.toString(), e);
		}
		return -1;
	}
}
