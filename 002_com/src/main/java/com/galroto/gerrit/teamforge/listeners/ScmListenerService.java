/*
 * JAX-RPC service that reports the listener endpoint address and hands out ScmListener stubs,
 * either for its configured address or a given URL.
 */
package com.galroto.gerrit.teamforge.listeners;

import java.net.URL;

import javax.xml.rpc.Service;
import javax.xml.rpc.ServiceException;

public abstract interface ScmListenerService
  extends Service
{
  public abstract String getScmListenerAddress();
  
  public abstract ScmListener getScmListener()
    throws ServiceException;
  
  public abstract ScmListener getScmListener(URL portAddress)
    throws ServiceException;
}
