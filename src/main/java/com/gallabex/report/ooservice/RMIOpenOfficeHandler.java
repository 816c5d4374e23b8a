package com.gallabex.report.ooservice;

import com.gallabex.report.oo.OpenOfficeProxy;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.logging.Logger;

public class RMIOpenOfficeHandler extends UnicastRemoteObject implements OpenOfficeProxy {
	private static final Logger log = Logger.getLogger("global");
	
	private static final long serialVersionUID = 1L;

	private OOServiceManager ooServiceManager = null;

	/**
	 * The UnicastRemoteObject constructor exports this object; it is exported again with the
	 * filter of {@link HttpOpenOfficeHandler}, so calls may carry a job and nothing else. It accepts
	 * remote calls as soon as it is constructed.
	 */
	protected RMIOpenOfficeHandler(OOServiceManager ooServiceManager) throws RemoteException {
		super();
		unexportObject(this, true);
		exportObject(this, 0, HttpOpenOfficeHandler.JOB_FILTER);

		// Speichere den serviceManager fuer den konkreten Aufruf
		this.ooServiceManager = ooServiceManager;
	}

	@Override
	public byte[] prepareDocument(OOJob ooJob) throws Exception {
		// getClientHost works only inside a remote call.
		log.info("RMI-Call from " + getClientHost() + " to convert ooJob, forwarding to ooServiceManager");
		return ooServiceManager.prepareDocument(ooJob);
	}

}
