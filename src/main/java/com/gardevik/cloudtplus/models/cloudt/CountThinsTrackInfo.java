/*
 * Builds analytics event records for user actions on one page. Each public getter passes a fixed
 * function code, function name and action tag to getGTrackInfo. That method fills a new
 * GardevikIO.TrackInfo with those values, the current time, a fixed group, version and product
 * code, and the caller-set user and project fields. getQuery adds a JSON string built from a Query
 * of tenant, organisation, user and project data. Callers must assign the public fields before
 * calling a getter, because each record reads them at call time.
 */
package com.gardevik.cloudtplus.models.cloudt;

import com.gardevik.cloudtplus.service.GardevikIO;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * 钢筋点根模型埋点类
 */
public class CountThinsTrackInfo {

    //使用产品名称
    public String productName;

    //用户id、用户名
    public String userId;
    /**
     * userName and mobilePhone go only into the JSON query, while userId becomes the TrackInfo
     * gid.
     */
    public String userName;
    public String mobilePhone;

    //组织id
    public String orgId;
    //组织名
    public String orgName;

    //工程id
    public Long projectId;
    //工程名
    public String projectName;

    //公司id
    public Long companyId;
    //公司名
    public String companyName;

    //租户id
    public String tenantId;
    //租户名称
    public String tenantName;

    //坐标
    public Coordinate coordinate;

    //模块名称
    public String moduleName;

    //自定义埋点类目
    public int countType;

    /**
     * 获取点击选取按钮数据
     */
    public GardevikIO.TrackInfo getSelectTrackInfo() {
        // The getters from here to getPaintWeightTrackInfo carry numeric function codes; an empty
        // action string means the event has no action tag.
        return getGTrackInfo("11906", "圈定操作", "");

    }

    /**
     * 获取图片放大缩小按钮的数据
     */
    public GardevikIO.TrackInfo getZoomImageTrackInfo() {
        return getGTrackInfo("11907", "放大缩小操作", "");
    }

    /**
     * 获取计数按钮的数据
     */
    public GardevikIO.TrackInfo getCountBtnTrackInfo() {
        return getGTrackInfo("11908", "计数按钮", "action_count");
    }

    /**
     * 获取完成按钮的数据
     */
    public GardevikIO.TrackInfo getFinishBtnTrackInfo() {
        return getGTrackInfo("11909", "完成按钮", "action_complete");
    }

    /**
     * 获取下一捆按钮的数据
     */
    public GardevikIO.TrackInfo getNextBtnTrackInfo() {
        return getGTrackInfo("11910", "下一捆按钮", "action_next");
    }

    /**
     * 获取选取照片时候的数据
     */
    public GardevikIO.TrackInfo getPickPhotoTrackInfo() {
        return getGTrackInfo("11911", "选取了照片", "");
    }

    /**
     * 获取重置按钮的数据
     */
    public GardevikIO.TrackInfo getResetBtnTrackInfo() {
        return getGTrackInfo("11912", "重置按钮", "action_reset");
    }

    /**
     * 获取橡皮擦按钮的数据
     */
    public GardevikIO.TrackInfo getEraserBtnTrackInfo() {
        return getGTrackInfo("11913", "橡皮擦按钮", "action_eraser");
    }

    /**
     * 获取画笔缩放操作的数据
     */
    public GardevikIO.TrackInfo getPaintWeightTrackInfo(float brushValue) {
        // The float is boxed to Float, so it lands in both the TrackInfo and the JSON query; every
        // other getter passes null instead.
        return getGTrackInfo("11914", "画笔缩放操作", brushValue, "action_paintBrush_adjust");
    }


    /**
     * All fields start as null or 0, so they stay null in the output unless the caller assigns
     * them first.
     */
    public CountThinsTrackInfo() {

    }

    /**
     * 获取拍照按钮数据
     */
    public GardevikIO.TrackInfo getCameraPhotoTrackInfo() {
        // The getters from here on pass an empty function code and are identified only by name and
        // action tag.
        return getGTrackInfo("", "拍照", "action_photo");
    }

    /**
     * 获取选取相册按钮的数据
     */
    public GardevikIO.TrackInfo getAlbumPhotoTrackInfo() {
        return getGTrackInfo("", "选取相册", "action_album");
    }

    /**
     * 获取重拍按钮的数据
     */
    public GardevikIO.TrackInfo getReTakePhotoTrackInfo() {
        return getGTrackInfo("", "重拍", "action_remake");
    }

    /**
     * 监测退出时候的数据
     */
    public GardevikIO.TrackInfo getExitTrackInfo() {
        return getGTrackInfo("", "退出", "action_back");
    }

