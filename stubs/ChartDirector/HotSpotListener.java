// Stand-in for the commercial ChartDirector library, which no package registry serves: only the
// members this project calls.
package ChartDirector;

import java.util.EventListener;

/** Told of mouse actions on the areas of a viewer's image map (the stand-in reports clicks). */
public interface HotSpotListener extends EventListener {

	void hotSpotClicked(HotSpotEvent e);

	void hotSpotEntered(HotSpotEvent e);

	void hotSpotExited(HotSpotEvent e);

	void hotSpotPressed(HotSpotEvent e);

	void hotSpotReleased(HotSpotEvent e);
}
