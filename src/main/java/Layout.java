/**
 * Layout of the 128x160 screen.
 */
interface Layout {
    int SCREEN_WIDTH = 128;
    // the modal message box: centre y, x and width
    int CENTER_Y = 80;
    int BOX_X = 2;
    int BOX_WIDTH = 124;
    // the menu area; the rows are centred on MENU_Y + MENU_HEIGHT / 2
    int MENU_Y = 40;
    int MENU_HEIGHT = 100;
}
