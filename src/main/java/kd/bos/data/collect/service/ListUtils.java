/*
 * Copies a fixed-length run of elements from a list into a new ArrayList. It returns an empty list
 * instead of a partial copy when the source is too short.
 */
package kd.bos.data.collect.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.data.collect.model.DataCollectSave;

public class ListUtils {
    /**
     * 这个方法可以将src内从start位开始的end个元素,复制到目标数组中.
     * @param src 源list
     * @param start 起始位置
     * @param end 复制的元素个数
     * @return 目标数组
     */
    public static List<DataCollectSave> copyList(List<DataCollectSave> src, int start, int end){
        List<DataCollectSave> reutrnList = new ArrayList<>();
        // The run must fit entirely. With size 10, start 8 and count 5, 13 exceeds 10, so an empty
        // list is returned rather than the last two elements.
        if(src==null||src.size()<start+end){
            return reutrnList;
        }
        for(int i=0;i<end;i++){
            reutrnList.add(src.get(start+i));
        }
        return reutrnList;
    }
}
