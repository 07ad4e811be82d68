/*
 * Builds a bandwidth controller from the class configured in Config and gives it the requested
 * rate. If that class cannot be instantiated or configured, it falls back to the concurrent
 * controller.
 */
package com.sydalor.og.algorithm;

import com.sydalor.og.Config;
import com.sydalor.og.algorithm.bw.ConcurrentBandwidthController;
import com.sydalor.diag.log.LogHolder;
import com.sydalor.diag.log.LogSink;

public class BandwidthControllerFactory {
	static private LogSink log = LogHolder.getLogger();
	private final static Class defaultClass = ConcurrentBandwidthController.class;
	
	public static BandwidthController create(double bandwidth)
	{
		BandwidthController bwCtrl = null;
		Class bwAlgorithm = Config.bandwidthAlgorithmClass;
		try {
			// newInstance needs a public no-argument constructor, and setRate is applied before
			// the controller is returned.
			bwCtrl = (BandwidthController)bwAlgorithm.newInstance();
			bwCtrl.setRate(bandwidth);
		}
		catch(InstantiationException e)
		{
			log.info("couldnt create instance:" + bwAlgorithm.getName());
		}
		catch(IllegalAccessException e)
		{
			log.info("couldnt create instance:" + bwAlgorithm.getName());
		}
		catch(Exception e)
		{
			log.info("couldnt create instance:" + bwAlgorithm);
		}
		finally
		{
			// This runs after whichever catch fired, so a failing configured class still yields a
			// controller. If the fallback also fails, null is returned.
			if(bwCtrl == null)
			{
				log.info("use default bandwidth controller:" + defaultClass.getName());
				try {
					bwCtrl = (BandwidthController)defaultClass.newInstance();
					bwCtrl.setRate(bandwidth);
				} catch (Exception e) {
					e.printStackTrace();
				} 
			}
		}
		return bwCtrl;
	}
}
