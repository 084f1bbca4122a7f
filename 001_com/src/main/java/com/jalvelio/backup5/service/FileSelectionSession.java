/*
 * Holds the server-side state of one remote file selection session. A single local filter manager
 * is shared by the selection model, directory info and filter adapters, and each adapter is
 * wrapped in an Invoker that dispatches remote calls to it. When the session is invalidated,
 * preInvalidate saves the backup set and drops the adapters and their invokers.
 */
package com.jalvelio.backup5.service;

import com.renterex.fileutils.DirInfoLocalRpcAdapter;
import com.renterex.fileutils.filters.FilterManager;
import com.renterex.fileutils.filters.FilterManagerLocal;
import com.renterex.fileutils.filters.FilterManagerLocalRpcAdapter;
import com.renterex.gui.JFileSelectModelImp;
import com.renterex.gui.JFileSelectModelLocalRPCAdapter;
import com.renterex.remote.BackupSelectionRPCAdapter;

import org.apache.xmlrpc.Invoker;

public class FileSelectionSession extends Session
{
    Invoker modelInvoker;
    Invoker dirInfoInvoker;
    Invoker filterManagerInvoker;
    /**
     * Invoker for BackupSelectionRPCAdapter
     */
    Invoker selectionInvoker;

    private JFileSelectModelLocalRPCAdapter modelAdapter;

    private FilterManagerLocalRpcAdapter filterManagerAdapter;
    private DirInfoLocalRpcAdapter dirInfoAdapter;

    private FilterManagerLocal filterManager;

    /** Creates a new instance of FileSelectionSession */
    FileSelectionSession( ) {
        super( 600000 ); // 10 minutes
        // Created first, because each adapter built below takes it.
        filterManager = FilterManager.createLocal();
        modelAdapter = new JFileSelectModelLocalRPCAdapter( getFilterManager() );
        modelInvoker = new Invoker( modelAdapter );
        // Takes the model adapter built just above, so the order of these steps matters.
        dirInfoAdapter = new DirInfoLocalRpcAdapter( modelAdapter,
                                                     getFilterManager() );
        dirInfoInvoker = new Invoker( dirInfoAdapter );
        filterManagerAdapter = new FilterManagerLocalRpcAdapter( getFilterManager()  );
        filterManagerInvoker = new Invoker( filterManagerAdapter );
        // This adapter gets the session itself. Its invoker and filterManager remain after
        // preInvalidate.
        selectionInvoker = new Invoker( new BackupSelectionRPCAdapter( this ) );
    }

    protected synchronized void preInvalidate( )
    {
        // The backup set is saved before the adapter is cleared. getModel must not be called after
        // this, because modelAdapter is then null.
        modelAdapter.saveBackupSet();
        modelAdapter = null;
        modelInvoker = null;
        dirInfoAdapter = null;
        dirInfoInvoker = null;
        filterManagerAdapter = null;
        filterManagerInvoker = null;
    }

    public JFileSelectModelImp getModel( )
    {
        return modelAdapter.getModel();
    }

    public FilterManagerLocal getFilterManager( )
    {
        return filterManager;
    }
    
}
