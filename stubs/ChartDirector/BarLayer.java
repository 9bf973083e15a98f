// Stand-in for the commercial ChartDirector library, which no package registry serves: only the
// members this project calls.
package ChartDirector;

/** Bars of its data sets side by side at each x. */
public class BarLayer extends Layer {

	BarLayer(XYChart chart) {
		super(chart, BAR);
	}

	/** The stand-in sizes bars by their width alone. */
	public void setBarGap(double barGap, double subBarGap) {
	}

	public void setBarWidth(int width) {
		barWidth = width;
	}
}
