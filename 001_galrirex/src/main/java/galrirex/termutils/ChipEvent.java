/*
 * Carries a read chip's numeric id and code from the object that raised it to ChipListener
 * implementations. GUITool, for one, writes both values into one line of its window.
 */
package galrirex.termutils;

import java.util.EventObject;

/**
 * Udalost nacteni cipu, kterou terminal predava posluchacum (GUI).
 */
public class ChipEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private int id;
    private String chipCode;

    public ChipEvent(Object source, int id, String chipCode) {
        super(source);
        this.id = id;
        this.chipCode = chipCode;
    }

    public int getId() {
        return id;
    }

    public String getChipCode() {
        return chipCode;
    }
}
