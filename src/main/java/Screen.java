/**
 * Each scene gets onHide before it is swapped out and onShow after it becomes current.
 */
public interface Screen {
    
    void onShow();
    
    void onHide();
    
    void update();
    
    void render();
    
    void onKeyPressed(final int p0);
    
    void onKeyReleased(final int p0);
    
    void handleCommand(final ImageRenderer p0);
}
