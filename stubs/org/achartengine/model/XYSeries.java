package org.achartengine.model;

// Stand-in for the AChartEngine series, not the real one: a titled list of (x, y) points.

import java.util.ArrayList;
import java.util.List;

public class XYSeries {
	private String title;
	private List<Double> xs = new ArrayList<Double>();
	private List<Double> ys = new ArrayList<Double>();

	public XYSeries(String title) {
		this.title = title;
	}

	public void add(double x, double y) {
		xs.add(x);
		ys.add(y);
	}

	public void clear() {
		xs.clear();
		ys.clear();
	}

	public int getItemCount() {
		return xs.size();
	}

	public double getX(int index) {
		return xs.get(index);
	}

	public double getY(int index) {
		return ys.get(index);
	}
}
