/*
 * Checks through reflection that the encodeType set on a field's @Encode annotation is still
 * readable at run time, which needs runtime retention.
 */
package com.aliyun.oss.baseclient.annotation;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EncodeTest {

	static class Marked {
		@Encode(encodeType = "base64")
		String secret;
	}

	@Test
	public void encodeTypeIsReadAtRunTime() throws Exception {
		Encode encode = Marked.class.getDeclaredField("secret").getAnnotation(Encode.class);
		assertEquals("base64", encode.encodeType());
	}
}
