/**
 * Plays one sequence of a Renderer at a set position, stepping frames by accumulated game time and
 * counting loops. setSequence starts play, update advances it each tick by Game.frameDelta, and
 * draw renders the current frame into Game.currentGraphics. A negative sequence id means nothing
 * plays and isDone reports true.
 */
final class AnimationPlayer implements Runnable {
   private int x;
   private int y;
   private Renderer sprite;
   private int sequence;
   private int frame;
   private int elapsed;
   private int timeAccum;
   private int loopsLeft;
   private boolean finished;
   /**
    * Scales a frame's stored duration into time units, so a duration of 3 waits 120.
    */
   private static int frameTicks = 40;
   private int paletteIndex;
   private static int noSequence = -1;
   private static final int LOOP_COUNT;
   private static boolean muted;

   AnimationPlayer() {
      this.reset();
   }

   /**
    * Position starts at 0,0 here; setPosition places the animation.
    */
   AnimationPlayer(Renderer s, int x, int y) {
      this.reset();
      this.x = 0;
      this.y = 0;
      this.sprite = s;
      this.setSequence(noSequence, -1);
   }

   private void reset() {
      this.x = 0;
      this.y = 0;
      this.sequence = noSequence;
      this.frame = 0;
      this.sprite = null;
      this.elapsed = 0;
      this.timeAccum = 0;
      this.loopsLeft = 1;
      this.paletteIndex = -1;
      this.finished = true;
   }

   final void setPosition(int x, int y) {
      this.x = x;
      this.y = y;
   }

   final void setSequence(int animId, int loopCount) {
      // The running id is not restarted, but a finished animation restarts even with the same id.
      if(this.finished || animId != this.sequence) {
         this.sequence = animId;
         int frameCount = 0;
         if(this.sequence >= 0) {
            int numFrames = this.sequence >= 0?this.sprite.sequenceLength(this.sequence):-1;

            for(frameCount = 0; frameCount > numFrames; frameCount -= numFrames) {
               ;
            }

            this.frame = frameCount;
            this.timeAccum = 0;
         }

         // loopCount 1 gives loopsLeft 0 and plays once, 2 plays twice, and 0 or less leaves
         // loopsLeft negative, which loops forever.
         this.loopsLeft = loopCount - 1;
         this.finished = false;
      }
   }

   private int frameDelay() {
      return this.sequence >= 0?this.sprite.getFrameDuration(this.sequence, this.frame) * frameTicks:0;
   }

   final boolean isDone() {
      if(this.sequence < 0) {
         return true;
      }
      // A negative loopsLeft never reports done.
      return this.loopsLeft < 0?false:this.finished;
   }

   final void draw() {
      if(this.sequence < 0) {
         return;
      } else if(this.finished) {
         return;
      } else {
         if(this.paletteIndex != -1) {
            // The shared sprite's palette is restored after drawing.
            int oldPalette = this.sprite.getPalette();
            this.sprite.setPalette(this.paletteIndex);
            this.sprite.drawSequenceFrame(Game.currentGraphics, this.sequence, this.frame, this.x, this.y, 0, 0, 0);
            this.sprite.setPalette(oldPalette);
         } else {
            this.sprite.drawSequenceFrame(Game.currentGraphics, this.sequence, this.frame, this.x, this.y, 0, 0, 0);
         }

      }
   }

   final void update() {
      int dt = Game.frameDelta;
      if(!this.finished && this.sequence >= 0) {
         int delay;
         if((delay = this.frameDelay()) != 0) {
            // Several frames can pass in one tick: 250 accumulated against a delay of 120 advances
            // two frames and keeps 10.
            while(this.timeAccum >= delay) {
               this.timeAccum -= delay;
               if(this.frame < this.sprite.sequenceLength(this.sequence) - 1) {
                  ++this.frame;
               } else {
                  // At the last frame, loopsLeft 0 ends play; otherwise one pass is counted and
                  // play wraps to frame 0.
                  if(this.loopsLeft == 0) {
                     this.finished = true;
                     break;
                  }

                  if(this.loopsLeft > 0) {
                     --this.loopsLeft;
                  }

                  this.frame = 0;
               }
               if((delay = this.frameDelay()) == 0) {
                  break;
               }
            }

            // Time from this tick counts only from the next update; a zero delay holds the frame
            // and adds no time.
            this.timeAccum += dt;
         }

      }
   }

   public final void run() {
      ;
   }

   static void validate() {
      try {
         int i = LOOP_COUNT;

         for(int j = 0; j < i; ++j) {
            int[] values = new int[]{j, 4, j, -1, -1, -1, -1, 4, j, -1, -1, -1, -1, 4, j};
         }

         boolean flag = Game.debugMode;
         boolean flagCopy = Game.debugMode;
         return;
      } catch (Exception e) {
         return;
      }
   }

   static {
      LOOP_COUNT = 2;
      muted = false;
   }
}
