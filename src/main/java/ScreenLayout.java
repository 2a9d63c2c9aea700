/**
 * Screen positions for menus and panels, each an offset from GameCanvas2's screen size. They are
 * computed once, when the class is first used, so GameCanvas2.screenWidth and screenHeight must
 * already hold their final values by then. On a 176 by 204 screen, titleX is 62, titleY 73 and
 * footerY 188. hintY builds on buttonY and lastColumnX on captionX, and bottomY is based on
 * halfWidth, not on height.
 */
public final class ScreenLayout {

    public final static int                 titleX = GameCanvas2.screenWidth / 2 - 26;

    public final static int                 titleY = GameCanvas2.screenHeight / 2 - 29;

    public final static int                 menuLeftX = GameCanvas2.screenWidth / 2 - 41;

    public final static int                 menuTopY = GameCanvas2.screenHeight / 2 - 35;

    
    public final static int                 panelX = GameCanvas2.screenWidth   /  2 - 48;

    public final static int                 footerY = GameCanvas2.screenHeight - 16;
    
    public final static int                 headerX = GameCanvas2.screenWidth / 2 - 65 + 5;
    
    public final static int                 logoY = GameCanvas2.screenHeight / 4 - 40;
    
    public final static int                 buttonY = GameCanvas2.screenHeight - 48;
    
    public final static int                 hintY = buttonY - 3 - 12;
    
    public final static int                 rightEdgeX = GameCanvas2.screenWidth - 15 - 1;
    
    public final static int                 thirdHeight = GameCanvas2.screenHeight / 3;
    
    public final static int                 centerX = GameCanvas2.screenWidth / 2 - 5;

    public final static int                 captionX = GameCanvas2.screenWidth / 2 - 22;
    
     public final static int                 lastColumnX = captionX - 4;
    
    public final static int                 scoreX = GameCanvas2.screenWidth - 6 - 4 - 6 + 4;
    
    public final static int                 bottomY = GameCanvas2.halfWidth - 25;

    public final static int                 buttonX = GameCanvas2.screenWidth / 2 - 11;

    public final static int                 buttonX2 = GameCanvas2.screenWidth / 2 - 11;

    public final static int                 iconX = GameCanvas2.screenWidth / 2 - 27;

    public final static int                 iconY = 43;
    
}