    /**
     * 获取返回按钮的数据
     */
    public GardevikIO.TrackInfo getBackTrackInfo() {
        return getGTrackInfo("", "返回", "action_find_back");
    }

    /**
     * 获取画笔点击数据
     */
    public GardevikIO.TrackInfo getPaintTrackInfo() {
        return getGTrackInfo("", "画笔点击", "action_paintBrush");
    }

    /**
     * 获取统计用户数据对象
     *
     * @param fncode   功能号
     * @param fnname   功能名称
     * @param action   行为
     */
    private GardevikIO.TrackInfo getGTrackInfo(String fncode, String fnname, String action) {
        // Delegates with a null brush value, so the serialized query shows "brushValue":null.
        return getGTrackInfo(fncode, fnname, null, action);
    }

    /**
     * 获取统计用户数据对象
     * @param fncode       功能号
     * @param fnname       功能名称
     * @param brushValue   画笔的数值
     * @param action       行为
     */
    private GardevikIO.TrackInfo getGTrackInfo(String fncode, String fnname, Float brushValue, String action) {

        // A fresh TrackInfo is built per call, so records returned earlier are not changed by
        // later field updates on this object.
        GardevikIO.TrackInfo trackInfo = new GardevikIO.TrackInfo();

        trackInfo.fncode = fncode;                     //新增功能号
        trackInfo.fnname = fnname;                     //新增功能名称
        trackInfo.fngroup = "钢筋点根圈定页面";         //功能组名称
        // A new formatter is created each call and uses a 24-hour clock in the default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        trackInfo.trigertime = sdf.format(Calendar.getInstance().getTime()); //记录时间
        trackInfo.ver = "1.0.0";                       //版本号 格式：   x.y.z
        // The module name joins a fixed page label and the function name, so getCountBtnTrackInfo
        // yields "钢筋点根-钢筋点根圈定页面-计数按钮".
        trackInfo.query = getQuery("钢筋点根-钢筋点根圈定页面-" + fnname, brushValue);     //现场附加信息，可用JSON 字符串
        trackInfo.projectid = projectId;               //操作的工程编号
        trackInfo.pcode = "-105001";                   //产品代码
        trackInfo.gid = userId;                        //用户GID

        trackInfo.action = action;                      //动作标识
        trackInfo.countType = countType;                //自定义埋点类目：用户可能续要同类属的行为记录时，请指定一个唯一的值
        // Stays null for every event except the brush-size adjustment.
        trackInfo.brushValue = brushValue;              //画笔数值

        return trackInfo;
    }

    /**
     * 获取轨迹请求中统一的参数
     *
     * @param modularName_sg 模块名称
     */
    private String getQuery(String modularName_sg) {
        // Same as passing a null brush value to the two-argument form.
        return getQuery(modularName_sg, null);
    }

    /**
     * 获取轨迹请求中统一的参数
     */
    private String getQuery(String modularName_sg, Float brushValue) {
        Query query = new Query();
        query.enterpriseid = tenantId;                  //租户id
        query.enterprisename = tenantName;              //租户名称
        query.orgId = orgId;                            //组织id
        query.orgName = orgName;                        //组织名称
        query.userName_sg = userName;                    //用户名
        query.phone_sg = mobilePhone;                    //手机号
        query.modularName_sg = modularName_sg;          //模块名称
        // The project name is sent only when projectId is set; with projectId null it is "" even
        // if projectName holds a value.
        query.projectName = (projectId == null) ? "" : projectName;     //工程名称

        if(brushValue != null){
            query.brushValue = brushValue;              //画笔数值
        }

        // serializeNulls keeps unset fields in the JSON, so an unassigned tenantId appears as
        // "enterpriseid":null rather than being dropped.
        Gson gson = new GsonBuilder().serializeNulls().create();
        return gson.toJson(query);
    }

    /**
     * 具体的query对象类
     */
    public static class Query {
        public String enterpriseid;            //租户id
        public String enterprisename;          //租户名称
        /**
         * Nothing here reassigns this default, so every query JSON carries "terminal":"app".
         */
        public String terminal = "app";        //终端，为app
        public String orgId;                   //组织id
        public String orgName;                 //组织名称
        public String userName_sg;             //用户名
        public String phone_sg;                //手机号
        public String projectName;             //工程名称
        public String modularName_sg;          //模块名称
        public Float brushValue;              //画笔数值
    }

    /**
     * Both values are boxed Doubles and stay null until assigned.
     */
    public static class Coordinate {
        public Double longitude;    //经度
        public Double latitude;     //纬度
    }


}
