/*
 * Parses a raw query string into a name-to-value map and builds a URL back from such a map.
 * Neither direction decodes or encodes, so a value like x%20y passes through unchanged.
 */
package com.mitetia.sso.token.common.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 
 * URL参数处理工具类
 * 
 *
 */
public final class URLUtils {
	private URLUtils(){}

	/**
	 * <b>getParamByUrl</b>
	 * <li>将查询字符串解析为参数集合，参数值保持原样</li>
	 */
	public static Map<String, String> getParamByUrl(String queryString){
		Map<String, String> params = new HashMap<String, String>();
		if(StringUtils.isEmpty(queryString)){
			return params;
		}
		for(String pair : queryString.split("&")){
			// The limit of 2 keeps any later '=' inside the value, so "t=a=b" gives t mapped to
			// "a=b". A pair without '=' maps to an empty string, and a repeated name keeps its
			// last value.
			String[] keyValue = pair.split("=", 2);
			params.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
		}
		return params;
	}

	/**
	 * <b>appendParams</b>
	 * <li>将参数追加到URL之后，值为null的参数不追加</li>
	 */
	public static String appendParams(String url, Map<String, String> params){
		ArrayList<String> parts = new ArrayList<String>();
		for(Map.Entry<String, String> param : params.entrySet()){
			if(null != param.getValue()){
				parts.add(param.getKey() + "=" + param.getValue());
			}
		}
		if(parts.isEmpty()){
			return url;
		}
		return url + (url.contains("?") ? "&" : "?") + StringUtils.joins(parts, "&");
	}
}
