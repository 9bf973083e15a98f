// Stand-in for the commercial ChartDirector library, which no package registry serves: the project
// names this type only.
package ChartDirector;

/** A selection on a chart; the stand-in makes none. */
public class SelectionEvent {
}
