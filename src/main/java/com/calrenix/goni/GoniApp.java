/*
 * Hosts a hybrid web app in an activity, passes its JavaScript actions to a remote server, and
 * enforces a limit of two concurrent device logins. onCreate shows a splash screen, starts the web
 * framework and registers for actions; onInitWebFrameworkComplete then loads the main page or
 * shows a fatal dialog. A "userData" action sets userName and starts two background tasks: one
 * reports a login, the other fetches the user's sessions into loginItemList. On the UI thread,
 * GetLogins counts the still-open sessions on other devices and either shows an alert or sends
 * "false" back to JavaScript. onResume and onStop report login and logout once both userName and
 * userDevice are known.
 */
package com.calrenix.goni;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.telephony.TelephonyManager;

import com.calrenix.gonilite.R;
import com.worklight.androidgap.api.WL;
import com.worklight.androidgap.api.WLActionReceiver;
import com.worklight.androidgap.api.WLInitWebFrameworkListener;
import com.worklight.androidgap.api.WLInitWebFrameworkResult;
import com.worklight.common.Logger;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CordovaActivity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoniApp extends CordovaActivity implements WLInitWebFrameworkListener, WLActionReceiver{
	
	private static final Logger logger = Logger.getInstance(GoniApp.class.getName());

    final Context ctx=this;
    final WLInitWebFrameworkListener wlInit = this;
    final String VERSIONNAME = "1.00";
    /**
     * The base comes from the "goni.urlbase" system property, with a default. Each endpoint path
     * is appended to it directly, so the base must end with a slash.
     */
    final String urlbase = System.getProperty("goni.urlbase", "http://dev-server.example/GoniDB/");


    public Boolean successfulControl;
    /**
     * Starts as an empty string and is replaced in onCreate by the telephony device ID. That ID
     * can be null, and a null value turns off every login post.
     */
    public String userDevice = "";
    public String DBVersion;
    public String userName;
    public ActionItem actionItem;
    
    /**
     * getLogins fills this list on a worker thread, and GetLogins.onPostExecute reads it on the UI
     * thread. AsyncTask runs doInBackground to completion before onPostExecute, which orders those
     * two accesses.
     */
    public ArrayList<LoginItem> loginItemList = new ArrayList<LoginItem>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WL.createInstance(this);
        WL.getInstance().showSplashScreen(this);
        // Hides the splash screen after 5000 ms whether or not web initialization has finished.
        // The 1000 ms tick is unused.
        new CountDownTimer(5000, 1000) {
            public void onTick(long millisUntilFinished) {
            }
            public void onFinish() {
                // hide the splash screen once the timer runs out
                initialize();
            }
        }.start();
        // The result arrives in onInitWebFrameworkComplete through wlInit, which is this activity.
        WL.getInstance().initializeWebFramework(this, wlInit);
        
        // Needed so that onActionReceived gets the actions sent from JavaScript.
        WL.getInstance().addActionReceiver(this);
        
        TelephonyManager tManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    	userDevice = tManager.getDeviceId();

    }

    /**
     * hides the splash screen shown in onCreate
     */
    public void initialize(){
        WL.getInstance().hideSplashScreen();
    }
    
    
    @Override
	public void onResume(){
    	super.onResume();
    	 
    	System.out.println("thisisanaction app resumed");
    	// userName stays null until the first "userData" action, so resuming before that posts
    	// nothing.
    	if(userDevice != null && userName != null){
    	    new PostLogins().execute("true");
    	}
    	
    	
    }
    
    @Override
	public void onStop(){
    	super.onStop();
    	
    	System.out.println("thisisanaction app stopped");
    	if(userDevice != null && userName != null){
    	    // Sends "false" so the server records a logout while the activity is not visible.
    	    new PostLogins().execute("false");
    	}
    	
    }

    /**
     * after the web resources are loading, this method is called from the Worklight Framework
     * @param wlInitWebFrameworkResult - progress resource
     */
    @Override
    public void onInitWebFrameworkComplete(WLInitWebFrameworkResult wlInitWebFrameworkResult) {
        if (wlInitWebFrameworkResult.getStatusCode() == WLInitWebFrameworkResult.SUCCESS) {
            // The javascript resources were loaded successfully
            super.loadUrl(WL.getInstance().getMainHtmlFilePath());
        } else {

            // Shows a dialog that cannot be cancelled. Its only button finishes the activity, so
            // the app cannot continue without its web resources.
            handleWebFrameworkInitFailure(wlInitWebFrameworkResult);
        }
    }

    private void handleWebFrameworkInitFailure(WLInitWebFrameworkResult wlInitWebFrameworkResult) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setNegativeButton(R.string.close,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                });
        alertDialogBuilder.setTitle(R.string.error);
        alertDialogBuilder.setMessage(wlInitWebFrameworkResult.getMessage());

        alertDialogBuilder.setCancelable(false).create().show();
    }
    
    /* (non-Javadoc)
     * @see com.worklight.androidgap.api.WLActionReceiver#onActionReceived(java.lang.String, org.json.JSONObject)
     */
    @Override
    public void onActionReceived(String action, JSONObject properties) {
    	
    	if(action.equals("userData")){
    		 
    		try {
				System.out.println("thisisanaction system action: " + properties.getString("userproperty"));
				
				// If "userproperty" is missing, getString throws, userName keeps its old value and
				// no requests are sent.
				userName = properties.getString("userproperty");
				
				if(userDevice != null && userName != null){
		    	    // On current platforms, AsyncTask.execute runs tasks one after another on a
		    	    // shared background executor. This means the login post completes before
		    	    // GetLogins fetches the sessions, so the fetch can include this login.
		    	    new PostLogins().execute("true");
		    	    new GetLogins().execute("");
		    	}

			} catch (JSONException e) {
				e.printStackTrace();
			}
    	}
    	else if(action.equals("userAction")){
    		 
    		try {
    			// If any of the three properties is missing, getInt throws and no action is
    			// posted.
    			actionItem = new ActionItem(properties.getInt("actionproperty"),
    							properties.getInt("jointproperty"),
    							properties.getInt("motionproperty"));
    			
    			new PostAction().execute(actionItem);
    			
    			
			} catch (JSONException e) {
				e.printStackTrace();
			}
    	}
    	else if(action.equals("freeData")){
    		System.out.println("thisisanaction app got free data");
    		createFreeAlert();	
    	}

    }
	
		
	/**
	 * Makes a blocking HTTP call, so it must run off the main thread, as PostLogins does. It posts
	 * the device ID, isLogin ("true" or "false") and username as form fields. Failures are only
	 * printed.
	 */
	public void postLogins(String isLogin){
	    String url = urlbase + "AddDevice/PostDevice";
	    HttpClient httpclient = new DefaultHttpClient();
	    HttpPost httppost = new HttpPost(url);
	
	    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	
	    nameValuePairs.add(new BasicNameValuePair("deviceID", userDevice));
	    nameValuePairs.add(new BasicNameValuePair("isLogin", isLogin));
	    nameValuePairs.add(new BasicNameValuePair("username", userName));
	    
	    try{
	        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	
	        HttpResponse response = httpclient.execute(httppost);
	        // BasicResponseHandler throws for status codes of 300 and above, which lands in the
	        // catch below.
	        String responseStr = new BasicResponseHandler().handleResponse(response);
	        
	        System.out.println("thisisanaction system action: " + responseStr);

	        
	    } catch(Exception e) {
	        System.out.println("CATCHING ERROR: " + e);
	    }
	}
		
	/**
	 * Fetches every session row for userName and rebuilds loginItemList, keeping only the rows
	 * from other devices. Like postLogins, it blocks and must run in a background task.
	 */
	public void getLogins(){
	    String url = urlbase + "Device/GetDevices";
	    HttpClient httpclient = new DefaultHttpClient();
	    HttpPost httppost = new HttpPost(url);
	
	    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	    nameValuePairs.add(new BasicNameValuePair("username", userName));
	    
	    try{
	        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	
	        HttpResponse response = httpclient.execute(httppost);
	        String responseStr = new BasicResponseHandler().handleResponse(response);
	        
	        System.out.println("thisisanaction system action: " + responseStr);
	        
	        
	        // try parse the string to a JSON array
	        
			JSONArray loginArray = new JSONArray(responseStr);
			
			// The list is cleared only after the response parses as an array. A failed request
			// leaves the previous list in place, and a bad row partway through leaves a partial
			// list.
			loginItemList.clear();

			// loop for each item
			for (int i = 0; i < loginArray.length(); i++) {

				JSONObject login = loginArray.getJSONObject(i);
				
				int LoginInformationID = login.getInt("LoginInformationID");
				String DeviceID = login.getString("DeviceID");
				// Removes every character except digits and dots. For example, "/Date(1500)/"
				// becomes "1500". A JSON null read by getString gives "null", which becomes ""
				// here.
				String LoginTime = login.getString("LoginTime").replaceAll("[^\\d.]", ""); 
				String LogoutTime = login.getString("LogoutTime").replaceAll("[^\\d.]", "");
				String Username = login.getString("Username");
				
				// Rows for this device are skipped, so the limit counts only other devices.
				if(!DeviceID.equals(userDevice)){
					loginItemList.add(new LoginItem(LoginInformationID, DeviceID, LoginTime, LogoutTime, Username));
				}
				
			}
	        
	    } catch(Exception e) {
	        System.out.println("CATCHING ERROR: " + e);
	    }
	}

	public void postAction(ActionItem action){
	    String url = urlbase + "UserAction/PostAction";
	    HttpClient httpclient = new DefaultHttpClient();
	    HttpPost httppost = new HttpPost(url);
	
	    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	
	    // The platform release string, for example "4.4.2", sent with the model so the server can
	    // see which device and OS produced each action.
	    String deviceOS = android.os.Build.VERSION.RELEASE;
    	String deviceModel = getDeviceName();
		
	    nameValuePairs.add(new BasicNameValuePair("username", userName));
	    nameValuePairs.add(new BasicNameValuePair("userdevice", userDevice));
	    nameValuePairs.add(new BasicNameValuePair("model", deviceModel));
	    nameValuePairs.add(new BasicNameValuePair("os", deviceOS));
	    nameValuePairs.add(new BasicNameValuePair("phonetype", "Android"));
	    nameValuePairs.add(new BasicNameValuePair("actionid", String.valueOf(action.ActionID)));
	    nameValuePairs.add(new BasicNameValuePair("jointid", String.valueOf(action.JointID)));
	    nameValuePairs.add(new BasicNameValuePair("motionid", String.valueOf(action.MotionID)));
	    
	    
	    try{
	        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	
	        HttpResponse response = httpclient.execute(httppost);
	        String responseStr = new BasicResponseHandler().handleResponse(response);
	        
	        System.out.println("thisisanaction system action: " + responseStr);
	
	        
	    } catch(Exception e) {
	        System.out.println("CATCHING ERROR: " + e);
	    }
	}

	
	
	/**
	 * data[0] is the isLogin flag, "true" or "false", and is passed through to postLogins. The
	 * returned string is not used.
	 */
	public class PostLogins extends AsyncTask<String, Void, String> {
	    
	      @Override
	      protected String doInBackground(String... data) {
	
	            postLogins(data[0]);
	           return "";
	      }
	      
	      @Override
	      protected void onPostExecute(String text) {

	      }
	
	 }
	
	/**
	 * Fetches the sessions in the background, then decides on the UI thread whether the login
	 * limit has been exceeded.
	 */
	public class GetLogins extends AsyncTask<String, Void, String> {
	    
	      @Override
	      protected String doInBackground(String... data) {
	
	            getLogins();
	           return "";
	      }
	      
	      @Override
	      protected void onPostExecute(String text) {
	    	  
	    	  // With two or fewer other-device rows, the limit cannot be exceeded, so JavaScript
	    	  // is told "false" at once.
	    	  if(loginItemList.size() > 2){
	    		  ArrayList<LoginItem> testLoginList = new ArrayList<LoginItem>();
	    		  
	    		  for (LoginItem item : loginItemList) { 
	    			  
	    			  System.out.println("thisisanaction logout time: " +  item.LogoutTime);
	    			  
	    			  // A row counts as open when its logout time is empty, as a stripped null is,
	    			  // or when it logged in after its last logout. For example, login "2000" and
	    			  // logout "1000" counts as open, while login "1000" and logout "2000" counts
	    			  // as closed.
	    			  if(!item.LogoutTime.contains("null") && item.LogoutTime.length() >= 1){
	    				  
	    				  if(Long.valueOf(item.LoginTime) > Long.valueOf(item.LogoutTime)){
	    					  testLoginList.add(item);
	    				  }
	    			  }
	    			  else{
	    				  testLoginList.add(item);
	    			  }
	    			  
	    	      }
	    		  
	    		  // Only more than two open sessions on other devices triggers the alert.
	    		  // Otherwise "false" is sent to JavaScript.
	    		  if(testLoginList.size() > 2){
	    			  createAlert();
	    		  }
	    		  else{
	    			  WL.getInstance().sendActionToJS("false", new JSONObject());
	    		  }
	    		  
	    	  }
	    	  else{
	    		  WL.getInstance().sendActionToJS("false", new JSONObject());
	    	  }
	      }
	
	 }
	
	/**
	 * Posts one ActionItem in the background. data[0] must be present, and the result is ignored.
	 */
	public class PostAction extends AsyncTask<ActionItem, Void, String> {
	    
	      @Override
	      protected String doInBackground(ActionItem... data) {
	
	            postAction(data[0]);
	           return "";
	      }
	      
	      @Override
	      protected void onPostExecute(String text) {
	    	  
	    	  
	      }
	
	 }
	
	/**
	 * The dialog cannot be cancelled with back or an outside tap. AlertDialog buttons dismiss the
	 * dialog by default, so the empty Dismiss listener still closes it.
	 */
	public void createAlert(){
		
		AlertDialog.Builder loginAlert = new AlertDialog.Builder(ctx);

		loginAlert.setCancelable(false);
		loginAlert.setTitle("Can't Have more than 2 Devices Logged in at the same time");
		loginAlert.setMessage("");

		loginAlert.setPositiveButton("Dismiss", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
		    }
		});
		loginAlert.show();
	}
	
	/**
	 * Shown when JavaScript sends "freeData". Like createAlert, it can only be closed with its
	 * Dismiss button.
	 */
	public void createFreeAlert(){
		
		AlertDialog.Builder alert = new AlertDialog.Builder(ctx);

		alert.setCancelable(false);
		alert.setTitle("Only Shoulder Available in Free Version");
		alert.setMessage("");

		alert.setPositiveButton("Dismiss", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
		    	dialogInterface.dismiss();
		    }
		});
		alert.show();
	}
	
