/*
 * Steps a phase state machine on the canvas once per timer tick: phase 1 waits 30 ticks then sets
 * gameState 8, phase 2 counts 50 ticks only while gameState is 8 then sets 9, phase 3 only
 * repaints, phase 5 advances the game, and phase 6 waits 99 ticks, resets the main menu and
 * returns to phase 3. Other phase values do nothing.
 */
import java.util.TimerTask;

class PhaseTimerTask extends TimerTask {

    private DraculaCanvas canvas;
    public int phase;
    public int counter = 0;

    public PhaseTimerTask(DraculaCanvas canvas) {
        this.canvas = canvas;
        counter = 0;
    }

    public final void run() {

        switch (phase) {

        case 1:
            if (counter >= 30) {
                counter = 0;
                phase = 2;
                canvas.gameState = 8;
                canvas.repaint();
            } else
                counter++;
            break;

        case 2:
            if (counter >= 50) {
                counter = 0;
                phase = 3;
                canvas.gameState = 9;
                canvas.repaint();
            } else if (canvas.gameState == 8)
                counter++;
            break;

        case 3:
            canvas.repaint();
            break;

        case 5:
            // Ticks while paused or while menu options show are skipped entirely, with no update
            // or repaint.
            if (!canvas.paused && !canvas.showingMenuOptions) {
                canvas.updateGame();
                canvas.repaint();
                canvas.serviceRepaints();
            }
            break;

        case 6:
            if (counter >= 99) {
                canvas.resumeLevel = false;
                canvas.menuIndex = 0;
                canvas.menuSize = GameText.mainMenuItems.length;
                phase = 3;
                counter = 0;
                canvas.gameState = 9;
            } else
                counter++;
            canvas.repaint();
            break;

        }

    }

}
