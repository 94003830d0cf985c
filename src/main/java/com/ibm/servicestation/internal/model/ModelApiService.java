/*
 * Links one model API provider at a time out of those published as OSGi services, and manages the
 * link through configuration. ProviderTracker wraps each provider service in a ModelApi keyed by
 * its service PID. updated() reads the linked PID from the configuration, or falls back to the
 * default PID, and registerApi opens that ModelApi while closing the others. setLinkedProviderPID
 * writes the configuration and blocks until updated() signals through waitForUpdate and notifyAll,
 * so both rely on this object's monitor. activate must run before the admin methods, which throw
 * IllegalStateException while inactive; getHealth and the console commands report the linked
 * provider's state.
 */
package com.ibm.servicestation.internal.model;

import com.ibm.esa.config.IConfigurationAdmin;
import com.ibm.esa.config.IManagedService;
import com.ibm.servicestation.core.Messages;
import com.ibm.servicestation.health.Health;
import com.ibm.servicestation.health.IHealthConstants;
import com.ibm.servicestation.health.IHealthProvider;
import com.ibm.servicestation.health.MultiHealth;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.model.IModelApiAdmin;
import com.ibm.servicestation.model.IModelApiConstants;
import com.ibm.servicestation.model.IModelApiListener;
import com.ibm.servicestation.model.IModelApiProvider;
import com.ibm.servicestation.model.ModelApiEvent;
import com.ibm.servicestation.utils.ConsoleInfo;
import com.ibm.servicestation.utils.EventSupport;
import com.ibm.servicestation.utils.StringHelper;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.util.Collection;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;

import org.eclipse.osgi.framework.console.CommandInterpreter;
import org.eclipse.osgi.framework.console.CommandProvider;
import org.eclipse.osgi.util.NLS;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.component.ComponentContext;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Provides management for a Discovery Manager API.
 */
