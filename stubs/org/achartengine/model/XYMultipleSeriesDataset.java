package org.achartengine.model;

// Stand-in for the AChartEngine dataset, not the real one: the series of one chart, in order.

import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesDataset {
	private List<XYSeries> seriesList = new ArrayList<XYSeries>();

	public void addSeries(XYSeries series) {
		seriesList.add(series);
	}

	public int getSeriesCount() {
		return seriesList.size();
	}

	public XYSeries getSeriesAt(int index) {
		return seriesList.get(index);
	}
}
