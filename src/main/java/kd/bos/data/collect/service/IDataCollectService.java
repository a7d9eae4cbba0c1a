/*
 * Contract for recording one data-collection entry, or a list of them, against a form view.
 */
package kd.bos.data.collect.service;

import java.util.List;

import kd.bos.data.collect.model.DataCollect;
import kd.bos.form.IFormView;

public interface IDataCollectService {

    void addData(DataCollect dataCollect, IFormView view);

    void addBatchData(List<DataCollect> dataList, IFormView view);
}
