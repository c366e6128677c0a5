import java.lang.reflect.Field;
import java.util.Enumeration;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.fourthpass.billing.midp.TrialOnLaunches;

/**
 * Starts the real MIDlet in MicroEmulator's Headless launcher, behind the trial check, and drives
 * its canvas as a player does: keys go through the emulator's display, and tick() runs the game's
 * own timer task once.
 */
class Game {
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    Vampire midlet;
    DraculaCanvas canvas;
    private DisplayAccess display;

    /** Launches the MIDlet (with a JAD's properties when jad is not null) and stops its timer. */
    static Game start(String jad) throws Exception {
        TrialOnLaunches.setExpired(false);
        Game game = new Game();
        game.launch(jad);
        ((Timer) game.get("gameTimer")).cancel();
        return game;
    }

    void launch(String jad) throws Exception {
        String[] args = { "--appclassloader", "system", "Vampire", "--propertiesjad", jad };
        if (jad == null) {
            String[] plain = { "--appclassloader", "system", "Vampire" };
            args = plain;
        }
        Headless.main(args);
        midlet = Vampire.getInstance();
        canvas = midlet.gameCanvas;
        display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /**
     * Waits until the emulator has handled every event sent so far, paints included; at most 2 s
     * once the MIDlet has ended and its events stop.
     */
    void sync() throws Exception {
        final Object done = new Object();
        final boolean[] ran = { false };
        synchronized (done) {
            Display.getDisplay(midlet).callSerially(new Runnable() {
                public void run() {
                    synchronized (done) {
                        ran[0] = true;
                        done.notifyAll();
                    }
                }
            });
            if (!ran[0])
                done.wait(2000);
        }
        if (canvas != null)
            canvas.serviceRepaints();
    }

    void press(int key) throws Exception {
        display.keyPressed(key);
        sync();
    }

    void release(int key) throws Exception {
        display.keyReleased(key);
        sync();
    }

    void tap(int key) throws Exception {
        press(key);
        release(key);
    }

    /** One tick of the game's timer task, as the 100 ms timer runs it. */
    void tick() throws Exception {
        ((PhaseTimerTask) get("gameTask")).run();
        sync();
    }

    void ticks(int n) throws Exception {
        for (int i = 0; i < n; i++)
            tick();
    }

    /** From the splash, by keys, to the main menu. */
    void toMenu() throws Exception {
        tap(FIRE);
        tap(FIRE);
    }

    /** From the main menu's Start through the level's dialogue pages into play. */
    void startLevel() throws Exception {
        tap(FIRE);
        pages();
    }

    /** Pages through a level dialogue with the left soft key until play starts. */
    void pages() throws Exception {
        for (int i = 0; i < 30 && canvas.gameState == 43; i++)
            tap(SOFT_LEFT);
    }

    /** Starts play on the level saved in store "r", as the next start of the canvas reads it. */
    static Game playSaved(int world, int stage, int cheat, int lives) throws Exception {
        Game game = start(null);
        save(world, stage, cheat, lives);
        game.restart();
        game.toMenu();
        game.startLevel();
        return game;
    }

    /** The next start of the game canvas: the MIDlet is started again and builds a new one. */
    void restart() throws Exception {
        ((Timer) get("gameTimer")).cancel();
        midlet.gameCanvas = null;
        MIDletBridge.getMIDletAccess(midlet).startApp();
        canvas = midlet.gameCanvas;
        ((Timer) get("gameTimer")).cancel();
    }

    /** Writes record 1 of store "r" as the game saves it: sound, world, stage, cheat, lives. */
    static void save(int world, int stage, int cheat, int lives) throws Exception {
        RecordStore store = RecordStore.openRecordStore("r", true);
        byte[] data = { 1, (byte) world, (byte) stage, (byte) cheat, (byte) lives };
        if (store.getNumRecords() == 0)
            store.addRecord(data, 0, 5);
        else
            store.setRecord(1, data, 0, 5);
        store.closeRecordStore();
    }

    /** The collision attribute (1) or ground effect (2) of a cell of the map, in tiles. */
    int tile(int attribute, int column, int row) {
        return canvas.tileTypes[canvas.tileMap[column][row]][attribute];
    }

    /** The map row of the player's feet. */
    int feetRow() throws Exception {
        return ((player().y + num("scrollOffsetY")) >> 4) + 2;
    }

    /**
     * Holds the right key and ticks while the level is played, jumping over kill ground ahead, for
     * at most n ticks.
     */
    void playRight(int n) throws Exception {
        press(RIGHT);
        for (int i = 0; i < n && canvas.gameState == 5; i++) {
            int column = ((player().x + num("scrollOffsetX")) >> 4) + 1;
            if (!canvas.falling && (effect(column) == 3 || effect(column + 1) == 3))
                tap(UP);
            tick();
        }
        release(RIGHT);
    }

    private int effect(int column) throws Exception {
        return column < 12 && canvas.tileMap[column][feetRow()] >= 0 ? tile(2, column, feetRow()) : 0;
    }

    Vector sprites() throws Exception {
        return ((SpriteRenderer) get("imageLoader")).sprites;
    }

    /** The first sprite of that type, or null. */
    Sprite find(int type) throws Exception {
        for (Enumeration e = sprites().elements(); e.hasMoreElements();) {
            Sprite s = (Sprite) e.nextElement();
            if (s.type == type)
                return s;
        }
        return null;
    }

    /**
     * Fights the boss of a stage-3 level by biting it whenever it stands idle within reach, with
     * the player's health kept up, until the level ends or n ticks have passed.
     */
    void beatBoss(int type, int n) throws Exception {
        for (int i = 0; i < n && canvas.gameState == 5; i++) {
            Sprite boss = find(type);
            Sprite p = player();
            p.health = 100;
            int key = boss == null || Math.abs(boss.x - p.x) < 24 ? 0 : boss.x > p.x ? RIGHT : LEFT;
            if (key != 0 && p.state != 16 && p.state != (key == RIGHT ? 1 : 2))
                press(key);
            else if (key == 0 && (p.state == 1 || p.state == 2))
                release(p.state == 1 ? RIGHT : LEFT);
            if (key == 0 && boss != null && boss.state == 0 && p.phase == 0 && p.state == 0)
                press(FIRE);
            tick();
        }
    }

    Sprite player() throws Exception {
        return (Sprite) get("player");
    }

    /** A field of the canvas, private ones included. */
    Object get(String name) throws Exception {
        Field f = DraculaCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(canvas);
    }

    int num(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }
}
