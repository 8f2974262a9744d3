package com.mirabex.tunekast3.modules;

import com.axhive.logging.LogFactory;
import com.google.inject.Singleton;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the app's modules by name. A module named N is the class NModule of this package; a name with no such class
 * is a module this build does not have, and adding it fails.
 */
@Singleton
public class ApplicationModuleFactory
{
	private final Map<String, ApplicationModule> modules = new LinkedHashMap<String, ApplicationModule>();

	public synchronized ApplicationModule addModule(String name)
	{
		ApplicationModule module = modules.get(name);
		if (module != null)
		{
			return module;
		}
		String className = ApplicationModuleFactory.class.getPackage().getName() + "." + name + "Module";
		try
		{
			module = (ApplicationModule) Class.forName(className).newInstance();
		}
		catch (Exception ex)
		{
			throw new IllegalArgumentException("module not available: " + name, ex);
		}
		modules.put(name, module);
		LogFactory.get().i(ApplicationModuleFactory.class, "module added: " + name);
		return module;
	}

	public synchronized ApplicationModule getModule(String name)
	{
		return modules.get(name);
	}

	public synchronized ApplicationModule removeModule(String name)
	{
		ApplicationModule module = modules.remove(name);
		if (module != null)
		{
			LogFactory.get().i(ApplicationModuleFactory.class, "module removed: " + name);
		}
		return module;
	}
}
