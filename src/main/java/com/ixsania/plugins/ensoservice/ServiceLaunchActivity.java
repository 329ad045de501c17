/*
 * Opens the app through Cordova, first writing the launch intent's targetId, asSender and
 * instanceId as JSON into a notify file. The file goes under the app's files directory, at
 * ic-projects, then the given project id, then generics/base. It is written only on the first
 * resume and only when its canonical path stays inside ic-projects. Errors are logged, and the app
 * URL loads either way.
 */
package com.ixsania.plugins.ensoservice;

import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.cordova.CordovaActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceLaunchActivity extends CordovaActivity
{
	// Set on the first resume, so a later resume keeps the loaded app and its notify file.
	private boolean launched = false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if (launched) {
			return;
		}
		launched = true;

		String friendFinderNotify = "friendFinderNotify.icinfo";
		JSONObject serviceData = null;
		long targetId;
		boolean asSender;
		String projectIdNotify;
		String instanceId;
		
		// With no extras, no file is written.
		if(this.getIntent() != null && this.getIntent().getExtras() != null)
		{
		    asSender = this.getIntent().getExtras().getBoolean("asSender");
			// Bundle returns false and 0 for absent boolean and long keys, so a missing value is
			// written as false or 0.
			targetId = this.getIntent().getExtras().getLong("targetId");
			projectIdNotify = this.getIntent().getExtras().getString("projectIdNotify");
			instanceId = this.getIntent().getExtras().getString("instanceId");
			
		    Log.i("PHONEGAP", "asSender: "+asSender);
		    Log.i("PHONEGAP", "targetId: "+targetId);
		    Log.i("PHONEGAP", "projectIdNotify: "+projectIdNotify);

			serviceData = new JSONObject();
			
			try
			{
				serviceData.put("targetId", targetId);
			    serviceData.put("asSender", asSender);
			    serviceData.put("instanceId", instanceId);
				
			    String projectsBasePath = getFilesDir().getAbsolutePath();
			    
			    Log.i("PHONEGAP", "projectsBasePath: "+projectsBasePath);
			    
				if(projectsBasePath != null)
				{
					projectsBasePath+="/ic-projects";
					
					// A null projectIdNotify becomes the literal path segment "null".
					String friendFinderNotifyPath = projectsBasePath+"/"+projectIdNotify+"/generics/base/"+friendFinderNotify;
					File ffnFile = new File(friendFinderNotifyPath);
					String baseCanonicalPath = new File(projectsBasePath).getCanonicalPath();
				
					// The canonical form resolves ".." and links. The trailing separator stops a
					// sibling such as ic-projects2 from matching. For example, projectIdNotify
					// "../x" resolves outside ic-projects and is rejected.
					if(ffnFile.getCanonicalPath().startsWith(baseCanonicalPath + File.separator))
					{
						Log.i("PHONEGAP", "serviceData: " + serviceData.toString());
						byte[] binaryContent = serviceData.toString().getBytes();
						// This replaces any existing file. It throws FileNotFoundException if the
						// project's generics/base directory does not exist.
						FileOutputStream fos = new FileOutputStream(ffnFile.getAbsolutePath());
						try {
							fos.write(binaryContent);
						} finally {
							fos.close();
						}
					}
					else
					{
						Log.i("PHONEGAP", "projectIdNotify outside projectsBasePath: "+projectIdNotify);
					}
				}
			
			}
			catch (JSONException e)
			{
				e.printStackTrace();
    			Log.i("PHONEGAP", e.toString());
			} catch (FileNotFoundException e)
			{
				e.printStackTrace();
    			Log.i("PHONEGAP", e.toString());
			} catch (IOException e)
			{
				e.printStackTrace();
    			Log.i("PHONEGAP", e.toString());
			}
			
		}
		else
		{
			Log.i("PHONEGAP", "ServiceLaunchActivity DEU MERDA NO IF");
		}
		
		// Runs on the first resume, whether or not the file was written.
		loadUrl(launchUrl);
	}
}
