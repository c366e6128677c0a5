import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.app.Headless;

/** Left at its default, the trial stand-in answers that the trial is over. */
public class TrialTest {

    @Test
    public void anExpiredTrialStopsTheStart() throws Exception {
        Headless.main(new String[] { "--appclassloader", "system", "Vampire" });
        Vampire midlet = Vampire.getInstance();
        assertNotNull(midlet);
        assertNull(midlet.gameCanvas);
        assertFalse(Display.getDisplay(midlet).getCurrent() instanceof DraculaCanvas);
    }
}
