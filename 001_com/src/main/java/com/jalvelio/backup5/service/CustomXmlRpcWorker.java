/*
 * Wraps the XML-RPC worker so that, unless localOnly is true, both execute entry points check the
 * user name and password first and throw AuthenticationFailed before any handler runs. The check
 * only rejects an empty user name or an empty password.
 */
package com.jalvelio.backup5.service;

import java.io.InputStream;

import org.apache.xmlrpc.AuthenticationFailed;
import org.apache.xmlrpc.XmlRpcContext;
import org.apache.xmlrpc.XmlRpcHandlerMapping;
import org.apache.xmlrpc.XmlRpcWorker;

/**
 * Worker that requires a user name and password on every request
 * unless it is set to local only.
 */
public class CustomXmlRpcWorker extends XmlRpcWorker {
    private boolean localOnly = false;
    
    public CustomXmlRpcWorker( XmlRpcHandlerMapping mapping ) {
        super( mapping );
    }

    public CustomXmlRpcWorker( XmlRpcHandlerMapping mapping, boolean localOnly ) {
        super( mapping );
        this.localOnly  = localOnly;
    }

    public byte[] execute(InputStream pInput, String pUserName, String pPassword) {
        // localOnly comes from the constructor and is false with the one-argument form, so by
        // default every request is checked.
        if( !localOnly )
            authenticate( pUserName, pPassword );
        return super.execute( pInput, pUserName, pPassword );
    }
    
    public byte[] execute(InputStream pInput, XmlRpcContext pContext) {
        if( !localOnly )
            authenticate( pContext.getUserName(), pContext.getPassword());
        return super.execute( pInput, pContext );
    }

    private void authenticate( String userName, String password )
    {
        // Example: user "admin" with password "" fails, while any two non-empty strings pass.
        if( userName.equals("") || password.equals("") )
            throw new AuthenticationFailed();
    }
}
