// Stand-in for the commercial ChartDirector library, which no package registry serves: only the
// members this project calls.
package ChartDirector;

import java.util.EventObject;

/** Fired by {@link ChartViewer#updateViewPort}, with what the listener should update. */
public class ViewPortChangedEvent extends EventObject {

	private static final long serialVersionUID = 1L;
	private final boolean updateChart, updateImageMap;

	ViewPortChangedEvent(Object source, boolean updateChart, boolean updateImageMap) {
		super(source);
		this.updateChart = updateChart;
		this.updateImageMap = updateImageMap;
	}

	public boolean needUpdateChart() {
		return updateChart;
	}

	public boolean needUpdateImageMap() {
		return updateImageMap;
	}

	public String toString() {
		return "ViewPortChangedEvent[chart=" + updateChart + ", imageMap=" + updateImageMap + "]";
	}
}
