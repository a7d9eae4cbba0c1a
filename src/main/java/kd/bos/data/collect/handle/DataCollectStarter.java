package kd.bos.data.collect.handle;

import kd.bos.framework.lifecycle.appstart.AppStarter;

/**
 * Application start hook: starts the data collection scan (DATACService).
 */
public class DataCollectStarter implements AppStarter{
	
	@Override
	public void start() {
		DATACService.start();
	}

}
