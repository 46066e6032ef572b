/*
 * Null-safe empty checks and separator joining for strings.
 */
package com.mitetia.sso.token.common.utils;

import java.util.ArrayList;

/**
 * 
 * 字符串处理工具类
 * 
 *
 */
public final class StringUtils {
	/**
	 * <b>isNotEmpty</b>
	 * <li>判断字符串是否不为空</li>
	 * @return true if not empty
	 */
	public static Boolean isNotEmpty(String source){
		// Only null and "" count as empty; " " is not empty.
		return null != source && !"".equals(source);
	}
	/**
	 * <b>isEmpty</b>
	 * <li>判断字符串是否为空</li>
	 */
	public static Boolean isEmpty(String source){
		return null == source || "".equals(source);
	}
	
	/**
	 * <b>joins</b>
	 * <li>以指定格式输出集合数据</li>
	 */
	public static String joins(ArrayList<String> parts,String join){
		StringBuilder sbuilder = new StringBuilder();
		if(null != parts && !parts.isEmpty()){
			for (String part:parts){
				sbuilder.append(join + part);
			}
		}
		String result = sbuilder.toString();
		// Each part is prefixed with the separator, then the first separator is cut off. Example:
		// ["a","b"] with "," gives ",a,b", then "a,b". A null or empty list gives null.
		return result.length() > 0 ? (result.substring(join.length())) : null;
	}

}
