/*
 * Holds the web injector and reaches Gerrit's HTTP module by calling PluginGuiceEnvironment's
 * getHttpModule method through reflection.
 */
package com.galroto.gerrit;

import com.google.gerrit.server.plugins.PluginGuiceEnvironment;
import com.google.inject.Injector;
import com.google.inject.Module;

import java.lang.reflect.Method;

public class WebEnv {

	private static final String GET_HTTP_MODULE_METHOD_NAME = "getHttpModule";

	public static Module getGerritHttpModule(PluginGuiceEnvironment env) {
		try {
			final Method getHttpModuleMethod = PluginGuiceEnvironment.class
					.getDeclaredMethod(GET_HTTP_MODULE_METHOD_NAME);
			// setAccessible allows the call even if the method is not public, and any reflection
			// failure is rethrown as a RuntimeException.
			getHttpModuleMethod.setAccessible(true);
			return (Module) getHttpModuleMethod.invoke(env);
		} catch (Exception e) {
			throw new RuntimeException("Cannot access Gerrit HttpModule instance.", e);
		}
	}

	public final Injector webInjector;

	public WebEnv(Injector webInjector) {
		this.webInjector = webInjector;
	}
}
