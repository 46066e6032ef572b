/*
 * Returns random UUIDs as 36-character hyphenated strings; the class is never instantiated.
 */
package com.mitetia.sso.token.common.utils;

import java.util.UUID;

/**
 * 
 * 生成UUID字符串工具类
 * 
 *
 */
public class UUIDUtil {
	private UUIDUtil(){}
	
	/**
	 * <b>getUuid</b>
	 * <li>生成UUID字符串</li>
	 */
	public static String getUuid(){
		return UUID.randomUUID().toString();
	}
}
