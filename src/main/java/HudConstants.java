interface HudConstants {
   /**
    * Read from the screen height when the interface is first used.
    */
   int hudOffset = Game.getLogicalHeight() - 10;
   // the loading bar, above the prompt at y 155
   int LOADING_BAR_Y = 140;
}
