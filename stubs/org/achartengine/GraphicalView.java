package org.achartengine;

// Stand-in for the AChartEngine chart view, not the real one: draws the axes and each series as a
// line in its renderer's colour, scaled to the renderer's Y range and the points' X range.

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class GraphicalView extends View {
	private static final int MARGIN = 20;// space around the plot, in pixels

	private XYMultipleSeriesDataset dataset = null;
	private XYMultipleSeriesRenderer renderer = null;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public GraphicalView(Context context, XYMultipleSeriesDataset dataset,
			XYMultipleSeriesRenderer renderer) {
		super(context);
		this.dataset = dataset;
		this.renderer = renderer;
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2);
	}

	/**
	 * Redraws with the current series and range; callable from any thread.
	 */
	public void repaint() {
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float left = MARGIN;
		float top = MARGIN;
		float right = getWidth() - MARGIN;
		float bottom = getHeight() - MARGIN;

		// axes
		paint.setColor(renderer.getAxesColor());
		canvas.drawLine(left, top, left, bottom, paint);
		canvas.drawLine(left, bottom, right, bottom, paint);

		// X range is taken from the points, since the caller sets only the Y range.
		double xMin = Double.MAX_VALUE;
		double xMax = -Double.MAX_VALUE;
		for (int s = 0; s < dataset.getSeriesCount(); s++) {
			XYSeries series = dataset.getSeriesAt(s);
			for (int i = 0; i < series.getItemCount(); i++) {
				xMin = Math.min(xMin, series.getX(i));
				xMax = Math.max(xMax, series.getX(i));
			}
		}
		double yMin = renderer.getYAxisMin();
		double yMax = renderer.getYAxisMax();

		// Series and renderers are paired by index.
		for (int s = 0; s < dataset.getSeriesCount(); s++) {
			XYSeries series = dataset.getSeriesAt(s);
			Path path = new Path();
			for (int i = 0; i < series.getItemCount(); i++) {
				float x = (float) (left + (series.getX(i) - xMin) / (xMax - xMin) * (right - left));
				float y = (float) (bottom - (series.getY(i) - yMin) / (yMax - yMin) * (bottom - top));
				if (i == 0) {
					path.moveTo(x, y);
				} else {
					path.lineTo(x, y);
				}
			}
			paint.setColor(renderer.getSeriesRendererAt(s).getColor());
			canvas.drawPath(path, paint);
		}
	}
}
