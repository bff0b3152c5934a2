package com.gardevik.cloudtplus.service;

/**
 * Data sent to the tracking service.
 */
public class GardevikIO {

    /**
     * One tracking event, as CountThinsTrackInfo fills it.
     */
    public static class TrackInfo {
        public String fncode;       //功能号
        public String fnname;       //功能名称
        public String fngroup;      //功能组名称
        public String trigertime;   //记录时间
        public String ver;          //版本号
        public String query;        //现场附加信息，JSON 字符串
        /**
         * projectid and brushValue are boxed so they can stay null when an event has none;
         * countType defaults to 0.
         */
        public Long projectid;      //工程编号
        public String pcode;        //产品代码
        public String gid;          //用户GID
        public String action;       //动作标识
        public int countType;       //自定义埋点类目
        public Float brushValue;    //画笔数值
    }
}
