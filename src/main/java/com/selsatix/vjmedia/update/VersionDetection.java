/*
 * Checks a server for a newer app version on a background thread and, when one is found, builds
 * prompt text and a download location and posts UPDATE_MSG_ASK to the caller's Handler.
 * checkUpdate starts the thread, which waits for connectivity while mWorking is true.
 * getServerVersion then fetches and parses the JSON through getUpdateVerJSON, and the server
 * verCode is compared with the installed version code. showUpdateDialog fills mTitle, mStrFilePath
 * and mStrName, which the Handler side reads afterwards through the public getters.
 */
package com.selsatix.vjmedia.update;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.selsatix.vjmedia.R;
import com.selsatix.vjmedia.util.ApkInfo;
import com.selsatix.vjmedia.util.NetworkState;
import com.selsatix.vjmedia.util.VJMediaMsg;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONArray;
import org.json.JSONObject;

public class VersionDetection {
	private Context		mMainContext = null;
	/**
	 * Set by checkUpdate and cleared by stopUpdate; the worker thread polls it to leave the
	 * connectivity wait, and skips the version check once it is false.
	 */
	private boolean		mWorking = false;
	private String		mStrUpdateURL = "";
	private String		mAppPackName = "";
	private Handler		mContextHandler = null;
	private int			mNewVerCode;
	private String		mNewVerName;
	private String		mNewAPKName;
	private String		mNewUpdateInfo;
	private String		mTitle;
	private String		mStrFilePath;
	private boolean		mbForceUpdate = false;
	private String		mStrName;

	public VersionDetection(Context ct, final String strUpdateURL, final String strAppPackName, Handler hContextHandler){
		mMainContext = ct;
		mStrUpdateURL = strUpdateURL;
		mContextHandler = hContextHandler;
		mAppPackName = strAppPackName;
	}

	private Context getContext(){
		return mMainContext;
	}
	private boolean isWorking(){
		return mWorking;
	}
	private String getUpdateURL(){
		return mStrUpdateURL;
	}
	private String getAppPackName(){
		return mAppPackName;
	}

	private Handler getContextHandler(){
		return mContextHandler;
	}
	
