/*
 * Unity entry activity that exposes StartUpdate to Unity scripts; each call builds a new
 * ClientMultiUpdate bound to the current activity and hands it the arguments unchanged.
 */
package com.belrolia.sdk;

import android.os.Bundle;
import android.os.Handler;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class UnityUpdaterActivity extends UnityPlayerActivity {
    
	private Handler handler;

	@Override  
    public void onCreate(Bundle savedInstanceState)  
    {  
        super.onCreate(savedInstanceState);  
	
	 
    }
	
	public void StartUpdate(String gameobj,float org, float newver, float last_ver,String versionURL, String verName){
		ClientMultiUpdate update = new ClientMultiUpdate(UnityPlayer.currentActivity);
		update.StartUpdate(gameobj,org,newver,last_ver,versionURL,verName);
		
	}



}
