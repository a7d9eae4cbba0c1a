package kd.bos.data.collect.message;

import java.util.List;

import kd.bos.data.collect.model.DataCollectSave;
import kd.bos.data.collect.service.DataCollectionDBService;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;

/**
 * Saves each element of the list to the transfer table, then acknowledges the message. When an
 * exception is thrown, no ack is sent.
 */
public class DataCollectConsumer implements MessageConsumer {
    @Override
    public void onMessage(Object message, String id, boolean b, MessageAcker messageAcker) {
        try {
            if (message instanceof List) {
                List<DataCollectSave> dataList = (List<DataCollectSave>) message;
                for (DataCollectSave save:dataList) {
                    DataCollectionDBService.saveData(save);
                }
            }
            // Non-list messages are still acknowledged.
            messageAcker.ack(id);
        } catch (Exception e) {
           return ;
        }
    }
}
