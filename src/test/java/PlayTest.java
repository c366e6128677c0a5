import static org.junit.Assert.*;

import org.junit.Test;

/** The rules of play, on the shipped levels, with keys as a player presses them. */
public class PlayTest {
    private Game game;

    /** Starts play on world, stage, as saved in store "r" and read at the next start. */
    private void play(int world, int stage) throws Exception {
        game = Game.playSaved(world, stage, 0, 5);
        assertEquals(5, game.canvas.gameState);
    }

    /** Holds key for n ticks. */
    private void hold(int key, int n) throws Exception {
        game.press(key);
        game.ticks(n);
        game.release(key);
    }

    private int worldY() throws Exception {
        return game.player().y + game.num("scrollOffsetY");
    }

    private int health() throws Exception {
        return game.player().health;
    }

    @Test
    public void walkingRightScrollsTheMapAndWalkingLeftNeverScrollsBack() throws Exception {
        play(1, 1);
        assertEquals(25, game.canvas.tileTypes[game.canvas.tileMap[3][8]][0]);
        hold(Game.RIGHT, 3);
        assertEquals(12, game.num("scrollOffsetX"));
        assertEquals(16, game.player().x);
        hold('6', 1);
        assertEquals(0, game.num("scrollOffsetX"));
        assertEquals("the map moved one column", 25, game.canvas.tileTypes[game.canvas.tileMap[2][8]][0]);
        hold(Game.LEFT, 6);
        assertEquals(0, game.player().x);
        assertEquals(0, game.num("scrollOffsetX"));
        assertEquals(25, game.canvas.tileTypes[game.canvas.tileMap[2][8]][0]);
        assertFalse(game.player().flipped);
    }

    @Test
    public void aJumpRisesAndFallsBackOntoTheFloor() throws Exception {
        play(1, 1);
        int floor = worldY();
        game.tap('2');
        int top = floor;
        for (int i = 0; i < 40; i++) {
            game.tick();
            top = Math.min(top, worldY());
        }
        assertEquals("92 px up against 4 px of fall a tick", floor - 52, top);
        assertEquals(floor, worldY());
        assertFalse(game.canvas.falling);
    }

    @Test
    public void theLadderIsClimbedUpAndDown() throws Exception {
        play(1, 1);
        hold(Game.RIGHT, 28);
        int floor = worldY();
        hold(Game.UP, 30);
        assertEquals("up to the platform", 48, worldY());
        hold(Game.DOWN, 30);
        assertEquals(floor, worldY());
        hold('2', 30);
        hold(Game.RIGHT, 8);
        assertEquals("on the platform", 48, worldY());
        assertTrue("the flight on the platform", game.canvas.flying);
    }

    @Test
    public void theDashMovesRightAndUpThenLands() throws Exception {
        play(1, 1);
        int floor = worldY();
        game.tap('3');
        assertEquals(18, game.player().state);
        int top = floor;
        for (int i = 0; i < 20; i++) {
            game.tick();
            top = Math.min(top, worldY());
        }
        assertEquals("52 px: three columns and 4 px", 4, game.num("scrollOffsetX"));
        assertEquals(25, game.canvas.tileTypes[game.canvas.tileMap[0][8]][0]);
        assertEquals(floor - 28, top);
        assertEquals(floor, worldY());
        assertEquals(0, game.player().state);
    }

    @Test
    public void slopesScrollTheMapDownToItsBottomEdgeAndNoFurther() throws Exception {
        play(1, 1);
        int floor = worldY();
        hold(Game.RIGHT, 62);
        assertEquals("down the slope into the pit", 48, game.num("scrollOffsetY"));
        hold(Game.RIGHT, 20);
        assertEquals("up the other side the player climbs and the map stays", 48, game.num("scrollOffsetY"));
        assertEquals(floor, worldY());
    }

    @Test
    public void theAttackShootsWithChargesAndIsCancelledWithout() throws Exception {
        play(1, 1);
        game.tap(Game.FIRE);
        game.tick();
        assertEquals("no charge: cancelled", 0, game.player().state);
        assertEquals(0, game.player().phase);
        hold(Game.RIGHT, 8);
        assertEquals("the five charges picked up", 5, game.num("shotCharges"));
        game.tap(Game.FIRE);
        game.tick();
        assertEquals(4, game.num("shotCharges"));
        game.ticks(2);
        Sprite bolt = game.find(101);
        assertNotNull(bolt);
        int x = bolt.x;
        game.tick();
        assertEquals(x + 8, bolt.x);
    }

