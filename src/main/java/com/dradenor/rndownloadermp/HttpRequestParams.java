/*
 * Holds string key-value maps grouped under four enum categories, which the enum's comments tie to
 * page parsing and download parameters and results; the whole holder can be serialized.
 */
package com.dradenor.rndownloadermp;

import java.io.Serializable;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/**
 * Using for get/post parameters;
 */
public class HttpRequestParams implements Serializable{
    private final EnumMap<Type, Map<String, String>> paramsMap = new EnumMap<>(Type.class);

    public enum Type{
        PAGE_RESULT_PARAMETERS, //页面解析的各参数
        PAGE_RESULT_PROPERTIES, //页面解析结果
        DOWNLOAD_PARAMETERS, //下载连接参数
        DOWNLOAD_PROPERTIES //下载连接获得的信息
    }

    public HttpRequestParams(){

    }

    /**
     * Copies each category the original has into a new HashMap, so later puts on either object's
     * maps don't reach the other; categories absent in the original stay absent here.
     */
    public HttpRequestParams(HttpRequestParams originalTaskParams) {
        for(Type type : Type.values()){
            Map<String, String> params = originalTaskParams.getParams(type);
            if(params != null){
                paramsMap.put(type, new HashMap<String, String>(params));
            }
        }
    }

    public void addParams(Type type, Map<String, String> params){
        // Stores the given map itself and replaces any map already under that type.
        paramsMap.put(type, params);
    }

    public Map<String, String> getParams(Type type){
        return paramsMap.get(type);
    }
}
