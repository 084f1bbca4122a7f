/*
 * Lets the XML-RPC server build a fresh worker for each request when noPool is set, instead of
 * taking a pooled one. Every worker it creates gets the current localOnly flag, which decides
 * whether CustomXmlRpcWorker checks credentials.
 */
package com.jalvelio.backup5.service;

import org.apache.xmlrpc.XmlRpcServer;
import org.apache.xmlrpc.XmlRpcWorker;

/**
 * See CustomXmlRpcWorker
 */
public class CustomXmlRpcServer extends XmlRpcServer
{
    private boolean noPool = false;
    private boolean localOnly = false;
    
    protected XmlRpcWorker getWorker() {
        if( noPool )
            return createWorker();
        else
            return super.getWorker();

    }
    protected XmlRpcWorker createWorker() {
        // The flag is read when each worker is built, so setLocalOnly only affects workers created
        // afterwards.
        return new CustomXmlRpcWorker( getHandlerMapping(), localOnly );
    }

    public void setNoPool( boolean np )
    {
        noPool  = np;
    }

    public void setLocalOnly( boolean lo )
    {
        localOnly  = lo;
    }

}
