interface HudConstants {
   /**
    * Read from the screen height when the interface is first used.
    */
   int hudOffset = Game.screenHeight() - 10;
}
