/*
 * Checks URLUtils parsing and appending without any decoding, and that parsing the appended output
 * gives back the same map. Also checks StringUtils emptiness and joining, and that two UUIDUtil
 * values differ.
 */
package com.mitetia.sso.token.common.utils;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;

public class UtilsTest {

	@Test
	public void urlParamsRoundTrip(){
		assertTrue(URLUtils.getParamByUrl(null).isEmpty());
		Map<String, String> params = URLUtils.getParamByUrl("a=1&b=x%20y&c");
		assertEquals("x%20y", params.get("b"));
		assertEquals("", params.get("c"));
		String url = URLUtils.appendParams("http://h/p", params);
		// "c" parsed to an empty value is written back as "c=", so the round trip still matches.
		assertEquals(params, URLUtils.getParamByUrl(url.substring(url.indexOf('?') + 1)));
		assertEquals("http://h/p?q=1&a=1", URLUtils.appendParams("http://h/p?q=1", Collections.singletonMap("a", "1")));
		assertEquals("http://h/p", URLUtils.appendParams("http://h/p", Collections.singletonMap("a", (String) null)));
	}

	@Test
	public void stringsAndUuids(){
		assertTrue(StringUtils.isEmpty(null) && StringUtils.isEmpty(""));
		assertTrue(StringUtils.isNotEmpty("a") && !StringUtils.isNotEmpty(null));
		assertEquals("a&b", StringUtils.joins(new ArrayList<String>(Arrays.asList("a", "b")), "&"));
		// Joining an empty list gives null, not an empty string.
		assertNull(StringUtils.joins(new ArrayList<String>(), "&"));
		assertNotEquals(UUIDUtil.getUuid(), UUIDUtil.getUuid());
	}
}
