// Stand-in for the host application's RecognitionEngine: the engines, each bound to the plug-in id that provides it.
package com.imagetrust.tc.model.object;

public enum RecognitionEngine {
	TEXTRACT_AMAZON;

	private String pluginId;

	public static void registerPluginFactory(RecognitionEngine engine, String pluginId) {
		engine.pluginId = pluginId;
	}

	public String getPluginId() {
		return pluginId;
	}
}
