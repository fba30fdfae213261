/**
 * Callbacks each screen gives ScreenManager: lifecycle events, per-frame update, key input and
 * drawing.
 */
public interface Screen {
    
    void onShow();
    
    void onHide();
    
    void onPause();
    
    void tick();
    
    void onKeyPressed(final int keyCode);
    
    void onKeyReleased(final int keyCode);
    
    void draw(final ImageRenderer renderer);
}
