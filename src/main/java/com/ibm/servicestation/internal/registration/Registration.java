package com.ibm.servicestation.internal.registration;

import com.ibm.servicestation.core.Activator;
import com.ibm.servicestation.core.Messages;
import com.ibm.servicestation.health.Health;
import com.ibm.servicestation.health.IHealthConstants;
import com.ibm.servicestation.health.IHealthProvider;
import com.ibm.servicestation.health.MultiHealth;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.product.IProductInfo;
import com.ibm.servicestation.utils.StringHelper;

import java.lang.invoke.MethodHandles;
import java.util.Dictionary;

import org.eclipse.osgi.util.NLS;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.service.component.ComponentContext;

/**
 * Registration health.
 */
public class Registration implements IHealthProvider, IHealthConstants {
	static final String COPYRIGHT =
		"Example Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Corp. 2011, 2022";

	// Logging
	private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

	private boolean alive_;
	private String pid_;

	private ServiceReference<?> contact_;
	private ServiceReference<?> location_;

	/**
	 * Activate the service.
	 * 
	 * @param ctx
	 *            Component context.
	 */
	protected void activate(ComponentContext ctx) {
		alive_ = true;
		@SuppressWarnings("unchecked") Dictionary<?, ?> properties = ctx.getProperties();
		// This is null when the properties carry no service PID. It is used only in messages and
		// toString.
		pid_ = (String) properties.get(Constants.SERVICE_PID);
	}

	/**
	 * Check if the service is alive (as in active)
	 * 
	 * @throws IllegalStateException
	 */
	protected final void checkAlive() {
		if (!alive_) {
			throw new IllegalStateException(NLS.bind(Messages.no_service, pid_));
		}
	}

	/**
	 * Deactivate the service.
	 * 
	 * @param ctx
	 *            Component context.
	 */
	protected void deactivate(ComponentContext ctx) {
		if (logger.isDebugEnabled()) {
			logger.debug(NLS.bind(Messages.service_deactivate, this));
		}
		alive_ = false;
	}

	/**
	 * Collect the current health of the registration.
	 */
	@Override
	public Health getHealth() {
		// Both contact and location must be bound. Otherwise the result is the severity 3
		// not-configured entry, with no contact details.
		if ((location_ != null) && (contact_ != null)) {
			final String entityId = getEntityId();
			final MultiHealth issues;
			// A null, empty or whitespace-only id reports severity 2 submit failed under a
			// has-errors summary. A failed lookup in getEntityId ends up here too.
			if ((entityId == null) || entityId.trim().equals("")) {
				issues = new MultiHealth("registration", 0, Messages.health_has_errors, "labelHealthHasErrors", null);
				Health issue = new Health(MINOR, "registration", 0, Messages.registration_submit_failed,
						"labelHealthRegistrationSubmitFailed", null);
				issues.add(issue);
			} else {
				issues = new MultiHealth("registration", 0, Messages.health_ok, "labelStatusHealthOk", null);
			}
			// Add some more information about the contact.

			final Object company = contact_.getProperty("contact.company");
			final Object email = contact_.getProperty("contact.email");
			final String strCompany = (company != null) ? company.toString() : "";
			final String strEmail = (email != null) ? email.toString() : "";

			// The message binds the raw property, which may be null, while the label arguments use
			// "" for a missing company.
			issues.add(new Health(OK, "registration", 0, NLS.bind(Messages.health_company, company), "labelHealthCompany",
					StringHelper.strToArray(strCompany)));
			// This is an exact, case-sensitive match. Only the literal "[not provided]" omits the
			// contact entry; a missing email becomes "" and is still added.
			if (!"[not provided]".equals(strEmail)) {
				issues.add(new Health(OK, "registration", 0, NLS.bind(Messages.health_contact, email), "labelHealthContact",
						StringHelper.strToArray(strEmail)));
			}
			return issues;
		} else {
			return new Health(SEVERE, "registration", 0, Messages.health_registration_not_configured,
					"labelHealthRegistrationNotConfigured", null);
		}
	}

	/**
	 * @return ID of this entity or <code>null</code> if not available.
	 */
	private String getEntityId() {
		String entityId = null;
		try {
			/* look up the product info service and retrieve the entity ID */
			ServiceReference<?>[] refs = Activator.context.getServiceReferences(IProductInfo.class.getName(), null);
			if ((refs != null) && (refs.length > 0) && (refs[0] != null)) {
				try {
					IProductInfo pi = (IProductInfo) Activator.context.getService(refs[0]);
					entityId = pi.getEntityId();
				} finally {
					Activator.context.ungetService(refs[0]);
				}
			}
		} catch (Throwable t) {
			logger.error(Messages.registration_error, t);
		}
		return entityId;
	}

	/**
	 * Set the contact info.
	 * 
	 * @param ref
	 *            Service reference.
	 */
	protected void setContact(ServiceReference<?> ref) {
		contact_ = ref;
	}

	/**
	 * Set the location info.
	 * 
	 * @param ref
	 *            Service reference.
	 */
	protected void setLocation(ServiceReference<?> ref) {
		location_ = ref;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Registration [");
		builder.append("pid=");
		builder.append(pid_);
		builder.append("]");
		return builder.toString();
	}

	/**
	 * Unset the contact info.
	 * 
	 * @param ref
	 *            Service reference.
	 */
	protected void unsetContact(ServiceReference<?> ref) {
		contact_ = null;
	}

	/**
	 * Unset the location info.
	 * 
	 * @param ref
	 *            Service reference.
	 */
	protected void unsetLocation(ServiceReference<?> ref) {
		location_ = null;
	}
}
