// Stand-in for the commercial ChartDirector library, which no package registry serves: only the
// members this project calls.
package ChartDirector;

/** Colours of the plot area; its position is kept by the chart. */
public class PlotArea {

	int background = 0xffffff, grid = 0xc0c0c0;

	public void setGridColor(int hGridColor, int vGridColor) {
		// vGridColor is ignored; ChartDirector draws the vertical grid lines in that colour.
		grid = hGridColor;
	}

	public void setBackground(int color) {
		background = color;
	}
}
