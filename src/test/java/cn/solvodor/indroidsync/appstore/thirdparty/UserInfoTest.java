/*
 * Plain JUnit test of UserInfo.parse. Type 1 reads QQ fields (ret, nickname, gender,
 * figureurl_qq_2) and type 2 reads Weibo fields (screen_name, gender, avatar_large); in both, the
 * gender comes out as one letter.
 */
package cn.solvodor.indroidsync.appstore.thirdparty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class UserInfoTest {
	@Test
	public void parsesQQAndWeiboAndRejectsErrorsAndBadJson() throws Exception {
		UserInfo qq = new UserInfo("qq-openid");
		assertTrue(qq.parse(new JSONObject("{\"ret\":0,\"nickname\":\"Q\",\"gender\":\"\u5973\",\"figureurl_qq_2\":\"http://a/100\"}"), 1));
		assertEquals("Q|f|http://a/100|1", qq.getNickName() + "|" + qq.getGender() + "|" + qq.getAvatarUrl() + "|" + qq.getType());

		UserInfo weibo = new UserInfo("5800000001");
		assertTrue(weibo.parse(new JSONObject("{\"screen_name\":\"W\",\"gender\":\"m\",\"avatar_large\":\"http://b/180\"}"), 2));
		assertEquals("W|m|http://b/180|2", weibo.getNickName() + "|" + weibo.getGender() + "|" + weibo.getAvatarUrl() + "|" + weibo.getType());

		// parse returns false for a nonzero ret, a Weibo error_code, or an answer that lacks the
		// name field of its type.
		assertFalse(new UserInfo("x").parse(new JSONObject("{\"ret\":100016,\"msg\":\"bad token\"}"), 1));
		assertFalse(new UserInfo("x").parse(new JSONObject("{\"error_code\":21327,\"error\":\"expired_token\"}"), 2));
		assertFalse(new UserInfo("x").parse(new JSONObject("{\"ret\":0}"), 1));
		assertFalse(new UserInfo("x").parse(new JSONObject("{\"name\":\"W\"}"), 2));
	}
}
