package kd.bos.data.collect.handle;

import kd.bos.framework.lifecycle.appstart.AppStarter;

/**
 * Application start hook whose start method does nothing.
 */
public class DataCollectStarter implements AppStarter{
	
	@Override
	public void start() {
	}

}
