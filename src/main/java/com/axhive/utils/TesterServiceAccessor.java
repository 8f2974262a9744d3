/*
 * Keeps one shared binding to a tester app's service and answers its flags from the bound service,
 * or from a default implementation when nothing is bound. start() allows binding and binds at once
 * if the service resolves; stop() and a dead binding unbind. setAppContext must come before start,
 * since binding is skipped without a Context. checkAndStartService can be called again later to
 * bind once the tester app is installed.
 */
package com.axhive.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.axhive.logging.LogFactory;
import com.mirabex.tkapptester.TKTesterServiceInterface;

/**
 * Binds the service of the external tester app when it is installed; without it every answer is the
 * default of TKTesterServiceInterface.Default.
 */
public class TesterServiceAccessor
{
	public static final String TESTER_PACKAGE = "com.mirabex.tkapptester";
	public static final String SERVICE_ACTION = "com.mirabex.tkapptester.TKTesterServiceInterface";

	private static final TesterServiceAccessor instance = new TesterServiceAccessor();

	private final TKTesterServiceInterface defaults = new TKTesterServiceInterface.Default();
	private Context appContext;
	/**
	 * started says binding is wanted; bound says bindService accepted the request, which keeps a
	 * second bind from being made.
	 */
	private boolean started;
	private boolean bound;
	/**
	 * Volatile because the connection callbacks set it while readers use it without the lock.
	 */
	private volatile TKTesterServiceInterface service;

	private final ServiceConnection connection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			LogFactory.get().i(TesterServiceAccessor.class, "tester service connected: " + name);
			service = TKTesterServiceInterface.Stub.asInterface(binder);
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			LogFactory.get().i(TesterServiceAccessor.class, "tester service disconnected: " + name);
			service = null;
		}

		@Override
		public void onBindingDied(ComponentName name)
		{
			LogFactory.get().w(TesterServiceAccessor.class, "tester service binding died: " + name);
			// After unbinding, bound is false but started is unchanged, so checkAndStartService
			// can bind again.
			unbind();
		}
	};

	public static TesterServiceAccessor get()
	{
		return instance;
	}

	public synchronized void setAppContext(Context context)
	{
		Context application = context.getApplicationContext();
		// Keeps the application context, falling back to the given one when it has none.
		appContext = application != null ? application : context;
	}

	public synchronized void start()
	{
		started = true;
		checkAndStartService();
	}

	public synchronized void stop()
	{
		started = false;
		unbind();
	}

	/**
	 * Binds the tester service if started, not bound yet and the tester app is installed.
	 */
	public synchronized void checkAndStartService()
	{
		if (!started || bound || appContext == null)
		{
			return;
		}
		Intent intent = new Intent(SERVICE_ACTION).setPackage(TESTER_PACKAGE);
		// No bind is tried when no installed service answers the action in the tester package.
		if (appContext.getPackageManager().resolveService(intent, 0) == null)
		{
			return;
		}
		try
		{
			// bound holds bindService's answer; a SecurityException leaves it false.
			bound = appContext.bindService(intent, connection, Context.BIND_AUTO_CREATE);
		}
		catch (SecurityException e)
		{
			LogFactory.get().e(TesterServiceAccessor.class, "can't bind the tester service", e);
		}
	}

	public boolean connected()
	{
		return service != null;
	}

	public boolean isDebugEnabled()
	{
		try
		{
			// current() gives the bound service, or the defaults when nothing is bound.
			return current().isDebug();
		}
		catch (RemoteException e)
		{
			// The service is cleared, so the retry asks the defaults.
			lost(e);
			return isDebugEnabled();
		}
	}

	public boolean isSaveStreamEnabled()
	{
		try
		{
			return current().isSaveStream();
		}
		catch (RemoteException e)
		{
			lost(e);
			return isSaveStreamEnabled();
		}
	}

	private TKTesterServiceInterface current()
	{
		TKTesterServiceInterface connected = service;
		return connected != null ? connected : defaults;
	}

	private void lost(RemoteException e)
	{
		LogFactory.get().w(TesterServiceAccessor.class, "tester service lost", e);
		service = null;
	}

	private synchronized void unbind()
	{
		if (bound)
		{
			try
			{
				// unbindService throws IllegalArgumentException for a connection that isn't
				// registered; the exception is logged and bound is cleared anyway.
				appContext.unbindService(connection);
			}
			catch (IllegalArgumentException e)
			{
				LogFactory.get().w(TesterServiceAccessor.class, "tester service was not bound", e);
			}
			bound = false;
		}
		// service is cleared even when nothing was bound.
		service = null;
	}
}
