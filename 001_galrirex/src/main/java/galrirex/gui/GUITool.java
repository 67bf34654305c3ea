package galrirex.gui;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import galrirex.termutils.ChipEvent;
import galrirex.termutils.ChipListener;

/**
 * Okno GUITool (prepinac -g). Jedno okno pro cely program: do nej pise i kazdy
 * GUITool, ktery MainPort registruje jako posluchace cipu terminalu OrbisStrip2Chip.
 */
public class GUITool implements Runnable, ChipListener {

    private static JFrame frame;
    private static JTextArea textArea;

    /** Vytvori okno pri prvnim pouziti (volat ve vlakne Swingu). */
    private static JTextArea getTextArea() {
        if (frame == null) {
            textArea = new JTextArea(20, 50);
            textArea.setEditable(false);
            frame = new JFrame("GalriRex GUITool");
            frame.add(new JScrollPane(textArea));
            frame.pack();
        }
        return textArea;
    }

    @Override
    public void run() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                getTextArea();
                frame.setVisible(true);
            }
        });
    }

    @Override
    public void dispatchChip(ChipEvent chipEvent) {
        final String line = "Cip " + chipEvent.getChipCode() + " (id " + chipEvent.getId() + ")";
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                getTextArea().append(line + "\n");
            }
        });
    }
}
