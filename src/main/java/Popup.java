import javax.microedition.lcdui.*;
import javax.microedition.rms.*;

/** The screen handlers of MainCanvas.paint()'s phase machine and the screen stack. */
public class Popup {
}
