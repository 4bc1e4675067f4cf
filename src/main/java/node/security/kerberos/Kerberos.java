/*
 * Wraps the Java Kerberos login and GSS-API calls so a service can check an HTTP "Negotiate"
 * header and produce new Negotiate tokens. The static block sets the JAAS and krb5 config paths
 * before any login runs. The public methods log in through a JAAS entry to get a Subject, then
 * build a GSS context under that Subject with getGSSContext. verifyAuthHeader accepts a client
 * token and returns the client's principal name. getDelegateCreds accepts a client token and uses
 * the delegated credential to make a token for another service. Failures are caught and turned
 * into null returns throughout.
 */
package node.security.kerberos;

import java.io.IOException;
import java.security.PrivilegedAction;
import java.security.PrivilegedExceptionAction;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginContext;
import javax.xml.bind.DatatypeConverter;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * General Class, abstracting of the authentication/authorization Standard Kerberos.
 * Very Basic Implementation, Only Implemented most important features.
 * 
 * No need to set system properties of krb5.conf and login.conf in Application 
 */
public class Kerberos 
{
    /**
     * Runs once when the class loads, so these paths are set before the first LoginContext is
     * built; both are relative names, resolved against the process's working directory.
     */
    static 
    {
        System.setProperty("java.security.krb5.conf", "krb5.conf");
        System.setProperty("java.security.auth.login.config", "login.conf");
    }
    
    /**
     * Logs in with the named entry from login.conf and returns the authenticated Subject, or null
     * if the entry is missing or the login fails.
     */
    private static Subject login(String loginModule) 
    {
        try 
        {
            LoginContext loginContext = new LoginContext(loginModule);
            loginContext.login();
            return loginContext.getSubject();
            
        } 
        catch (Exception e)
        {
            return null;
        }
    }
    
