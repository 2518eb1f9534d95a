package com.priteno.qingqing;

import java.lang.reflect.Method;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Keeps the replacement server outside Robolectric's sandbox class loader, so one server instance
 * serves every test of the run, and lets each test's last HTTP replies arrive before the next test.
 */
public class ServerTestRunner extends RobolectricTestRunner {

	public ServerTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("stubs.server").build();
	}

	@Override
	protected void afterTest(FrameworkMethod method, Method bootstrappedMethod) {
		try {
			bootstrappedMethod.getDeclaringClass().getClassLoader().loadClass(TestSupport.class.getName()).getMethod("settle")
					.invoke(null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		} finally {
			super.afterTest(method, bootstrappedMethod);
		}
	}
}
