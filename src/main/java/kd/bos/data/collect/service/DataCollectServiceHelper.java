/*
 * Static entry point that hands single or batch data-collection entries, together with their form
 * view, to one shared IDataCollectService instance. That instance is created on first use and
 * reused by every later call.
 */
package kd.bos.data.collect.service;

import java.util.List;

import kd.bos.data.collect.model.DataCollect;
import kd.bos.data.collect.service.impl.DataCollectServiceImpl;
import kd.bos.form.IFormView;

public class DataCollectServiceHelper {

    private static IDataCollectService localService;
    /**
     * Synchronized so that concurrent first callers cannot each create an instance; after the
     * first call the same DataCollectServiceImpl is returned every time.
     */
    private synchronized static IDataCollectService getService(){
        if (localService==null){
            localService  = new DataCollectServiceImpl();
        }
        return localService;
    }

    public static void addData(DataCollect dataCollect, IFormView view){
        IDataCollectService service = getService();
        service.addData(dataCollect,view);
    }

    public static void addBatchData(List<DataCollect> dataList, IFormView view){
        IDataCollectService service = getService();
        service.addBatchData(dataList,view);
    }
}
