/*
 * Stand-in for DockingFrames' old interface bibliothek.gui.dock.support.lookandfeel.ComponentCollector,
 * which DockingFrames dropped in 1.0.8. MainFrame still implements it.
 */
package bibliothek.gui.dock.support.lookandfeel;

import java.awt.Component;
import java.util.Collection;

public interface ComponentCollector {

    Collection<Component> listComponents();
}
