package com.gallabex.report.ooservice;

import com.gallabex.report.oo.OpenOfficeProxy;

import java.rmi.Remote;

/**
 * Interface for use within the RMI context.
 */
public interface IOOServiceManager extends Remote, OpenOfficeProxy {
}
