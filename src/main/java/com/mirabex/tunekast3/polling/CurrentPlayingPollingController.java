/*
 * A PollingController of CurrentMaster models that only sets its own log name.
 */
package com.mirabex.tunekast3.polling;

import com.mirabex.tunekast3.models.CurrentMaster;

public class CurrentPlayingPollingController extends PollingController<CurrentMaster>
{
	public CurrentPlayingPollingController()
	{
		setLogName("CurrentPlayingPolling");
	}
}
