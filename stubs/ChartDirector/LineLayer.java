// Stand-in for the commercial ChartDirector library, which no package registry serves: only the
// members this project calls.
package ChartDirector;

/** A layer of points, lines or step lines. */
public class LineLayer extends Layer {

	LineLayer(XYChart chart, int kind) {
		super(chart, kind);
	}

	public void setLineWidth(int width) {
		lineWidth = width;
	}

	/** The handle of a data set's line, for {@link XYChart#addInterLineLayer}. */
	public DataSet getLine(int dataSet) {
		return getDataSet(dataSet);
	}
}
