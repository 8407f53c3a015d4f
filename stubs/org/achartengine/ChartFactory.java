package org.achartengine;

// Stand-in for the AChartEngine chart library, not the real one: only what ViewTimeTemp calls.

import android.content.Context;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class ChartFactory {

	public static GraphicalView getLineChartView(Context context, XYMultipleSeriesDataset dataset,
			XYMultipleSeriesRenderer renderer) {
		return new GraphicalView(context, dataset, renderer);
	}
}
