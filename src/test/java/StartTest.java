import static org.junit.Assert.*;

import java.util.Timer;

import org.junit.Test;

import com.fourthpass.billing.midp.TrialOnLaunches;

/** Behind the trial check the MIDlet shows its canvas: the splash, the title, then the main menu. */
public class StartTest {

    @Test
    public void theSplashMovesOnByItselfToTheTitleAndTheMenu() throws Exception {
        TrialOnLaunches.setExpired(false);
        Game game = new Game();
        game.launch(null);
        game.sync();
        assertSame(game.canvas, javax.microedition.lcdui.Display.getDisplay(game.midlet).getCurrent());
        String seen = "" + game.canvas.gameState;
        for (int i = 0; i < 1000 && game.canvas.gameState != 1; i++) {
            Thread.sleep(20);
            if (!seen.endsWith("" + game.canvas.gameState))
                seen += " " + game.canvas.gameState;
        }
        ((Timer) game.get("gameTimer")).cancel();
        assertEquals("6 8 1", seen.replaceAll(" 9", ""));
    }

    @Test
    public void eachScreenMovesOnByAKey() throws Exception {
        Game game = Game.start(null);
        assertEquals(6, game.canvas.gameState);
        game.tap(Game.FIRE);
        assertEquals(8, game.canvas.gameState);
        game.tap(Game.SOFT_LEFT);
        assertEquals(1, game.canvas.gameState);
    }
}
