package org.achartengine.renderer;

// Stand-in for the AChartEngine series renderer, not the real one: holds the line colour.

public class XYSeriesRenderer {
	private int color;

	public void setColor(int color) {
		this.color = color;
	}

	public int getColor() {
		return color;
	}
}
