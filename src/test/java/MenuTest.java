import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** The main menu, the help and about forms, exit, pause, the pause menu and the cheat keys. */
public class MenuTest {

    private Game menu() throws Exception {
        Game game = Game.start(null);
        game.toMenu();
        return game;
    }

    private Game play(String jad) throws Exception {
        Game game = Game.start(jad);
        game.toMenu();
        game.startLevel();
        return game;
    }

    /** Holding right for a tick scrolls the map: play updates. */
    private void assertPlayGoesOn(Game game) throws Exception {
        game.press(Game.RIGHT);
        game.tick();
        assertEquals(4, game.num("scrollOffsetX"));
    }

    @Test
    public void theMainMenuMovesAroundItsFourItems() throws Exception {
        Game game = menu();
        game.tap(Game.UP);
        assertEquals(3, game.canvas.menuIndex);
        game.tap(Game.DOWN);
        assertEquals(0, game.canvas.menuIndex);
        game.tap('8');
        assertEquals(1, game.canvas.menuIndex);
        game.tap('2');
        assertEquals(0, game.canvas.menuIndex);
    }

    @Test
    public void helpAndAboutOpenFormsThatGoBack() throws Exception {
        Game game = menu();
        String[] titles = { "帮助", "关于" };
        for (int i = 0; i < 2; i++) {
            game.tap(Game.DOWN);
            game.tap(i == 0 ? '5' : Game.SOFT_RIGHT);
            TextForm form = (TextForm) Display.getDisplay(game.midlet).getCurrent();
            assertEquals(titles[i], form.getTitle());
            if (i == 0)
                assertEquals(GameText.storyLines[0], ((StringItem) form.get(0)).getText());
            back(game, form);
            assertEquals(1, game.canvas.gameState);
        }
    }

    @Test
    public void theHelpTextPageDrawsTheStory() throws Exception {
        Game game = menu();
        game.canvas.gameState = 40;
        game.canvas.paint(Image.createImage(176, 220).getGraphics());
        assertEquals(3, game.canvas.gameState);
        // a screen that holds more lines than the story wraps into, whatever the fonts
        Field lines = DraculaCanvas.class.getDeclaredField("visibleLines");
        lines.setAccessible(true);
        lines.setInt(game.canvas, game.num("maxTopLine") + 1);
        game.canvas.paint(Image.createImage(176, 220).getGraphics());
    }

    /** The form's 返回 command, as the emulator hands it to the form's listener. */
    private void back(Game game, TextForm form) throws Exception {
        form.commandAction(new Command("返回", Command.CANCEL, 1), form);
        game.sync();
        assertSame(game.canvas, Display.getDisplay(game.midlet).getCurrent());
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        Game game = menu();
        game.tap(Game.UP);
        // no sync(): once the MIDlet has ended, Display.getDisplay has no context to look up
        MIDletBridge.getMIDletAccess(game.midlet).getDisplayAccess().keyPressed(Game.FIRE);
        Field destroyed = MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        for (int waited = 0; waited < 2000 && !destroyed.getBoolean(game.midlet); waited += 50)
            Thread.sleep(50);
        assertTrue(destroyed.getBoolean(game.midlet));
    }

    @Test
    public void theRightSoftKeyPausesAndResumesPlay() throws Exception {
        Game game = play(null);
        game.tap(Game.SOFT_RIGHT);
        assertTrue(game.canvas.paused);
        game.press(Game.RIGHT);
        game.ticks(3);
        assertEquals("no update while paused", 0, game.num("scrollOffsetX"));
        game.tap(Game.SOFT_RIGHT);
        assertFalse(game.canvas.paused);
        assertPlayGoesOn(game);
    }

    @Test
    public void theLeftSoftKeyOpensThePauseMenuAndRunsItsItem() throws Exception {
        Game game = play(null);
        game.tap(Game.SOFT_LEFT);
        assertTrue(game.canvas.showingMenuOptions);
        game.press(Game.RIGHT);
        game.tick();
        assertEquals("no update while the menu shows", 0, game.num("scrollOffsetX"));
        game.tap(Game.DOWN);
        game.tap(Game.DOWN);
        game.tap(Game.UP);
        assertEquals(1, game.canvas.menuIndex);
        game.tap(Game.SOFT_LEFT);
        TextForm form = (TextForm) Display.getDisplay(game.midlet).getCurrent();
        assertEquals("帮助", form.getTitle());
        back(game, form);
        game.tap(Game.UP);
        game.tap(Game.SOFT_LEFT);
        assertFalse("继续 closes the menu", game.canvas.showingMenuOptions);
        assertPlayGoesOn(game);
    }

    @Test
    public void hidingTheCanvasDuringPlayPausesIt() throws Exception {
        Game game = play(null);
        Display.getDisplay(game.midlet).setCurrent(new Form("other"));
        game.sync();
        assertTrue(game.canvas.paused);
    }

    @Test
    public void pausingTheMidletPausesTheGameAndTheLeftSoftKeyResumesIt() throws Exception {
        Game game = play(null);
        MIDletAccess access = MIDletBridge.getMIDletAccess(game.midlet);
        access.pauseApp();
        assertEquals(21, game.canvas.gameState);
        access.startApp();
        game.sync();
        game.tap(Game.SOFT_LEFT);
        assertEquals(5, game.canvas.gameState);
        assertPlayGoesOn(game);
    }

    @Test
    public void pausingTheMidletOffPlayLeavesTheMenuAndTheDialogue() throws Exception {
        Game game = menu();
        MIDletAccess access = MIDletBridge.getMIDletAccess(game.midlet);
        access.pauseApp();
        access.startApp();
        game.sync();
        assertEquals(1, game.canvas.gameState);
        game.tap(Game.DOWN);
        assertEquals(1, game.canvas.menuIndex);
        game.tap(Game.UP);
        game.tap(Game.FIRE);
        assertEquals(43, game.canvas.gameState);
        access.pauseApp();
        access.startApp();
        game.sync();
        assertEquals(43, game.canvas.gameState);
        // each repaint, as a resume sends, shows the next page; one after the last draws no page
        for (int i = 0; i < 3; i++)
            game.canvas.paint(Image.createImage(176, 220).getGraphics());
        game.pages();
        assertPlayGoesOn(game);
    }

    @Test
    public void theCheatKeysWorkWithTheProperty() throws Exception {
        Game game = play("src/test/resources/cheat.jad");
        game.tap('#');
        assertTrue("flight", game.canvas.flying);
        game.tap('*');
        assertTrue(game.sprites().size() > 0);
        for (int i = 0; i < game.sprites().size(); i++)
            assertEquals("every sprite falls", 9, ((Sprite) game.sprites().elementAt(i)).state);
        game.tap('0');
        assertEquals(43, game.canvas.gameState);
        assertEquals(2, game.num("stage"));
    }

    @Test
    public void theLevelSkipKeyNeedsThePropertyOrTheLastWorldFinished() throws Exception {
        Game game = play(null);
        game.tap('0');
        game.tap('#');
        assertEquals(5, game.canvas.gameState);
        assertFalse(game.canvas.flying);
        game = Game.playSaved(1, 1, 1, 5);
        game.tap('0');
        assertEquals(43, game.canvas.gameState);
        assertEquals(2, game.num("stage"));
    }
}
