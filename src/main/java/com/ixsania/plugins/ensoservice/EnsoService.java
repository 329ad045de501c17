/*
 * Runs a background loop that every 30 seconds scans each project folder under the app's files
 * directory in ic-projects and reads its JSON token file and project data. For each instance
 * directory whose name matches a "friendfinder" entry in the project's instances list, it sends a
 * token-signed GET to the REST service. The request carries the device coordinates only when the
 * device is within 250 m of the project's anchor. The decoded response lists pending friend
 * requests and answers, and each one becomes a notification that opens ServiceLaunchActivity. A
 * location engine on the main looper stores the latest fix in a field that the poll thread reads,
 * and onDestroy interrupts the thread and stops the location listeners.
 */
package com.ixsania.plugins.ensoservice;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.aldenex.ic.expofacic.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EnsoService extends Service {
	
	private PowerManager.WakeLock mWakeLock;
	/**
	 * REST root, read from the system property enso.rest.url with a built-in default;
	 * "friendfinder/service" is appended to it for each request.
	 */
	private String baseRestUrl =  System.getProperty("enso.rest.url", "http://rest.example/api/index.php/");
	/**
	 * Looked up inside each project's generics/base directory; deleting it on an auth failure
	 * makes later polls skip that project.
	 */
	private String ensoTokensFile="ensotoken.icinfo";
	/**
	 * Null until onCreate sets it; the poll loop only scans when it is set.
	 */
	private String projectsBasePath = null;
	/**
	 * These pieces each start with a slash and are joined after projectsBasePath/<projectId>, e.g.
	 * .../ic-projects/42/generics/base/ensotoken.icinfo.
	 */
	private String instancesDirName="/instances";
	private String genericsDirName="/generics/base/";
	private String projectDataFileName="/project.dat";
	/**
	 * Used both as the PendingIntent request code and as the notification id, so each notification
	 * gets new values for both.
	 */
	private Integer notificationCounter=0;
	/**
	 * Compared against Location.distanceTo, which returns meters.
	 */
	private Integer MAX_DISTANCE=250;
	/**
	 * Written by the location callback on the main thread and read by the poll thread; it stays
	 * null until the first fix.
	 */
	private EnsoLocation ensoLocation=null;
	private EnsoLocationEngine ensoLocationEngine=null;
	private Handler handler;
	/**
	 * Kept so onDestroy can interrupt the loop.
	 */
	private Thread pollThread;
	
	@Override
	public void onCreate() {
		super.onCreate();
		projectsBasePath = this.getFilesDir().getAbsolutePath();
		if (projectsBasePath!=null) {
			projectsBasePath=projectsBasePath + "/ic-projects";
		}
		// onCreate runs once per service instance, so only one poll thread starts; later start
		// requests only reach onStartCommand.
		startPolling();
	}
	
	private void startPolling() {		
		Log.i("PHONEGAP","startPolling");
		pollThread = new Thread(
	        new Runnable() {
	        	
				public void run() {
					while(true) {
						Log.i("PHONEGAP","run NOT THREAD");
						if(projectsBasePath!=null) {
							// Each child entry is a project id; listFiles gives null for a missing
							// directory, which the loop condition treats as no projects.
							File[] projectsID = new File(projectsBasePath).listFiles();
							
							for (int projectIndex = 0 ; projectsID!=null && projectIndex<projectsID.length ; projectIndex++ ) {
								
								String projectTokenFile=projectsBasePath+"/"+projectsID[projectIndex].getName()+genericsDirName+ensoTokensFile;
								Log.i("PHONEGAP","projectTokenFile: "+projectTokenFile);
								final File projectTokenContainer = new File(projectTokenFile);
								if(projectTokenContainer.exists() && projectTokenContainer.isFile()){
									try {
										FileInputStream  projectTokenFis = new FileInputStream(projectTokenFile);
										// The buffer is sized from the file length and filled by a
										// single read call.
										byte[] projectTokenData = new byte[(int) projectTokenContainer.length()];
										try {
											projectTokenFis.read(projectTokenData);
										} finally {
											projectTokenFis.close();
										}
										String strProjectTokenData = new String(projectTokenData, "UTF-8");
										// The token must hold networkToken, secret and fbId; if
										// any is missing, get throws JSONException, the outer
										// catch logs it, and the rest of this project is skipped.
										JSONObject projectToken = new JSONObject(strProjectTokenData);
										
										File projectContainer = new File(projectsBasePath+"/"+projectsID[projectIndex].getName()+projectDataFileName);
										if(projectContainer.exists() && projectContainer.isFile()){
											
											FileInputStream  projectFis = new FileInputStream(projectContainer);
											byte[] projectData = new byte[(int) projectContainer.length()];
											try {
												projectFis.read(projectData);
											} finally {
												projectFis.close();
											}
											String strProjectData = new String(projectData, "UTF-8");
											Log.i("PHONEGAP","Project Data");
											JSONObject objProject = new JSONObject(strProjectData);
											// Throws JSONException when the project has no
											// "instances" array, which skips the project.
											JSONArray projectInstances = objProject.getJSONArray("instances");
											
											String projectInstancesDirPath = projectsBasePath+"/"+projectsID[projectIndex].getName()+instancesDirName;
											// Each directory name here is an instance id, matched
											// against the instances array below.
											File[] instancesID = new File(projectInstancesDirPath).listFiles();
											for (int instanceIndex = 0 ; instancesID!=null && instanceIndex<instancesID.length ; instanceIndex++ ) {
												final String instanceId = instancesID[instanceIndex].getName();
												Log.i("PHONEGAP","instanceId: "+instanceId);
												for(int projectInstancesIndex = 0;projectInstancesIndex < projectInstances.length();projectInstancesIndex++){ 
													JSONObject instanceObj = projectInstances.getJSONObject(projectInstancesIndex);
													// A directory only triggers a request when an entry
													// has the same instanceId and the modulename
													// "friendfinder"; an unmatched directory sends
													// nothing.
													if (instanceId.compareTo(instanceObj.getString("instanceId"))==0
															&& instanceObj.getString("modulename").compareTo("friendfinder")==0) {	
														final String projectIdNotify = projectsID[projectIndex].getName();
														// A fresh client is built for each matching
														// instance; values are wrapped in quotes, so
														// instance 7 is added as "7" with the quotes
														// included.
														final EnsoTokenClient ensoTokenClient = new EnsoTokenClient();
														ensoTokenClient.initWithNetworkToken(projectToken.get("networkToken").toString(), projectToken.get("secret").toString());
														ensoTokenClient.addVar("instanceId","\""+instanceId+"\"");
														ensoTokenClient.addVar("fbId","\""+projectToken.get("fbId")+"\"");
														ensoTokenClient.addVar("notifyState","\"0\"");
														// Coordinates are only considered once a fix exists
														// and the project metadata has an anchor with lat
														// and lng.
														if(ensoLocation!=null) {
															JSONObject projectMetadata = objProject.optJSONObject("metadata");
															if(projectMetadata!=null) {
																JSONObject anchor = projectMetadata.optJSONObject("anchor");
																if(anchor!=null) {
																	String latitude = anchor.getString("lat");
																	String longitude = anchor.getString("lng");
																	if(latitude!=null && longitude!=null) {
																		Location expofacic = new Location("Expofacic");
																		expofacic.setLatitude(Double.parseDouble(latitude));
																		expofacic.setLongitude(Double.parseDouble(longitude));
																		
																		Location user = new Location("Expofacic");
																		user.setLatitude(ensoLocation.getLatitude());
																		user.setLongitude(ensoLocation.getLongitude());
																		// Example: at 180 m the latitude and longitude are
																		// added, while at 300 m the request still goes out,
																		// but without them.
																		if(user.distanceTo(expofacic)<MAX_DISTANCE) {
																			ensoTokenClient.addVar("latitude","\""+ensoLocation.getLatitude()+"\"");														
																			ensoTokenClient.addVar("longitude","\""+ensoLocation.getLongitude()+"\"");
																		}
																	}
																}
															}
														}
														String baseUrl=baseRestUrl+"friendfinder"+"/service";
														Log.i("PHONEGAP","baseUrl: "+baseUrl);
														EnsoRest er = new EnsoRest(baseUrl, EnsoRest.METHOD_GET);
														er.addParam(ensoTokenClient.getTokenTransferData());
														// The callback receives the finished request and
														// branches on its HTTP status.
														er.execute(new EnsoRestCallback() {	
															public void onFinish(EnsoRest req) {
																Log.i("PHONEGAP","onFinish");
																int responsecode = req.getStatus();
																Log.i("PHONEGAP","responsecode: "+responsecode);
																switch (responsecode) {					
												    				/**
												    		    	 * requisicao com sucesso
												    		    	 */
												    				case EnsoRest.HTTP_OK:
												    					String response = req.getResponseData();
												    					try {												
																			// The response must decode to an object whose
																			// receiver and sender fields are strings holding
																			// JSON arrays.
																			JSONObject respDecrypted = ensoTokenClient.loadEnsoSecureArray(response);
																			
																			String receiver = (String) respDecrypted.get("receiver");
																			Log.i("PHONEGAP","receiver: "+receiver);
																			JSONArray receiverArray = new JSONArray(receiver);
																			
																			String sender = (String) respDecrypted.get("sender");
																			Log.i("PHONEGAP","sender: "+sender);
																			JSONArray senderArray = new JSONArray(sender);
		
																			// Each receiver entry names a sender who asked for
																			// this user's location, which leads to the "a friend
																			// wants to know your location" notification.
																			for(int i = 0 ; i<receiverArray.length() ; i++) {
																				String senderId = ((JSONObject) receiverArray.get(i)).getString("sender");
																				Log.i("PHONEGAP","FOR senderId: "+senderId);
																				sendReceiverNotification( Long.parseLong(senderId), projectIdNotify, instanceId);
																			}
																			// Each sender entry names a receiver who has
																			// answered this user's request, which leads to the
																			// "your friend has answered" notification.
																			for(int i = 0 ; i<senderArray.length() ; i++) {
																				String receiverId = ((JSONObject) senderArray.get(i)).getString("receiver");
																				Log.i("PHONEGAP","FOR receiverId: "+receiverId);
																				sendSenderNotification( Long.parseLong(receiverId), projectIdNotify, instanceId);
																			}
																		} catch (InvalidKeyException e) {
																			e.printStackTrace();
																			Log.i("PHONEGAP",e.toString());
																		} catch (IllegalBlockSizeException e) {
																			e.printStackTrace();
																			Log.i("PHONEGAP",e.toString());
																		} catch (BadPaddingException e) {
																			e.printStackTrace();
																			Log.i("PHONEGAP",e.toString());
																		} catch (NoSuchAlgorithmException e) {
																			e.printStackTrace();
																			Log.i("PHONEGAP",e.toString());
																		} catch (NoSuchPaddingException e) {
																			e.printStackTrace();
																			Log.i("PHONEGAP",e.toString());
																		} catch (UnsupportedEncodingException e) {
																			e.printStackTrace();
																			Log.i("PHONEGAP",e.toString());
																		} catch (JSONException e) {
																			e.printStackTrace();
																			Log.i("PHONEGAP",e.toString());
																		}
																		break;			    						
		
												    				/**
												    		    	 * Erros: 500 - Internal Server Error
												    		    	 * 	  403 - Forbidden
												    		    	 * 	   400 - Bad Request
												    		    	 * 	   401 - Unauthorized
												    		    	 * 	   0 - Network failure (impossibly to connect to the server)
												    		    	 */
												    				case EnsoRest.HTTP_BAD_REQUEST: 
												    				case EnsoRest.HTTP_FORBIDDEN:
												    				case EnsoRest.HTTP_UNAUTHORIZED:
												    					Log.i("PHONEGAP","FALHOU NO REST");
												    					// Removing the token makes every later poll log that
												    					// the file is missing and skip this project until a
												    					// new token file is written.
												    					projectTokenContainer.delete();
												    					break;
												    				// a server error or no answer may pass: the token is kept for the next poll
												    				case EnsoRest.HTTP_ERROR:			    			
												    				case EnsoRest.HTTP_UNDEF: 
												    				default:
																}
															}
														});
													}
												}
											}
										}
										
										
									} catch (FileNotFoundException e1) {
										e1.printStackTrace();
										Log.i("PHONEGAP",e1.toString());
									} catch (JSONException e1) {
										e1.printStackTrace();
										Log.i("PHONEGAP",e1.toString());
									} catch (InvalidKeyException e1) {
										e1.printStackTrace();
										Log.i("PHONEGAP",e1.toString());
									} catch (IllegalBlockSizeException e1) {
										e1.printStackTrace();
										Log.i("PHONEGAP",e1.toString());
									} catch (BadPaddingException e1) {
										e1.printStackTrace();
										Log.i("PHONEGAP",e1.toString());
									} catch (NoSuchAlgorithmException e1) {
										e1.printStackTrace();
										Log.i("PHONEGAP",e1.toString());
									} catch (NoSuchPaddingException e1) {
										e1.printStackTrace();
										Log.i("PHONEGAP",e1.toString());
									} catch (UnsupportedEncodingException e1) {
										e1.printStackTrace();
										Log.i("PHONEGAP",e1.toString());
									} catch (IOException e1) {
										e1.printStackTrace();
										Log.i("PHONEGAP",e1.toString());
									} 
									
								}else{
									Log.i("PHONEGAP","projectTokenFile nao existe");
								}
							}
							
							try {
								// The 30 s pause comes only after every project has been scanned.
								Thread.sleep(30000);
							} catch (Exception e1) {
								e1.printStackTrace();
								Log.i("PHONEGAP",e1.toString());
								// An interrupt from onDestroy makes sleep throw, either at once or
								// at the next pause, and break ends the thread.
								break;
							}
						}
					}
				}
	        }
	    );
		pollThread.start();
		
		// The location engine is created and started on the main looper rather than on the poll
		// thread.
		handler=new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			public void run() {
				ensoLocationEngine= new EnsoLocationEngine(getApplicationContext(),1000,1);
				ensoLocationEngine.setCallback(new EnsoLocationCallback() {
					public void onLocationChange(EnsoLocation location) {
						Log.i("PHONEGAP","Nova Position");
						// Only the newest fix is kept; the poll thread reads it on its next scan.
						ensoLocation=location;
					}
				});
				ensoLocationEngine.startForLowBat();
			}
		});
	}
	
	
	
	@Override
    public void onStart(Intent intent, int startId) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {     
        // The system does not recreate the service by itself after killing it; the alarm set by
        // the broadcast receiver starts it again.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }
	
	@Override
    public void onDestroy() {
    	super.onDestroy();
    	// The loop only stops at its next sleep, so a scan already in progress runs to the end.
    	pollThread.interrupt();
    	if (ensoLocationEngine != null) {
    		ensoLocationEngine.stopAllListeners();
    	}
    	if (mWakeLock != null) {
    		mWakeLock.release();
    	}
    }
    
    /**
     * asSender false marks a request from someone else for this user's location.
     */
    protected void sendReceiverNotification(long target,  String projectIdNotify , String instanceId){
  		sendNotification("Um amigo deseja saber a tua localiza\u00e7\u00e3o.", target,false,projectIdNotify, instanceId);     		
  	}
      
    /**
     * asSender true marks an answer to a request that this user sent.
     */
    protected void sendSenderNotification(long target,  String projectIdNotify , String instanceId){
  		sendNotification("O teu amigo j\u00e1 respondeu ao teu pedido.", target,true,projectIdNotify, instanceId);     		
  	}
    
    /**
     * Synchronized so that concurrent callbacks increment notificationCounter and post their
     * notifications one at a time.
     */
    protected synchronized void sendNotification(String text, long targetId,boolean asSender, String projectIdNotify , String instanceId){
    	NotificationCompat.Builder builder = new  NotificationCompat.Builder(this)   
    	.setSmallIcon(R.drawable.icon)   
	        .setContentTitle("IC")   
	        .setContentText(text)  
	        .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);   
	   	
    	// ServiceLaunchActivity reads these extras to know whom the notification concerns, in
    	// which project and instance, and in which role.
    	Intent targetIntent = new Intent(this, ServiceLaunchActivity.class);  
		targetIntent.putExtra("targetId", targetId); 
		targetIntent.putExtra("asSender", asSender); 
		targetIntent.putExtra("instanceId", instanceId);
		targetIntent.putExtra("projectIdNotify", projectIdNotify);
    	
		notificationCounter++;
		// A unique request code keeps each PendingIntent distinct; otherwise FLAG_UPDATE_CURRENT
		// would overwrite the extras of earlier notifications, because intents that differ only in
		// extras are treated as equal.
		PendingIntent contentIntent = PendingIntent.getActivity(this, notificationCounter, targetIntent, PendingIntent.FLAG_UPDATE_CURRENT);  
	     
		builder.setContentIntent(contentIntent);    
	     
	    // Tapping the notification dismisses it.
	    builder.setAutoCancel(true);    
		 	    
		NotificationManager nManager = ((NotificationManager)  
		        getSystemService(Context.NOTIFICATION_SERVICE));   
		// Because the id is new every time, notifications stack up instead of replacing one
		// another.
		nManager.notify(notificationCounter, builder.build());
    }
    
}