/**
 * One session row from the server. Its times are the digit-only strings produced in getLogins, and
 * LogoutTime may be empty.
 */
public class LoginItem{
		
		int LoginInformationID;
		String DeviceID;
		String LoginTime;
		String LogoutTime;
		String Username;
		
		public LoginItem(){
			
		}
		
		public LoginItem(int loginInformationID, String deviceID, String loginTime, String logoutTime, String username){
			this.LoginInformationID = loginInformationID;
			this.DeviceID = deviceID;
			this.LoginTime = loginTime;
			this.LogoutTime = logoutTime;
			this.Username = username;
		}
	}

	/**
	 * The three integer IDs of a user action, as read from the "userAction" properties and posted
	 * by postAction.
	 */
	public class ActionItem{
		
		int ActionID;
		int JointID;
		int MotionID;
		
		public ActionItem(){
			
		}
		
		public ActionItem(int actionID, int jointID, int motionID){
			this.ActionID = actionID;
			this.JointID = jointID;
			this.MotionID = motionID;
		}
	}
	
	
	/**
	 * Builds the model string for postAction. For example, manufacturer "samsung" with model
	 * "SM-G900" gives "Samsung SM-G900". A model that already starts with the manufacturer is
	 * returned alone, and that comparison is case-sensitive.
	 */
	public static String getDeviceName() {
	  String manufacturer = Build.MANUFACTURER;
	  String model = Build.MODEL;
	  if (model.startsWith(manufacturer)) {
	    return capitalize(model);
	  } else {
	    return capitalize(manufacturer) + " " + model;
	  }
	}
	
	
	/**
	 * Uppercases only the first character. For example, "htc" becomes "Htc", while null or empty
	 * input gives "".
	 */
	private static String capitalize(String s) {
	  if (s == null || s.length() == 0) {
	    return "";
	  }
	  char first = s.charAt(0);
	  if (Character.isUpperCase(first)) {
	    return s;
	  } else {
	    return Character.toUpperCase(first) + s.substring(1);
	  }
	} 

}