public class ModelApiService //
      implements IManagedService, IModelApiAdmin, IModelApiConstants, IHealthProvider, IHealthConstants, CommandProvider
{
   static final String COPYRIGHT = //
      "Example Confidential" + //$NON-NLS-1$
            "\nTechnical Support Appliance Version 2 Release 11 Modification 0" + //$NON-NLS-1$
            "\n(C) Copyright Example Corp. 2011, 2022"; //$NON-NLS-1$

   /**
    * Longest wait, in milliseconds, that setLinkedProviderPID allows for updated() to deliver the
    * new configuration: 10 seconds.
    */
   private static final long WAIT_TIME = 10000;

   /**
    * Component property that overrides DEFAULT_PROVIDER_PID when activate finds it set.
    */
   private static final String DEFAULT_PROVIDER_PID_PROP = "default.provider.pid"; //$NON-NLS-1$
   /**
    * Configuration key written by setLinkedProviderPID and read back in updated() as the PID to
    * link.
    */
   private static final String PROVIDER_PID_PROP = "modelapi.provider.pid"; //$NON-NLS-1$
   private static final String DEFAULT_PROVIDER_PID = "com.ibm.servicestation.taddm.api"; //$NON-NLS-1$

   /**
    * Track the providers for the model API.
    */
   private class ProviderTracker extends ServiceTracker<Object, Object>
   {
      /**
       * ModelApi wrappers keyed by provider service PID; a later provider with the same PID
       * replaces the earlier entry. Guarded by the tracker's own monitor, not the service's.
       */
      private HashMap<String, ModelApi> providers = new HashMap<>();

      public ProviderTracker(BundleContext context)
      {
         // A null customizer makes the tracker call this subclass's overridden callbacks.
         super(context, createProviderFilter(), //
               null);
      }

      @Override
      public synchronized Object addingService(ServiceReference<Object> ref)
      {
         if (logger.isDebugEnabled())
            logger.debug("Provider available: " + ref); //$NON-NLS-1$
         // The filter matches only IModelApiProvider services, so the cast holds;
         // super.addingService obtains the service object from the bundle context.
         IModelApiProvider provider = (IModelApiProvider) super.addingService(ref);

         String pid = (String) ref.getProperty(Constants.SERVICE_PID);
         ModelApi api = new ModelApi(ModelApiService.this, ref, provider);
         providers.put(pid, api);
         // may be updated before the provider is activated - if the api
         // is cached, open it
         String linked = providerPid;
         // Passing null as the old PID opens this provider without closing any other ModelApi.
         if (pid.equals(linked))
            registerApi(null, pid);

         return provider;
      }

      public synchronized ModelApi getApi(String pid)
      {
         return providers.get(pid);
      }

      public synchronized Collection<ModelApi> getApis()
      {
         return providers.values();
      }

      /**
       * Closes every tracked ModelApi except the one whose provider PID equals exclude; a null
       * exclude closes them all.
       */
      public synchronized void closeAllApis(String exclude)
      {
         for (ModelApi api : getApis())
         {
            String pid = api.getProviderPID();
            if ((exclude != null) && exclude.equals(pid))
               continue;
            api.close();
         }
      }

      /**
       * Only logs, so changed service properties, including a changed PID, do not re-key the map.
       */
      @Override
      public void modifiedService(ServiceReference<Object> ref, Object service)
      {
         if (logger.isDebugEnabled())
            logger.debug("Provider modified: " + ref); //$NON-NLS-1$
      }

      @Override
      public synchronized void removedService(ServiceReference<Object> ref, Object service)
      {
         if (logger.isDebugEnabled())
            logger.debug("Provider unavailable: " + ref); //$NON-NLS-1$
         String pid = (String) ref.getProperty(Constants.SERVICE_PID);
         // The wrapper is closed before super.removedService releases the provider service it
         // uses.
         ModelApi api = providers.remove(pid);
         if (api != null)
            api.close();
         super.removedService(ref, service);
      }
   }

   private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

   /**
    * True between activate and deactivate; checkAlive and getHealth test it.
    */
   private boolean alive;

   private final ConsoleInfo console = new ConsoleInfo();

   // used to post events
   private EventSupport<ModelApiEvent, IModelApiListener> support;

   /**
    * The component's service PID, used to fetch this component's Configuration and in the
    * inactive-state error message.
    */
   private String servicePID;
   private ProviderTracker tracker;

   private IConfigurationAdmin configAdmin;
   /**
    * Currently linked provider PID; null until the first updated() call or after an unlink. The
    * tracker, getHealth and the console commands read it without this monitor.
    */
   private String providerPid;
   private String defaultProviderPid;
   /**
    * Handshake between setLinkedProviderPID and updated(): set before the configuration update and
    * cleared in updated's finally block. If updated() runs on the same thread inside c.update, the
    * flag is already false and no wait happens.
    */
   private boolean waitForUpdate;

   /**
    * Builds a filter matching IModelApiProvider services that carry a service.pid, so the PID read
    * in addingService and removedService is present. Returns null if the filter does not parse.
    */
   private static Filter createProviderFilter()
   {
      String s = NLS.bind( //
            "(&({0}={1})({2}=*))", //$NON-NLS-1$
            new Object[]
            { Constants.OBJECTCLASS, IModelApiProvider.class.getName(), Constants.SERVICE_PID });
      try
      {
         return FrameworkUtil.createFilter(s);
      }
      catch (InvalidSyntaxException e)
      {
         return null;
      }
   }

   public ModelApiService()
   {
      console.addCommand("mainfo", "Show model info"); //$NON-NLS-1$ //$NON-NLS-2$
      console.addCommand("maulink", "Unlink the existing provider"); //$NON-NLS-1$ //$NON-NLS-2$
   }

   protected synchronized void activate(ComponentContext ctx)
   {
      alive = true;
      Dictionary<?, ?> props = ctx.getProperties();
      servicePID = (String) props.get(Constants.SERVICE_PID);
      String desc = (String) props.get(Constants.SERVICE_DESCRIPTION);
      console.setCaption(desc);

      // Example: with no default.provider.pid property, the default is
      // com.ibm.servicestation.taddm.api.
      defaultProviderPid = (String) props.get(DEFAULT_PROVIDER_PID_PROP);
      if (defaultProviderPid == null)
         defaultProviderPid = DEFAULT_PROVIDER_PID;

      // deliver forwards each posted ModelApiEvent to the listener's updated method.
      support = new EventSupport<ModelApiEvent, IModelApiListener>()
      {
         @Override
         protected void deliver(IModelApiListener listener, ModelApiEvent event)
         {
            listener.updated(event);
         }
      };
      support.open();

      // Opening calls addingService for each matching provider already registered.
      tracker = new ProviderTracker(ctx.getBundleContext());
      tracker.open();

      if (logger.isDebugEnabled())
         logger.debug(NLS.bind(Messages.service_activate, this, props));
   }

   private void checkAlive()
   {
      if (!alive)
         throw new IllegalStateException(NLS.bind(Messages.no_service, servicePID));
   }

   protected synchronized void deactivate(ComponentContext ctx)
   {
      if (logger.isDebugEnabled())
         logger.debug(NLS.bind(Messages.service_deactivate, this));
      // Clearing alive first makes updated() ignore configuration changes and makes the admin
      // methods reject calls.
      alive = false;
      if (support != null)
      {
         support.close();
         support = null;
      }

      // Closing the tracker calls removedService for each tracked provider, which closes its
      // ModelApi.
      if (tracker != null)
      {
         tracker.close();
         tracker = null;
      }
   }

   @Override
   public Health getHealth()
   {
      // Returns null, not a severity, while inactive; _mainfo then prints no health.
      if (!alive)
         return null;
      MultiHealth issues = new MultiHealth("source", 0, "OK", //$NON-NLS-1$ //$NON-NLS-2$
            "labelStatusHealthOk", null); //$NON-NLS-1$
      String providerPID = providerPid;
      if (providerPID == null)
         return new Health(SEVERE, "source", 0, //$NON-NLS-1$
               "No discovery manager identified.", "labelHealthNoDiscoveryManagerIdentified", null); //$NON-NLS-1$ //$NON-NLS-2$
      // A linked PID whose provider service is not registered yet, or has been removed, has no
      // wrapper and is reported as SEVERE.
      ModelApi api = tracker.getApi(providerPID);
      if (api == null)
         return new Health(SEVERE, "source", 0, //$NON-NLS-1$
               "Discovery manager provider not available", "labelHealthNoDiscoveryManagerAvailable", null); //$NON-NLS-1$ //$NON-NLS-2$

      // The OK entry names the provider type and, for an external link, its host and port.
      if (api.isEmbedded())
         issues.add(new Health(OK, "source", 0, //$NON-NLS-1$
               "Using embedded " + api.getTypeLabel() + " discovery manager", //$NON-NLS-1$ //$NON-NLS-2$
               "labelHealthUsingEmbededDiscovery", StringHelper.strToArray(api.getTypeLabel()))); //$NON-NLS-1$
      else
         issues.add(new Health(OK, "source", 0, //$NON-NLS-1$
               "Using externally linked " + api.getTypeLabel() + " @ " + api.getHostAndPort(), //$NON-NLS-1$ //$NON-NLS-2$
               "labelHealthUsingExternalLink", StringHelper.strToArray(api.getTypeLabel(), api.getHostAndPort()))); //$NON-NLS-1$

      // The linked ModelApi's own health issues are merged into the result.
      issues.merge(api.getHealthIssue());
      return issues;
   }

   /**
    * Console command showing the linked and default provider, whether the provider service is
    * there, and the health. Not synchronized: the console offers only methods whose sole modifier
    * is public.
    */
   public void _mainfo(CommandInterpreter ci)
   {
      String pid = providerPid;
      ci.println("Linked provider: " + (pid == null ? "none" : pid)); //$NON-NLS-1$ //$NON-NLS-2$
      ci.println("Default provider: " + defaultProviderPid); //$NON-NLS-1$
      // True only when a provider is linked and the tracker holds a ModelApi for it.
      ci.println("Provider service available: " + (pid != null && tracker != null && tracker.getApi(pid) != null)); //$NON-NLS-1$
      Health health = getHealth();
      if (health != null)
      {
         ci.println("Health: " + health.getMessage()); //$NON-NLS-1$
         if (health.getChildren() != null)
            for (Health child : health.getChildren())
               ci.println("  " + child.getMessage()); //$NON-NLS-1$
      }
   }

   /**
    * Console command unlinking the linked provider.
    */
   public void _maulink(CommandInterpreter ci)
   {
      String pid = providerPid;
      // Passes the current PID, so setUnlinkedProviderPID unlinks it unless it changed in between;
      // that call throws IllegalStateException while inactive.
      if (pid == null)
         ci.println("No provider is linked"); //$NON-NLS-1$
      else
         ci.println("Unlinked provider: " + setUnlinkedProviderPID(pid)); //$NON-NLS-1$
   }

   @Override
   public String getHelp()
   {
      return console.getHelp();
   }

   @Override
   public String getLinkedProviderPID()
   {
      checkAlive();
      return providerPid;
   }

   /**
    * Hands the event to the EventSupport created in activate; that field is null before activate
    * and after deactivate.
    */
   public void post(ModelApiEvent event)
   {
      support.post(event);
   }

   /**
    * Example: old a, new b closes every ModelApi except b, then opens b if it is tracked. An old
    * value of null skips the closing; a new value of null closes all and opens none.
    */
   private void registerApi(String oldProviderId, String newProviderPID)
   {
      if (logger.isDebugEnabled())
         logger.debug(NLS.bind("Register old: {0} new: {1}", oldProviderId, newProviderPID)); //$NON-NLS-1$
      // close all existing providers, only one is active, the others
      // should not actively poll
      if (oldProviderId != null)
         tracker.closeAllApis(newProviderPID);

      if (newProviderPID != null)
      {
         ModelApi api = tracker.getApi(newProviderPID);
         if (api != null)
         {
            api.open();
         }
      }
   }

   /**
    * Bind and unbind for the configuration admin; while it is unset, setLinkedProviderPID only
    * logs an error.
    */
   protected void setConfigAdmin(IConfigurationAdmin ca)
   {
      configAdmin = ca;
   }

   @Override
   public synchronized String setLinkedProviderPID(String pid)
   {
      checkAlive();
      assert pid != null;
      // Returns the PID linked before the call, whether or not the update arrived.
      String old = providerPid;
      if (logger.isDebugEnabled())
         logger.debug("Set linked provider: " + pid); //$NON-NLS-1$
      if (configAdmin == null)
      {
         logger.error("No config admin"); //$NON-NLS-1$
      }
      else
      {
         Hashtable<String, Object> props = new Hashtable<String, Object>();
         props.put(PROVIDER_PID_PROP, pid);
         try
         {
            Configuration c = configAdmin.getConfiguration(servicePID, null);
            // Set before update so that an updated() call arriving first still clears it and is
            // not missed.
            waitForUpdate = true;
            c.update(props);
         }
         catch (IOException e)
         {
            logger.error("Error updating config", e); //$NON-NLS-1$
            waitForUpdate = false;
         }
         // the configuration update is delivered through updated(), which notifies
         if (waitForUpdate)
         {
            try
            {
               // wait releases this monitor, so updated(), which is also synchronized, can run on
               // the delivering thread and call notifyAll.
               wait(WAIT_TIME);
            }
            catch (InterruptedException e)
            {
               Thread.currentThread().interrupt();
            }
            // Still true means updated() did not run within WAIT_TIME; the call returns anyway.
            if (waitForUpdate)
               logger.warn("Timeout waiting for update"); //$NON-NLS-1$
         }
      }
      return old;
   }

   @Override
   public synchronized String setUnlinkedProviderPID(String pid)
   {
      checkAlive();
      assert pid != null;
      String old = providerPid;
      // unlinking the current provider closes all apis and leaves none linked
      if (pid.equals(old))
      {
         // Passing the old PID with null closes every ModelApi; the configuration is not changed,
         // so a later updated() links a provider again.
         registerApi(old, null);
         providerPid = null;
      }
      return old;
   }

   @Override
   public String toString()
   {
      return String.format("ModelApiService [alive=%s, servicePID=%s, providerPid=%s, defaultProviderPid=%s]", //$NON-NLS-1$
            alive, servicePID, providerPid, defaultProviderPid);
   }

   protected void unsetConfigAdmin(IConfigurationAdmin ca)
   {
      configAdmin = null;
   }

   /**
    * Receives the configuration, which is null when none exists. Always clears waitForUpdate and
    * wakes waiters, even when inactive or on an exception.
    */
   @Override
   public synchronized void updated(Dictionary<String, ?> props) throws ConfigurationException
   {
      try
      {
         if (!alive)
            return;
         if (logger.isDebugEnabled())
            logger.debug(NLS.bind(Messages.service_updated, this, props));
         // A missing configuration is treated like one with no provider property, which falls back
         // to the default provider PID.
         if (props == null)
            props = new Hashtable<>();
         String pid = (String) props.get(PROVIDER_PID_PROP);
         if (pid == null)
            pid = defaultProviderPid;
         // registerApi runs before providerPid changes, so it receives the previous PID. Example:
         // with a linked and b configured, a is closed and b is opened.
         registerApi(providerPid, pid);
         providerPid = pid;
      }
      finally
      {
         waitForUpdate = false;
         notifyAll();
      }
   }

}
