/*
 * Switches the active Screen among 14 slots, reusing one AppScreen for the menu indices and one
 * GameScreen for index 11. setScreen hides the current screen, clears its slot unless mode is 1,
 * fills the new slot, then calls onShow. The mode, set through setMode before setScreen, decides
 * what entering the game does: 0 starts a new game, 3 loads saved state, and 2 only changes the
 * existing game screen's state.
 */
import javax.microedition.midlet.MIDlet;

public final class ScreenManager extends SceneCanvas
{

    private AppScreen menuScreen;
    
    private GameScreen gameScreen;
    
    byte mode;
    
    public ScreenManager(final MIDlet gameMIDlet,byte mode, final short imageCount, final short channelCount) {
        super(gameMIDlet, imageCount, channelCount);
        // Mode starts at 0, so the first setScreen call below puts the menu screen in slot 0.
        this.mode = 0;
        this.scenes = new Screen[14];
        this.setScreen((byte)0);
        ImageRenderer renderer = getRenderer();
        renderer.keepImageData = true;
        if (renderer.keepImageData) {
            renderer.loadImageData();
        }
        else {
            renderer.imageData = null;
        }
    }

    
    public synchronized final void setScreen(final byte sceneIndex) {
        if (this.scenes[this.currentScene] != null) {
            this.scenes[this.currentScene].onHide();
        }
        // Only mode 1 leaves the old slot filled; the menuScreen and gameScreen fields still hold
        // their instances for reuse either way.
        if (this.mode != 1) {
            this.scenes[this.currentScene] = null;
        }
        this.currentScene = sceneIndex;
        if (this.mode != 2) {
            switch (sceneIndex) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 8: 
                case 9: 
                case 12: 
                case 13: {
                    if (this.menuScreen == null) {
                        this.menuScreen = new AppScreen(this);
                    }
                    this.scenes[sceneIndex] = this.menuScreen;
                    break;
                }
                case 11: { 
                    if (this.gameScreen == null) {
                        this.gameScreen = new GameScreen(this);
                    }
                    this.scenes[sceneIndex] = this.gameScreen;
                    // In modes other than 0 and 3, the game screen is shown as it stands, without
                    // a reset or a load.
                    switch (this.mode) {
                        case 0: {
                            this.gameScreen.startNewGame();
                            System.out.println("new game");
                            break;
                        }
                        case 3: {
                            this.gameScreen.loadState();
                            this.gameScreen.changeState((byte)1);
                            break;
                        }
                    }
                    
                    break;
                }
            }
        }
        // Mode 2 keeps the existing game screen and only switches its state
        else if (GameScreen.previousMode == 13 && GameScreen.currentMode != 1 || GameScreen.currentMode == 13) {
            // State 13 is kept if the game is in it, or came from it and is not now in state 1;
            // for example, previous 13 and current 5 picks 13.
            this.gameScreen.changeState((byte)13);
        }
        else {
            this.gameScreen.changeState((byte)1);
        }
        // onShow runs after any startNewGame, loadState or changeState above, so the screen is
        // shown in its new state.
        this.scenes[sceneIndex].onShow();
    }
    
    public final void setMode(final byte mode) {
        this.mode = mode;
    }
    
}
