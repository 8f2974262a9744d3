package com.mirabex.tunekast3.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApplicationModuleFactoryTest
{
	@Test
	public void moduleIsAddedByNameUsedAndRemoved()
	{
		ApplicationModuleFactory factory = new ApplicationModuleFactory();
		String name = "Sample";

		ApplicationModule added = factory.addModule(name);
		assertSame(added, factory.getModule(name));
		assertSame(added, factory.addModule(name));

		factory.getModule(name).initialize("key-1");
		assertEquals("key-1", ((SampleModule) added).key);

		assertSame(added, factory.removeModule(name));
		assertNull(factory.getModule(name));
	}

	@Test
	public void moduleThisBuildDoesNotHaveCannotBeAdded()
	{
		ApplicationModuleFactory factory = new ApplicationModuleFactory();
		try
		{
			factory.addModule("Flurry");
			fail("Flurry has no module class");
		}
		catch (IllegalArgumentException expected)
		{
		}
		assertNull(factory.getModule("Flurry"));
	}
}

class SampleModule extends ApplicationModule
{
	String key;

	@Override
	public String getName()
	{
		return "Sample";
	}

	@Override
	public void initialize(Object... params)
	{
		key = (String) params[0];
	}
}
