package org.achartengine.renderer;

// Stand-in for the AChartEngine chart renderer, not the real one: GraphicalView reads the Y range,
// the axes colour and the series renderers; the other settings are not drawn and are ignored.

import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesRenderer {
	private double yAxisMin;
	private double yAxisMax;
	private int axesColor;
	private List<XYSeriesRenderer> renderers = new ArrayList<XYSeriesRenderer>();

	public void setYAxisMin(double min) {
		yAxisMin = min;
	}

	public double getYAxisMin() {
		return yAxisMin;
	}

	public void setYAxisMax(double max) {
		yAxisMax = max;
	}

	public double getYAxisMax() {
		return yAxisMax;
	}

	public void setAxesColor(int color) {
		axesColor = color;
	}

	public int getAxesColor() {
		return axesColor;
	}

	public void addSeriesRenderer(XYSeriesRenderer renderer) {
		renderers.add(renderer);
	}

	public XYSeriesRenderer getSeriesRendererAt(int index) {
		return renderers.get(index);
	}

	// Not drawn by this stand-in.
	public void setLabelsTextSize(float size) {}
	public void setLegendTextSize(float size) {}
	public void setPanEnabled(boolean enabled) {}
	public void setClickEnabled(boolean enabled) {}
	public void setYLabelsAlign(Paint.Align align) {}
	public void setXLabelsColor(int color) {}
	public void setYLabelsColor(int scale, int color) {}
	public void setMarginsColor(int color) {}
}
