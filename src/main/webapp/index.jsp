Signed in as <%= com.mitetia.sso.token.client.web.SSOHelper.getAccount(request) %>
