/*
 * Checks that GalneniaAuthForUnity's answers reach the Unity object named by
 * setCallbackTargetObjectName. After initialize, login and checkToken, exactly three messages
 * arrive in order, an ID is set, and the authentication type is "galnenia".
 */
package com.galnenia.GalneniaAuthPlugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.galnenia.androidPlugin.PluginTest;

import java.util.Arrays;

import org.junit.Test;

public class GalneniaAuthForUnityTest extends PluginTest {
	@Test
	public void sdkAnswersReachTheNamedObject() {
		GalneniaAuthForUnity auth = new GalneniaAuthForUnity();
		auth.setCallbackTargetObjectName("AuthObject");
		auth.initialize(activity, "ja", "https://example.test/", "/auth");
		auth.login();
		auth.checkToken();

		assertNotNull(GalneniaAuthForUnity.getGalneniaID());
		assertEquals("galnenia", GalneniaAuthForUnity.getAuthenticationType());
		assertEquals(Arrays.asList("AuthObject.OnAuthFinish: SUCCESS", "AuthObject.OnLoginFinish: ",
				"AuthObject.OnCheckToken: true"), unity());
	}
}