    @Test
    public void theHunterShootsTheShotHurtsItAndABiteHeals() throws Exception {
        play(2, 1);
        Sprite hunter = game.find(10);
        game.ticks(20);
        assertTrue("its shot hurts", health() < 100);
        hold(Game.RIGHT, 20);
        assertEquals(5, game.num("shotCharges"));
        game.tap(Game.FIRE);
        game.ticks(20);
        assertEquals("a bolt costs 5", 5, hunter.health);
        hold(Game.RIGHT, 9);
        assertEquals("within reach", 28, hunter.x - game.player().x);
        int hurt = health();
        game.tap(Game.FIRE);
        game.tick();
        assertEquals("a bite", 16, game.player().state);
        game.ticks(15);
        assertTrue("biting heals", health() > hurt);
        assertEquals("the bitten hunter falls", 9, hunter.state);
    }

    /** The largest health lost in one tick over n ticks. */
    private int worstHit(int n) throws Exception {
        int worst = 0;
        for (int i = 0; i < n; i++) {
            int before = health();
            game.tick();
            worst = Math.max(worst, before - health());
        }
        return worst;
    }

    @Test
    public void enemiesTwelveAndThirteenHurtOnContact() throws Exception {
        play(1, 2);
        assertEquals("enemy 12 drains 10", 10, worstHit(20));
        hold(Game.RIGHT, 24);
        assertNotNull(game.find(13));
        assertEquals("enemy 13 drains 5", 5, worstHit(60));
    }

    @Test
    public void enemyElevenChargesWhenThePlayerComesNear() throws Exception {
        play(2, 1);
        Sprite charger = null;
        for (int i = 0; i < 80 && (charger == null || charger.state == 0); i++) {
            hold(Game.RIGHT, 1);
            charger = game.find(11);
        }
        assertEquals(2, charger.state);
        assertTrue("it charges once the player is 32 px near", charger.x - game.player().x <= 32);
        int x = charger.x;
        game.tick();
        assertEquals(x - 4, charger.x);
    }

    @Test
    public void theBossHurtsThePlayer() throws Exception {
        play(1, 3);
        game.playRight(60);
        Sprite boss = game.find(14);
        int worst = 0;
        for (int i = 0; i < 40 && worst == 0; i++) {
            if (Math.abs(boss.x - game.player().x) > 24)
                hold(boss.x > game.player().x ? Game.RIGHT : Game.LEFT, 1);
            worst = worstHit(10);
        }
        assertTrue(worst > 0);
    }

    @Test
    public void theShieldWardsOffEnemiesAndTheSlowPickUpHalvesTheirSpeed() throws Exception {
        play(1, 1);
        for (int i = 0; i < 200 && !game.canvas.shielded; i++)
            game.playRight(1);
        for (int i = 0; i < 200 && !game.canvas.powered; i++)
            game.playRight(1);
        int health = health();
        while (game.find(12) == null)
            game.playRight(1);
        Sprite dog = game.find(12);
        int x = dog.x;
        game.ticks(2);
        assertEquals("half of 8 px a tick", x - 8, dog.x);
        while (game.canvas.shielded)
            game.playRight(1);
        assertEquals("no harm while shielded", health, health());
    }

    @Test
    public void drainGroundDrainsHealthUntilALifeIsLost() throws Exception {
        play(1, 1);
        hold(Game.RIGHT, 48);
        assertEquals(2, game.tile(2, 1, game.feetRow()));
        int health = health();
        game.ticks(5);
        assertEquals(health - 20, health());
        game.ticks(40);
        assertEquals("the level starts again", 4, DraculaCanvas.lives);
        assertEquals(100, health());
        assertEquals(25, game.canvas.tileTypes[game.canvas.tileMap[3][8]][0]);
    }

    @Test
    public void killGroundKillsAndTheLastLifeLostReturnsToTheMenu() throws Exception {
        game = Game.playSaved(1, 1, 0, 2);
        assertEquals(2, DraculaCanvas.lives);
        hold(Game.RIGHT, 88);
        assertEquals("the death fall", 9, game.player().state);
        game.ticks(20);
        assertEquals(1, DraculaCanvas.lives);
        assertEquals(5, game.canvas.gameState);
        hold(Game.RIGHT, 88);
        game.ticks(20);
        assertEquals(1, game.canvas.gameState);
        assertEquals("lives back to the saved count", 2, DraculaCanvas.lives);
    }
}
