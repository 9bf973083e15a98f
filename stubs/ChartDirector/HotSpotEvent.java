// Stand-in for the commercial ChartDirector library, which no package registry serves: only the
// members this project calls.
package ChartDirector;

import java.util.EventObject;
import java.util.Hashtable;

/** A click on an image map area; the attributes are the query of the area's href. */
public class HotSpotEvent extends EventObject {

	private static final long serialVersionUID = 1L;
	private final Hashtable<?, ?> attrValues;
	private boolean consumed;

	HotSpotEvent(Object source, Hashtable<?, ?> attrValues) {
		super(source);
		this.attrValues = attrValues;
	}

	public Hashtable<?, ?> getAttrValues() {
		return attrValues;
	}

	public boolean isConsumed() {
		return consumed;
	}

	public void consume() {
		consumed = true;
	}

	public String toString() {
		return "HotSpotEvent" + attrValues;
	}
}
