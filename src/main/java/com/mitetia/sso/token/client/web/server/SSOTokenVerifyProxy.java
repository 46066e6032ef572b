package com.mitetia.sso.token.client.web.server;

import com.mitetia.sso.token.client.web.SSOHelper;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.ExpiredJwtException;

import java.net.URL;

import javax.servlet.http.HttpServletRequest;

/**
 * 
 * SSO权限验证相关
 *
 * 
 */
public final class SSOTokenVerifyProxy {
	
	/**
	 * Only static members, so it is never instantiated.
	 */
	private SSOTokenVerifyProxy(){}
	
	/**
	 * 验证Token的有效性
	 * 
	 * @param token 
	 * <li>用户认证成功时所产生的JWT令牌ID</li>
	 * @param appId 
	 * <li>请求验证的客户端应用标识，此项作为预留字段</li>
	 * @return authentication result if Token is valid return true, otherwise return false
	 */
	public static boolean validTokenThroughSSOServer(HttpServletRequest request, String issuer, String token, String appId) {
		boolean flag = false;
		
		try {
			Claims claims = SSOHelper.parseJWT(token);
			if(claims !=null) {
				
				String iss = claims.getIssuer();
				String aud = claims.getAudience(); //接受方Url
				URL url = new URL(request.getRequestURL().toString());
				String port = url.getPort()==-1 ? "80" : url.getPort()+"";
		        String strUrl = "http://"+url.getHost()+":"+port;
		        System.out.println("SS0 ==="+aud+" "+strUrl);
		        // A null issuer argument throws here; the general catch turns that into false.
		        if (issuer.equals(iss) && strUrl.equals(aud)) {
			        System.out.println("SSO ======  门户验证成功 success");
			        flag = true;
		        }
			}
		} catch (ExpiredJwtException eje) {
			//如果Token过期
			System.out.println("SSO ======  门户票據過期");
		}catch (Exception e) {
			//如果Token验证出现异常信息
			e.printStackTrace();
			System.out.println("SSO ======  门户验证错误 err");
		}
		return flag;
	}
}
