/*
 * Stand-in for the service agent program's managed service interface (not available here): a
 * service that receives its configuration through updated(Dictionary).
 */
package com.ibm.esa.config;

import org.osgi.service.cm.ManagedService;

public interface IManagedService extends ManagedService {
}
