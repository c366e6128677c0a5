import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** The level files and the level flow, played through the MIDlet from its main menu. */
public class LevelTest {
    private Game game;

    @Before
    public void startGame() throws Exception {
        game = Game.start(null);
        game.toMenu();
    }

    private void playToTheBoss(int world) throws Exception {
        game = Game.playSaved(world, 3, 0, 5);
        game.playRight(60);
        assertTrue((Boolean) game.get("rightEdgeReached"));
    }

    @Test
    public void startShowsTheDialogueThenLoadsTheFirstLevel() throws Exception {
        game.tap(Game.FIRE);
        assertEquals(43, game.canvas.gameState);
        game.tap(Game.SOFT_LEFT);
        assertEquals("one page is left to read", 43, game.canvas.gameState);
        game.tap(Game.SOFT_LEFT);
        assertEquals(5, game.canvas.gameState);
        assertEquals(1, game.num("world"));
        assertEquals(1, game.num("stage"));
        Sprite player = game.player();
        assertEquals(16, player.x);
        assertEquals("the player stands at the start marker", 7, game.tile(1, 1, game.feetRow() - 2));
        assertEquals("on the floor", 1, game.tile(1, 1, game.feetRow()));
        game.tick();
        assertEquals("and stays there", player.y, game.player().y);
        assertEquals(5, game.sprites().size());
        assertNotNull(game.find(25));
        assertNotNull(game.find(19));
    }

    @Test
    public void walkingRightStreamsColumnsUntilTheStreamEnds() throws Exception {
        game.startLevel();
        int streamed = 0;
        int last = game.num("scrollOffsetX");
        game.press(Game.RIGHT);
        while (!((Boolean) game.get("tilesExhausted")).booleanValue() && streamed < 100) {
            game.playRight(1);
            game.press(Game.RIGHT);
            if (game.num("scrollOffsetX") < last)
                streamed++;
            last = game.num("scrollOffsetX");
            assertEquals(16, game.player().x);
        }
        assertEquals("41 columns follow the first 12, and one more read ends the stream", 42, streamed);
        game.playRight(1);
        assertEquals("the player walks on once the map stops", 20, game.player().x);
    }

    @Test
    public void theExitLeadsToTheNextStageAndItsDialogue() throws Exception {
        game.startLevel();
        game.playRight(400);
        assertEquals(43, game.canvas.gameState);
        assertEquals(2, game.num("stage"));
        game.pages();
        assertEquals(5, game.canvas.gameState);
        assertEquals(1, game.num("world"));
        assertEquals("m12 holds enemy 12", 12, game.canvas.tileTypes[game.canvas.tileMap[10][8]][0]);
    }

    @Test
    public void beatingAStageThreeBossLeadsToTheNextWorld() throws Exception {
        playToTheBoss(1);
        game.beatBoss(14, 2000);
        assertEquals(43, game.canvas.gameState);
        assertEquals(2, game.num("world"));
        assertEquals(1, game.num("stage"));
        game.pages();
        assertEquals(5, game.canvas.gameState);
    }

    @Test
    public void finishingWorldFiveShowsTheLastDialogueAndReturnsToTheMenu() throws Exception {
        playToTheBoss(5);
        game.beatBoss(18, 4000);
        assertEquals(43, game.canvas.gameState);
        assertEquals(6, game.num("world"));
        assertFalse((Boolean) game.get("cheatUnlocked"));
        game.pages();
        assertTrue("the level-skip key is unlocked", (Boolean) game.get("cheatUnlocked"));
        game.tick();
        assertEquals(1, game.canvas.gameState);
        assertEquals(1, game.num("world"));
        assertEquals(1, game.num("stage"));
    }

    @Test
    public void theWorldAndStageReachedAreSavedAndReadBack() throws Exception {
        game.startLevel();
        game.playRight(400);
        game.tap(Game.SOFT_RIGHT);
        assertEquals(1, game.canvas.gameState);
        RecordStore store = RecordStore.openRecordStore("r", false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        assertEquals(1, data[1]);
        assertEquals(2, data[2]);
        game.restart();
        assertEquals(1, game.num("world"));
        assertEquals(2, game.num("stage"));
    }
}
