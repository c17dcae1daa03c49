// Stand-in for the host application's RenditionInfo: an image's pixel size and DPI.
package com.imagetrust.tc.model.object;

public record RenditionInfo(int width, int height, int dpiX, int dpiY) {
	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getDpiX() {
		return dpiX;
	}

	public int getDpiY() {
		return dpiY;
	}
}
