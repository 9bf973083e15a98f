// Stand-in for the commercial ChartDirector library, which no package registry serves: only the
// members this project calls.
package ChartDirector;

import java.util.EventListener;

public interface ViewPortListener extends EventListener {

	void viewPortChanged(ViewPortChangedEvent e);
}
