/*
 * Runs the app's tests under Robolectric while loading the org.apache.http and standin packages
 * through the ordinary class loader instead of the instrumenting one.
 */
package org.oblavo.ponyach;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Keeps Apache HttpClient (android-all has a stale part of it; HTTPS breaks on the mix) and the stand-in server
 * (one per JVM, whatever the sandbox) outside Robolectric's class loader.
 */
public class PonyachTestRunner extends RobolectricTestRunner {

	public PonyachTestRunner(Class<?> test_class) throws InitializationError {
		super(test_class);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// Starts from the default configuration for each test method, so only these two package
		// prefixes are changed.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http.")
				.doNotAcquirePackage("standin.")
				.build();
	}
}
