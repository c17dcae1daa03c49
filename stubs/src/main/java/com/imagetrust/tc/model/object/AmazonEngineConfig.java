// Stand-in for the host application's AmazonEngineConfig: the Amazon settings of an OCR profile.
package com.imagetrust.tc.model.object;

import scanclient.model.index.OCRProfile;

public record AmazonEngineConfig(OCRProfile profile) {
	public static AmazonEngineConfig getConfigFromProfile(OCRProfile profile) {
		return new AmazonEngineConfig(profile);
	}

	public String getAccessKeyId() {
		return profile.getParameter("amazon_access_key_id");
	}

	public String getSecretKey() {
		return profile.getParameter("amazon_secret_key");
	}

	public String getRegion() {
		return profile.getParameter("amazon_region");
	}
}