    /**
     * Same as the one-argument login, but the given handler supplies any prompts the login module
     * asks for.
     */
    private static Subject login(String loginModule, CallbackHandler handler) 
    {
        try {
            LoginContext loginContext = new LoginContext(loginModule, handler);
            loginContext.login();
            return loginContext.getSubject();            
        } 
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Uses Kerberos.class.getName() as the login.conf entry name, so that file needs an entry
     * named after this class's fully qualified name.
     */
    public static Subject login(final String username, final String password) 
    {
        try 
        {
            LoginContext loginContext = new LoginContext( Kerberos.class.getName(), new CallbackHandler() 
            {
                @Override
                public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException 
                {
                    // Answers each name and password prompt from the given arguments; any other
                    // callback type throws, which fails login() and makes this method return null.
                    for(int i = 0; i < callbacks.length; i++) 
                    {
                        if(callbacks[i] instanceof NameCallback) 
                        {
                            NameCallback cb = (NameCallback)callbacks[i];
                            cb.setName(username);
                        } 
                        else if(callbacks[i] instanceof PasswordCallback) 
                        {
                            PasswordCallback cb = (PasswordCallback)callbacks[i];
                            // Copies the password into a new char array because PasswordCallback
                            // takes a char[] rather than a String.
                            char[] passwd = new char[password.length()];
                            password.getChars(0, passwd.length, passwd, 0);
                            cb.setPassword(passwd);
                        } 
                        else 
                        {
                            throw new UnsupportedCallbackException(callbacks[i]);
                        }
                    }
                }
            });
            loginContext.login();
            return loginContext.getSubject();
        } 
        
        catch (Exception e)
        {
        	return null;
        }
    }
    
    /**
     * Builds an acceptor context: the one-argument createContext takes only this side's credential
     * and waits for the peer's token. mode is one of the GSSCredential usage constants and decides
     * whether the credential may accept, initiate or both.
     */
    public static GSSContext getGSSContext(Subject subject, final int mode) 
    {
        final GSSManager manager = GSSManager.getInstance();

        PrivilegedExceptionAction<GSSCredential> action = new PrivilegedExceptionAction<GSSCredential>()  
        {

            public GSSCredential run() throws GSSException
            {
            	// A null name asks for the default principal, which doAs resolves from the
            	// Subject's Kerberos credentials; 28800 seconds is an eight-hour lifetime.
            	return manager.createCredential(null, 28800, new Oid("1.2.840.113554.1.2.2"), mode);
            }
        };
        
        try 
        {
            GSSCredential credential = Subject.doAs(subject, action);
            return manager.createContext(credential);
        } 
        
        catch (Exception e) 
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the client principal named in a "Negotiate <base64>" header, or null. If login or
     * getGSSContext returned null, the null context fails inside the try, so the method also
     * returns null.
     */
    public static String verifyAuthHeader(String loginModule, String authHeader)
    {
        Subject subject = login(loginModule);

        GSSContext context = getGSSContext(subject, GSSCredential.ACCEPT_ONLY);      
        
        try 
        {
            // Inside the try, so a header without "Negotiate " yields null too.
            String header = authHeader.split("Negotiate ")[1];
            byte[] token = DatatypeConverter.parseBase64Binary(header);
            // Only one token is processed and the reply token this returns is dropped, so no
            // response goes back to the client.
            context.acceptSecContext(token, 0, token.length);
            return context.getSrcName().toString();
        } 
        catch (Exception e) 
        {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * Accepts the client's token, then uses the credential the client delegated to build a token
     * for serverName. The result is bare base64 with no "Negotiate " prefix, or null on any
     * failure.
     */
    public static String getDelegateCreds(String loginModule, String authHeader, String serverName)
    {
        Subject subject = login(loginModule);

        GSSContext context = getGSSContext(subject, GSSCredential.INITIATE_AND_ACCEPT);        

        try 
        {
            String header = authHeader.split("Negotiate ")[1];
            byte[] token = DatatypeConverter.parseBase64Binary(header);
            context.acceptSecContext(token, 0, token.length);

            // Null when the client delegated nothing; a null initiator credential would fall back
            // to the service's own, so the backend would see the service and not the user.
            GSSCredential delegatedCreds = context.getDelegCred();
            if (delegatedCreds == null)
            {
                return null;
            }
            
            return Kerberos.createAuthHeader(subject, delegatedCreds, serverName);
        } 
        catch (Exception e) 
        {
            e.printStackTrace();
        }
        
        return null;
    }

	/**
	 * Logs in with the named entry, then under that Subject starts a context as userName toward
	 * serverName and returns the first token as base64.
	 */
	public static String createAuthHeader(String loginModule, String userName, String serverName) {
	    Subject subject = login(loginModule);
	    // The context built here is not kept; run() builds its own credential and context.
	    getGSSContext(subject, GSSCredential.INITIATE_ONLY);

	    try
	    {
	    	PrivilegedAction<String> action = new PrivilegedAction<String>() 
	    	{
				
				public String run()
				{
					try 
					{
						GSSManager manager = GSSManager.getInstance();
						// Create a GSSName out of the client's name
						GSSName clientName = manager.createName(
						    userName, GSSName.NT_USER_NAME);

						// Create a GSSCredential for the client
						GSSCredential clientCred = manager.createCredential(
						    clientName,
						    28800,
						    new Oid("1.2.840.113554.1.2.2"),
						    GSSCredential.INITIATE_ONLY);

						// Create a GSSName out of the server's name
						GSSName server = manager.createName(
						    serverName,
						    GSSName.NT_HOSTBASED_SERVICE);

						//create context
						GSSContext newContext = manager.createContext(
						    server,
						    new Oid("1.2.840.113554.1.2.2"),
						    clientCred,
						    GSSContext.DEFAULT_LIFETIME);


						// Delegation is requested so the receiving service gets this client's
						// credential, as getDelegateCreds expects.
						newContext.requestMutualAuth(true);  // Mutual authentication
						newContext.requestConf(false);  // No confidentiality
						newContext.requestInteg(true);  // Integrity
						newContext.requestCredDeleg(true); // create delegation

						//first context
						byte[] outToken = newContext.initSecContext(new byte[0], 0, 0);
						return DatatypeConverter.printBase64Binary(outToken);
					} 
					catch (Exception e) 
					{
						e.printStackTrace();
						return null;
					}
				}
			}; 
			// Either catch block yields null: the inner one when a GSS call fails, the outer one
			// when doAs itself throws.
			return Subject.doAs(subject, action);
	    }
	    catch (Exception e) 
	    {
		    e.printStackTrace();
		}
	    return null;
	}

    /**
     * Same header parsing as the public verifyAuthHeader, but returns the delegated credential;
     * errors are swallowed without a trace, and the result is null when nothing was delegated.
     */
    private static GSSCredential verifyAuthHeader(GSSContext context, String authHeader)
    {
        try 
        {
            String header = authHeader.split("Negotiate ")[1];
            byte[] token = DatatypeConverter.parseBase64Binary(header);
            context.acceptSecContext(token, 0, token.length);

            return context.getDelegCred();
        } 
        catch (Exception e) 
        {
        }
        return null;
    }

    /**
     * Takes the name from the delegated credential, not from the context's source name. With no
     * delegation getDelegCred is null, getName throws, and the method returns null.
     */
    private static String getLoggedInUser(GSSContext context, String authHeader)
    {
        try 
        {
            String header = authHeader.split("Negotiate ")[1];
            byte[] token = DatatypeConverter.parseBase64Binary(header);
            context.acceptSecContext(token, 0, token.length);

            GSSCredential incomingCreds = context.getDelegCred();
            return incomingCreds.getName().toString();
        } 
        catch (Exception e) 
        {

        }
        return null;
    }

    /**
     * Initiates toward servicePrincipal with a credential that already exists, usually one
     * delegated by a client, running under subject. Unlike the public overload it does not request
     * further delegation.
     */
    private static String createAuthHeader(Subject subject, final GSSCredential user, 
										    		final String servicePrincipal) 
    {
        PrivilegedAction<String> action = new PrivilegedAction<String>() 
        {
            public String run() 
            {
                GSSManager manager = GSSManager.getInstance();
                try 
                {
                    // NT_HOSTBASED_SERVICE expects the "service@host" form, so callers must pass
                    // the principal that way.
                    GSSName serverName = manager.createName(servicePrincipal,
                    			GSSName.NT_HOSTBASED_SERVICE);
                    GSSContext context = manager.createContext(serverName,
                                new Oid("1.2.840.113554.1.2.2"), user,
                                GSSContext.DEFAULT_LIFETIME);
                    context.requestMutualAuth(true);
                    context.requestConf(false);
                    context.requestInteg(true);


                    byte[] outToken = context.initSecContext(new byte[0], 0, 0);
                    return DatatypeConverter.printBase64Binary(outToken);
                } 
                catch (Exception e) 
                {
                    e.printStackTrace();
                    return null;
                }
            }
        };
        return Subject.doAs(subject, action);
    }
}