	public void checkUpdate() {
		// Setting the flag before the thread starts makes the wait loop run; a stopUpdate call
		// made earlier is overwritten here.
		mWorking = true;

		new Thread() {
			public void run() {
				// Polls once per second until the network is connected or stopUpdate is called; an
				// interrupt also ends the wait, and the check then goes ahead if still working,
				// even with no network.
				while(!NetworkState.isNetworkConnected(getContext())
						&& isWorking()){
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
						break;
					}
				}
				//检测是否需要更新
				if(mWorking){
					if(getServerVersion()){
						int currentCode = ApkInfo.getVersionCode(getContext(), getAppPackName());
						// Only a strictly higher server code prompts: with installed code 12, a
						// server code of 12 does nothing and 13 calls showUpdateDialog.
						if (mNewVerCode > currentCode) {
							Log.d("VJMedia", "checkToUpdate to getcurrentvercode:"+currentCode+" server:"+mNewVerCode);
							showUpdateDialog();
						}
					}
					else
					{
						Log.d("VJMedia", "getServerVersion false.");
					}
				}
			}
		}.start();//启动检测线程
	} /*End checkUpdate*/

	public void stopUpdate(){
		mWorking = false;
	}

	/**
	 * Returns true on success and also for an empty array, in which case the fields keep their
	 * previous values (mNewVerCode is 0 before any successful parse).
	 */
	private boolean getServerVersion(){
		boolean bGetRet = true;
		// The server returns a JSON array; its first object carries verCode, verName,
		// apkname, updateinfo and optionally forceUpdate.
		JSONArray jsonArray = null;
		JSONObject jsonObj = null;
		String newVerJSON = "";
		try {
			newVerJSON = getUpdateVerJSON(getUpdateURL());
			jsonArray = new JSONArray(newVerJSON);
			if(jsonArray.length() > 0)
			{
				jsonObj = jsonArray.getJSONObject(0);
				try {
					// verCode arrives as a string and must parse as an int; a missing key or bad
					// number resets every field and returns false.
					mNewVerCode = Integer.parseInt(jsonObj.getString("verCode"));
					mNewVerName = jsonObj.getString("verName");
					mNewAPKName = jsonObj.getString("apkname");
					mNewUpdateInfo = jsonObj.getString("updateinfo");
					mbForceUpdate = false;
					
				} catch (Exception e) {
					Log.e("VJMedia", e.getMessage());
					mNewVerCode = -1;
					mNewVerName = "";
					mNewAPKName = "";
					mNewUpdateInfo = "";
					mbForceUpdate = false;
					bGetRet = false;
					return bGetRet;
				}
				
				// forceUpdate is optional: only the value 1 sets the flag, and a missing or
				// unparseable value leaves it false.
				try {
					int nForceUpdate = Integer.parseInt(jsonObj.getString("forceUpdate"));
					if(nForceUpdate == 1)
						mbForceUpdate = true;
				} catch (Exception e) {
					//Do not care
				}
			}
			else
				bGetRet = true;
		} catch (Exception e) {
			Log.e("VJMedia", e.getMessage());
			bGetRet = false;
		}
		return bGetRet;
	}
	
	/**
	 * Performs a blocking GET with a 5-second connection timeout and returns the body as UTF-8
	 * text, each line followed by a newline. If execute fails or there is no entity, it returns an
	 * empty string, which new JSONArray rejects, so getServerVersion reports false.
	 */
	public static String getUpdateVerJSON(String serverPath) throws Exception{
		Log.d("VJMedia", "getUpdateVerJSON:"+serverPath);
		StringBuilder newVerJSON = new StringBuilder();		
		HttpClient client = new DefaultHttpClient();
		try {
			HttpConnectionParams.setConnectionTimeout(client.getParams(), 5000);  
			HttpGet myget = new HttpGet(serverPath);
			HttpResponse response = null;
			try{
				response = client.execute(myget);
			}catch(Exception ioe){
				Log.d("VJMedia", "catch ioexception.");
				Log.d("VJMedia", ioe.toString());
			}
			
		    if(response!=null){
		    	HttpEntity entity = response.getEntity();
			    if(entity!=null){
			    	BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent(),"UTF-8"),8192);
			    	String line = null;	
		        	while((line = reader.readLine()) != null){
		        		newVerJSON.append(line + "\n");		        		
		        	}
		        	reader.close();
			    }else{
			         Log.d("VJMedia", "entity is null");
			    }
		    }		    
		} catch (Exception e) {
			Log.e("VJMedia", "catch exception:"+e.getMessage());
			throw e;
		} finally {
			// Shutting down the connection manager in finally releases it on every path, including
			// the rethrow above.
			client.getConnectionManager().shutdown();
		}
		return newVerJSON.toString();
	}

	public String getTitle(){
		return mTitle;
	}

	public String getFilePath(){
		return mStrFilePath;
	}

	public String getFileName(){
		return mStrName;
	}

	public boolean isForceUpdate(){
		return mbForceUpdate;
	}

	/** 
	 * 生成更新提示信息和下载地址，并通知主线程 Handler
	 */  
	
	private void showUpdateDialog() {  
		// The prompt reads: title string plus version name, newline, update info, newline, then
		// the ask string.
		StringBuffer sb = new StringBuffer();  
		
		//Set title
		String strNewVer = getContext().getString(R.string.update_tip_title);
		sb.append(strNewVer);
		sb.append(mNewVerName);
		sb.append("\n");
		
		//Set message
		sb.append(mNewUpdateInfo);
		sb.append("\n");

		//Set Notify.
		String strUpornot = getContext().getString(R.string.update_upornot);
		sb.append(strUpornot);

		//若新版本apk文件名包含http://或https://，则直接作为下载路径
		//若新版本文件名单独提供，则根据更新地址拼出下载路径、文件名
		if(-1 != mNewAPKName.indexOf("http://") || -1 != mNewAPKName.indexOf("https://")){ //若包含http://或https://
			mStrFilePath = mNewAPKName;	//下载地址
			int nPos = mNewAPKName.lastIndexOf("/");
			mStrName = mNewAPKName.substring(nPos+ 1);
		}
		else{
			int nPos = getUpdateURL().lastIndexOf("/");  //取最后一个
			mStrFilePath = getUpdateURL().substring(0, nPos+1) + mNewAPKName;
			mStrName = mNewAPKName;
		}

		mTitle = sb.toString();

		// The message carries no data; the receiver must read getTitle, getFilePath, getFileName
		// and isForceUpdate, all of which are set above before sending.
		Message msg = new Message();
		msg.what = VJMediaMsg.UPDATE_MSG_ASK;
		getContextHandler().sendMessage(msg);
	}  
}
