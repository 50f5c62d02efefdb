/*
 * Chooses the backend environment (Test, Demo or Live) and the matching backend URL and PayPal
 * settings in the constructor, from the device accounts and the stored choice. An email account in
 * the company.example domain or found in PRIVILEGED_USERS grants debug rights and forces Test;
 * otherwise the stored type, defaulting to Live, is used. changeTo stores a new type and re-inits
 * the app's API with the new URL, so it needs EldanoApp.getApi to return the API.
 */
package com.eldano.merchant;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Patterns;

import com.eldano.backend.rest.RESTSettings;
import com.eldano.model.ConfigType;

import java.util.regex.Pattern;

public class EldanoConfig
{
	private static String TAG = "EldanoConfig";
	private static String FILENAME = "com.eldano.merchant.app_config";
	private static String CONFIG_TYPE = "configType";

	// accounts that get debug rights in addition to the company domain
	private static String PRIVILEGED_USERS = "user1@mail.example, user2@mail.example, user3@mail.example";
	
	protected EldanoConfig(EldanoApp app)
	{
		this.eldanoApp = app;

		Context context = app.getApplicationContext();
		
		this.backendUrlLive = context.getString(R.string.backend_live_php_url);
		this.backendUrlDemo = context.getString(R.string.backend_demo_php_url);
		this.backendUrlTest = context.getString(R.string.backend_test_php_url);
		
		this.paypalSandboxReceiverEmail = context.getString(R.string.paypal_sandbox_receiver_email);
		this.paypalSandboxClientId = context.getString(R.string.paypal_sandbox_client_id);
		
		this.paypalProductionReceiverEmail = context.getString(R.string.paypal_production_receiver_email);
		this.paypalProductionClientId = context.getString(R.string.paypal_production_client_id);

		this.cfgPersistence = context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
		// One editor is created here and reused by every changeTo call.
		this.editorPreferences = cfgPersistence.edit();
		
		String sFinishOnLogout = context.getString( R.string.finishOnLogout );
		// Boolean.parseBoolean gives true only for "true" in any letter case; any other resource
		// text yields false, replacing the field's default of true.
		this.finishOnLogout = Boolean.parseBoolean( sFinishOnLogout );
		
		this.hasDebugRights = false;
        Pattern emailPattern = Patterns.EMAIL_ADDRESS; // API level 8+
        // Reads every account on the device; only names matching the email pattern are considered,
        // and the loop stops at the first one that grants rights.
        Account[] accounts = AccountManager.get(context).getAccounts();
        for (Account account : accounts) 
        {
        	if (emailPattern.matcher(account.name).matches()) 
            {
	        	String possibleEmail = account.name;
	        	String possibleDomain = possibleEmail.substring(possibleEmail.lastIndexOf("@") + 1);
	        	if(possibleDomain.equals("company.example"))
	        	{
	        		this.hasDebugRights = true;
	        		break;
	        	}
	        	else if(PRIVILEGED_USERS.contains(possibleEmail))
	        	{
	        		// Reached when String.contains finds the address anywhere within the whole
	        		// comma-separated PRIVILEGED_USERS string.
	        		this.hasDebugRights = true;
	        		break;
	        	}
            }
        }

		// use test config if user has debug rights
		if(this.hasDebugRights)
		{
			// Debug rights override any stored choice, so a type saved by changeTo is not used on
			// later starts for these users.
			this.configType = ConfigType.Test;
		}
		else
		{
			// Without a stored value the default is Live's integer value.
			int iConfigType = this.cfgPersistence.getInt(CONFIG_TYPE, ConfigType.Live.getValue());
			this.configType = ConfigType.fromInteger(iConfigType);
		}

		String url = "";
		String paypalReceiverEmail = "";
		String paypalEnvironment = "";
		String paypalClientId = "";

		switch (this.configType)
		{
			case Test:
				url = this.backendUrlTest;
				paypalReceiverEmail = paypalSandboxReceiverEmail;
				// Test and Demo share the sandbox PayPal settings; only Live uses production.
				paypalEnvironment = "sandbox";
				paypalClientId = paypalSandboxClientId;
				break;
			case Demo:
				url = this.backendUrlDemo;
				paypalReceiverEmail = paypalSandboxReceiverEmail;
				paypalEnvironment = "sandbox";
				paypalClientId = paypalSandboxClientId;
				break;
			case Live:
				url = this.backendUrlLive;
				paypalReceiverEmail = paypalProductionReceiverEmail;
				paypalEnvironment = "live";
				paypalClientId = paypalProductionClientId;
				break;
			// A type matching no case leaves url and all PayPal values as the empty strings set
			// above.
			default:
				// unknown
				break;
		}

		this.backendUrl = url;
		this.paypalReceiverEmail = paypalReceiverEmail;
		this.paypalEnvironment = paypalEnvironment;
		this.paypalClientId = paypalClientId;
	}
	
	public String getBackendUrl()
	{
		return this.backendUrl;
	}
	
	public boolean shouldFinishOnLogout()
	{
		return this.finishOnLogout;
	}
	
	public boolean hasDebugRights()
	{
		return this.hasDebugRights;	
	}
	
	public ConfigType getConfigType()
	{
		return this.configType;	
	}
	
	public String getPaypalReceiverEmail()
	{
		return this.paypalReceiverEmail;
	}
	
	public String getPaypalEnvironment()
	{
		return this.paypalEnvironment;
	}
	
	public String getPaypalClientId()
	{
		return this.paypalClientId;
	}
	
	public void changeTo(ConfigType type)
	{
		this.configType = type;
		
		this.editorPreferences.putInt(CONFIG_TYPE, this.configType.getValue());
		// commit writes synchronously, so the choice is stored before the API is re-inited.
		this.editorPreferences.commit();
		
		String url = "";
		switch (this.configType)
		{
		case Test:
			url = this.backendUrlTest;
			break;
		case Demo:
			url = this.backendUrlDemo;
			break;
		case Live:
			url = this.backendUrlLive;
			break;
		default:
			// unknown
			break;
		}
		// Only backendUrl is recomputed; the PayPal fields keep the values chosen in the
		// constructor.
		this.backendUrl = url;
		RESTSettings webSettings = new RESTSettings();
		webSettings.setServerHostname(this.backendUrl);
		// The API object is created in initializeNetwork, after this config, so a call made before
		// that finds getApi returning null.
		this.eldanoApp.getApi().init(webSettings);
	}

	private String backendUrlLive = "";
	private String backendUrlDemo = "";
	private String backendUrlTest = "";
	private String backendUrl = "";
	
	private String paypalSandboxReceiverEmail;
	private String paypalSandboxClientId;
	private String paypalProductionReceiverEmail;
	private String paypalProductionClientId;
	private String paypalReceiverEmail;
	private String paypalEnvironment;
	private String paypalClientId;
	
	private boolean finishOnLogout = true;
	
	private ConfigType configType;
	
	private boolean hasDebugRights = false;
	
	private SharedPreferences cfgPersistence;
    private SharedPreferences.Editor editorPreferences;
    
    private EldanoApp eldanoApp;
}
