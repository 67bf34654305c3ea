/*
 * Single-method callback that GUITool implements to log each read chip.
 */
package galrirex.termutils;

import java.util.EventListener;

/**
 * Posluchac nactenych cipu.
 */
public interface ChipListener extends EventListener {

    void dispatchChip(ChipEvent chipEvent);
}
