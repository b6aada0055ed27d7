/*
 * Tracks sign-in to an online account: the credentials, a three-value status, and account details
 * read from HTTPS response headers. signIn clears the SSL keystore, fetches account info with the
 * given credentials, then rebuilds the keystore from them; on success it stores the credentials
 * and starts bridges, otherwise it records the error and goes back to signed out. autoSignIn
 * repeats signIn on the calling thread, waiting on lock between tries, until it succeeds or
 * cancelAutoSignIn sets the cancel flag and wakes it. Status changes reach registered listeners,
 * and serialize/unserialize persist the auto flag, login and, only with auto sign-in on, the
 * password hash.
 */
package com.obmevel.wallcooler.core.account;

import com.obmevel.net.JxSocketAddress;
import com.obmevel.net.https.JxHttpsClientSocket;
import com.obmevel.net.https.JxSSLManager;
import com.obmevel.util.IntegerUtils;
import com.obmevel.util.StringUtils;
import com.obmevel.util.history.JxStatus;
import com.obmevel.util.xml.XMLUtils;
import com.obmevel.wallcooler.core.WallCoolerManager;
import com.obmevel.wallcooler.core.bridge.Bridge;

import java.util.Vector;

import org.apache.commons.httpclient.HttpMethod;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class VediviOnlineAccount
{
	public static final int STATUS_SIGNED_OUT	= 0;
	public static final int STATUS_SIGNING_IN	= 1;
	public static final int STATUS_SIGNED_IN	= 2;

	
	/**
	 * Starts signed out; it changes only through setStatus.
	 */
	private int				status					= STATUS_SIGNED_OUT;
	private String			login					= "";
	private String			passwordHash			= "";
	private boolean			autoSignIn				= true;
	private String			accountLabel			= "";
	private int				maxBandwidth			= -1;
	private JxStatus		lastSignInError			= null;
	private String			advertLabel				= null;
	private String			advertUrl				= null;
	
	/**
	 * Set by cancelAutoSignIn and read by the autoSignIn loop on another thread, so the loop ends
	 * after its current try or wait.
	 */
	private boolean			cancelRequested			= false;
	private boolean			autoSigningIn			= false;
	
	/**
	 * Pause between failed automatic tries; cancelAutoSignIn can cut it short through notifyAll on
	 * lock.
	 */
	private static final int RETRY_DELAY_MS	= 120000;
	private final Object lock			= new Object();

	private final Vector< VediviOnlineAccountListener > listeners	= new Vector< VediviOnlineAccountListener >();


	public void setLogin( String login ) { this.login = login; }
	public String getLogin() { return login; }

	public void setPasswordHash( String passwordHash ) { this.passwordHash = passwordHash; }
	public String getPasswordHash() { return passwordHash; }
	
	public void setAutoSignIn( boolean autoSignIn ) { this.autoSignIn = autoSignIn; }
	public boolean getAutoSignIn() { return autoSignIn; }

	public void setAdvertLabel( String advertLabel ) { this.advertLabel = advertLabel; }
	public String getAdvertLabel() { return advertLabel; }

	public void setAdvertUrl( String advertUrl ) { this.advertUrl = advertUrl; }
	public String getAdvertUrl() { return advertUrl; }
	
	public void setAccountLabel( String accountLabel ) { this.accountLabel = accountLabel; }
	public String getAccountLabel() { return accountLabel; }
	
	public void setMaxBandwidth( int maxBandwidth ) { this.maxBandwidth = maxBandwidth; }
	public int getMaxBandwidth() { return maxBandwidth; }
	
	private void setLastSignInError( JxStatus lastSignInError ) { this.lastSignInError = lastSignInError; }
	public JxStatus getLastSignInError() { return lastSignInError; }


	private void setStatus( int status, boolean fireEvent )
	{
		// Returning early when the status is unchanged keeps listeners from getting an event whose
		// old and new values match.
		int old = getStatus();
		if( old == status ) return;
		this.status = status;
		
		if( fireEvent ) fireBridgeListener_onStatusChanged( this, old, status );
	}
		
	
	public void refreshAccountInfo() { fetchAccountInfo( new JxStatus(), getLogin(), getPasswordHash() ); }
	private void fetchAccountInfo( JxStatus status, String login, String passwordHash )
	{
		JxHttpsClientSocket socket = new JxHttpsClientSocket();
		socket.getRequestInfo().setUserName( login );
		socket.getRequestInfo().setPassword( passwordHash );
		// The request sends the user name and password hash set above, and all fields below are
		// updated only if it succeeds; on failure the earlier advert, label and bandwidth values
		// stay.
		HttpMethod method = socket.getOnlineServerHostFromJsp( status, new JxSocketAddress() );
		if( status.isSuccess() )
		{
			setAdvertLabel( JxHttpsClientSocket.getHeaderValue( method, "WS_SCHEME_ADVERT_LABEL" ) );
			setAdvertUrl( JxHttpsClientSocket.getHeaderValue( method, "WS_SCHEME_ADVERT_URL" ) );

    		String label = JxHttpsClientSocket.getHeaderValue( method, "WS_SCHEME_LABEL" );
    		if( label != null ) setAccountLabel( label );
    		else setAccountLabel( "Unknown" );
    		
            String s = JxHttpsClientSocket.getHeaderValue( method, "WS_SCHEME_BANDWIDTH" );
            // The header is clamped: a value of 0 or less, or above 1048576, becomes -1, and
            // anything below 10240 is raised to it. For example "5000" gives 10240 and "2000000"
            // gives -1.
            int n = IntegerUtils.parseInt( s, 10, -1 );
            if( n <= 0 ) n = -1;
            else if( n < 10240 ) n = 10240;
            else if( n > 1048576 ) n = -1;
            setMaxBandwidth( n );
            
            Bridge b = WallCoolerManager.getDefaultInstance().getBridgeManager().getDefaultBridge();
            // Without a default bridge the limit is stored only in this object.
            if( b != null ) b.getSocketManager().getBandwidthManager().setMaxGeneralBandwidth( n );
		}
	}



	public JxStatus signIn( String login, String passwordHash )
	{
		// Fires SIGNING_IN at once, so listeners see it before the network call.
		setStatus( STATUS_SIGNING_IN, true );
		
		JxStatus status = new JxStatus();
		
		JxSSLManager sslManager = WallCoolerManager.getDefaultInstance().getHttpsProtocol().getSSLManager();
		// Cleared first, so a failed attempt never leaves the previous user's keystore loaded.
		sslManager.uninitializeKeystore();

		fetchAccountInfo( status, login, passwordHash );
		if( status.isSuccess() )
		{
			if( sslManager.initializeKeystore( login, passwordHash ) )
			{
				setLogin( login );
				setPasswordHash( passwordHash );
				// No event fires here, so a direct call to signIn does not tell listeners about
				// SIGNED_IN; autoSignIn fires that event itself.
				setStatus( STATUS_SIGNED_IN, false );
				
				WallCoolerManager.getDefaultInstance().getBridgeManager().checkDefaultBridge();
				WallCoolerManager.getDefaultInstance().getBridgeManager().autoStartBridges();
			}
			else status.initialize( "SIGNIN_STATUS_CREATE_KEYSTORE_FAILED", JxStatus.STATUS_CODE_ERROR, null );
		}
		
		if( status.isSuccess() ) setLastSignInError( null );
		else
		{
			setLastSignInError( status );
			setStatus( STATUS_SIGNED_OUT, true );
		}
		
		return status;
	}

	public boolean canAutoSignIn()
	{
		// True only when auto sign-in is on and StringUtils.getString yields non-null values for
		// both login and password hash.
		return getAutoSignIn() && StringUtils.getString( getLogin() ) != null && StringUtils.getString( getPasswordHash() ) != null;
	}
	
	
	public void autoSignIn()
	{
		// Reset at the start, so a cancel from an earlier run does not stop this one.
		cancelRequested = false;
		if( !getAutoSignIn() ) return;
		
		String login = StringUtils.getString( getLogin() );
		String passwordHash = StringUtils.getString( getPasswordHash() );
		if( login == null || passwordHash == null ) return;

		autoSigningIn = true;
		// Blocks the caller until sign-in succeeds or is cancelled; each failure is followed by a
		// wait of up to RETRY_DELAY_MS.
		while( !cancelRequested )
		{
			JxStatus status = signIn( login, passwordHash );
			if( status.isSuccess() )
			{
				autoSigningIn = false;
				fireBridgeListener_onStatusChanged( this, STATUS_SIGNING_IN, STATUS_SIGNED_IN );
				break;
			}
			
			if( cancelRequested )
			{
				autoSigningIn = false;
				setStatus( STATUS_SIGNED_OUT, true );
				break;
			}

			synchronized( lock )
			{
				// An interrupt only ends the wait early; the loop then tries again unless a cancel
				// was requested.
				try { lock.wait( RETRY_DELAY_MS ); } catch( InterruptedException e ) {}
			}
		}
		
		autoSigningIn = false;
	}
	
	
	public boolean isAutoSigningIn() { return autoSigningIn; }
	public void cancelAutoSignIn()
	{
		autoSigningIn = false;
		cancelRequested = true;
		synchronized( lock )
		{
			// Wakes an autoSignIn loop that is waiting, so it sees cancelRequested without waiting
			// out the full delay.
			lock.notifyAll();
			signOut();
			// signOut has already set the status to SIGNED_OUT, so getStatus() returns that value
			// and listeners get it as both old and new status.
			fireBridgeListener_onStatusChanged( this, getStatus(), STATUS_SIGNED_OUT );
		}
	}
	
	
	public void signOut()
	{
		// Bridges are stopped before the keystore is cleared.
		WallCoolerManager.getDefaultInstance().getBridgeManager().autoStopBridges();
		WallCoolerManager.getDefaultInstance().getHttpsProtocol().getSSLManager().uninitializeKeystore();
		setStatus( STATUS_SIGNED_OUT, true );
	}
	
	
	public int getStatus()
	{
		return status;
	}
	
	public boolean isSignedIn() { return getStatus() == STATUS_SIGNED_IN; }
	public boolean isSigningIn() { return getStatus() == STATUS_SIGNING_IN; }
	public boolean isSignedOut() { return getStatus() == STATUS_SIGNED_OUT; }
	public boolean isInitialized() { return( StringUtils.getString( login ) != null && StringUtils.getString( passwordHash ) != null ); }
	
	
	
	public void addListener( VediviOnlineAccountListener listener )
	{
		synchronized( listeners )
		{
			if( !listeners.contains( listener ) ) listeners.addElement( listener );
		}
	}

	public void removeListener( VediviOnlineAccountListener listener )
	{
		synchronized( listeners )
		{
			if( listeners.contains( listener ) ) listeners.removeElement( listener );
		}
	}

	

	public void fireBridgeListener_onStatusChanged( VediviOnlineAccount onlineAccount, int oldStatus, int newStatus )
	{
		// Taking a copy lets listeners add or remove themselves during the callback without
		// affecting this loop.
		VediviOnlineAccountListener[] all = listeners.toArray( new VediviOnlineAccountListener[ 0 ] );
		for( int i = 0; i < all.length; ++i )
		{
			VediviOnlineAccountListener listener = all[ i ];
			listener.onStatusChanged( this, oldStatus, newStatus );
		}
	}

	
	
	
	
	
	
	
	//implementation for xml persitence
	public static final String XML_TAG_ROOT					= "OnlineAccount";
	public static final String XML_ATTR_AUTO_SIGN_IN		= "AutoSignIn";
	public static final String XML_ATTR_LOGIN				= "Cred1";
	public static final String XML_ATTR_PASSWORD			= "Cred2";
	
	
	
	
    /**
     * The password hash is written only when auto sign-in is on, so saving with it off drops the
     * stored hash.
     */
    public void serialize( Document doc, Element e )
    {
    	XMLUtils.setBooleanAttribute( e, XML_ATTR_AUTO_SIGN_IN, getAutoSignIn() );
    	
    	String s;
    	s = StringUtils.getString( getLogin() );
    	if( s != null ) e.setAttribute( XML_ATTR_LOGIN, s );
    	
    	s = StringUtils.getString( getPasswordHash() );
    	if( getAutoSignIn() && s != null ) e.setAttribute( XML_ATTR_PASSWORD, s );
    }
    
    
    public void unserialize( Document doc, Element e )
    {
    	// If the attribute is missing, the current auto setting is kept.
    	setAutoSignIn( XMLUtils.getBooleanAttribute( e, XML_ATTR_AUTO_SIGN_IN, getAutoSignIn() ) );
    	
    	String s;
    	s = StringUtils.getString( e.getAttribute( XML_ATTR_LOGIN ) );
    	if( s != null )	setLogin( s );
    	
    	// The password is read only with auto sign-in on, and setPasswordHash is called even when
    	// the result is null, which overwrites any hash held before.
    	if( getAutoSignIn() && getLogin() != null )
    	{
    		s = StringUtils.getString( e.getAttribute( XML_ATTR_PASSWORD ) );
    		setPasswordHash( s );
    	}
    }
    

    public String getRootNodeName() { return XML_TAG_ROOT; }
	
}
