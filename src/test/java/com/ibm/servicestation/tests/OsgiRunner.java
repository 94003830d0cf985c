package com.ibm.servicestation.tests;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * Runs a test class inside the started appliance: Equinox is started once a test run, from the
 * config.ini and the bundles of the start (target/bundles), with a workspace of its own; the test
 * classes come from a bundle of their own (target/test-classes) that imports what it uses, as
 * another bundle of the appliance does.
 */
public class OsgiRunner extends BlockJUnit4ClassRunner {

	private static final String JUNIT_PACKAGES = "org.junit,org.junit.*,org.hamcrest,org.hamcrest.*";

	private static Bundle tests;

	public OsgiRunner(Class<?> klass) throws Exception {
		super(load(klass));
	}

	private static synchronized Class<?> load(Class<?> klass) throws Exception {
		if (tests == null) {
			File bundles = new File(System.getProperty("bundles")).getAbsoluteFile();
			File target = bundles.getParentFile();
			File conf = new File(target, "test-configuration");
			File workspace = new File(target, "test-workspace");
			FileUtils.deleteDirectory(conf);
			FileUtils.deleteDirectory(workspace);
			conf.mkdirs();
			Files.copy(new File(target, "configuration/config.ini").toPath(), new File(conf, "config.ini").toPath(),
					StandardCopyOption.REPLACE_EXISTING);
			System.setProperty("osgi.syspath", bundles.getPath());
			System.setProperty("felix.cm.dir", new File(workspace, ".metadata/.plugins/org.apache.felix.configadmin").getPath());
			System.setProperty("osgi.parentClassloader", "app");
			System.setProperty("org.osgi.framework.bootdelegation", JUNIT_PACKAGES);
			BundleContext bc = EclipseStarter.startup(new String[] { "-configuration", conf.getPath(), "-data",
					workspace.getPath() }, null);
			tests = bc.installBundle("reference:" + new File(target, "test-classes").toURI());
			tests.start();
			Runtime.getRuntime().addShutdownHook(new Thread(() -> {
				try {
					EclipseStarter.shutdown();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}));
		}
		return tests.loadClass(klass.getName());
	}
}
