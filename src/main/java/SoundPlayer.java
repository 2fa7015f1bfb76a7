/*
 * Keeps up to 17 decoded sounds as byte arrays by index and plays them through one shared MMAPI
 * Player. init allocates the slots and starts a background thread, and loadSound fills a slot and
 * picks its MIME type. play, stop and requestStopAll only post a command under the class lock; run
 * polls, takes the command and carries it out, so the Player is driven only from that thread.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

final class SoundPlayer implements Runnable {
   private static SoundPlayer instance = null;
   private static Thread thread;
   private static byte[][] soundDatas = null;
   private static String[] mimeTypes = null;
   private static int currentIndex = -2;
   private static int command;
   private static int pendingLoops;
   private static int pendingIndex;
   private static int pendingParam;
   private static Player player = null;

   static void init(int count) {
      // count is not used; there are always 17 slots, and init must run before loadSound or play.
      mimeTypes = new String[17];
      soundDatas = new byte[17][];
      command = 0;
      instance = new SoundPlayer();
      thread = new Thread(instance);
      thread.start();
   }

   static void loadSound(String name, int index) {
      if(index < 0) {
         return;
      }
      Game.loadDataBlocks(name);
      // The named data block is loaded and entry index decoded into the slot; a header matching
      // none of the checks below leaves its MIME type unchanged.
      soundDatas[index] = Game.decodeLzma(index);
      // Pick the MIME type from the file header
      if(soundDatas[index][0] == 82) {
         mimeTypes[index] = "audio/x-wav";
      } else if(soundDatas[index][0] == 77) {
         mimeTypes[index] = "audio/midi";
      } else if(soundDatas[index][0] == 35 && soundDatas[index][1] == 33 && soundDatas[index][2] == 65 && soundDatas[index][3] == 77 && soundDatas[index][4] == 82) {
         mimeTypes[index] = "audio/amr";
      }
      Game.releaseResources();
   }

   static void clearSound(int index) {
      mimeTypes[0] = null;
      soundDatas[0] = null;
   }

   static synchronized void play(int index, int loops, int param) {
      // Only the latest posted request is kept until the thread takes it.
      pendingIndex = index;
      pendingLoops = loops;
      pendingParam = param;
      command = 1;
   }

   private static void play(int index, int playMode) {
      if(index < 0) {
         return;
      }
      try {
         if(soundDatas[index] == null) {
            System.out.println("m_soundDatas[index] = " + soundDatas[index]);
            return;
         }
         // Leave a running player alone in mode 1 or when it already plays this sound
         if(player == null || player.getState() != 400 || playMode != 1 && currentIndex != index) {
            // A new index closes the old Player and builds another; the same index reuses it after
            // stop.
            if(currentIndex != index) {
               currentIndex = index;
               if(player != null) {
                  player.stop();
                  player.close();
                  player = null;
               }
               player = Manager.createPlayer(new ByteArrayInputStream(soundDatas[index]), mimeTypes[index]);
            } else if(player != null) {
               player.stop();
            }
            if(player != null) {
               // Slot 0 is set to loop 100 times.
               if(index == 0) {
                  player.setLoopCount(100);
               }
               player.start();
               return;
            }
            return;
         }
         return;
      } catch (Exception e) {
         e.printStackTrace();
         return;
      }
   }

   final static synchronized void stop(int channel) {
      // The channel travels in pendingLoops, which run hands to stopChannel.
      pendingLoops = channel;
      command = 2;
   }

   private static void stopChannel(int channel) {
      try {
         if(player == null) {
            return;
         }
         // As 400 differs from 300, this closes the Player in any state except 300,
         // Player.PREFETCHED.
         if(player.getState() == 400 || player.getState() != 300) {
            new StringBuffer().append("SSSSS- Snd_Stop ed channel: ").append(channel);
            player.stop();
            player.close();
            player = null;
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
      // Reached only when a Player existed, as the early return skips it; -2 matches no slot, so
      // the next play builds a new Player.
      currentIndex = -2;
   }

   static synchronized void requestStopAll() {
      command = 3;
   }

   private static void stopCurrent() {
      try {
         if(player == null) {
            return;
         }
         if(player.getState() == 400 || player.getState() != 300) {
            // The Player is stopped but kept open; with currentIndex -2, the next play closes it
            // and creates a fresh one.
            player.stop();
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
      currentIndex = -2;
   }

   static void resumeThread() {
      if(thread != null && !thread.isAlive()) {
         thread.start();
      }
   }

   public final void run() {
      while(thread != null) {
         // A request is taken and cleared before it is carried out, so one posted meanwhile waits
         // for the next pass.
         int taken;
         int index;
         int loops;
         synchronized(SoundPlayer.class) {
            taken = command;
            index = pendingIndex;
            loops = pendingLoops;
            command = 0;
         }
         switch(taken) {
         case 1:
            play(index, loops);
            break;
         case 2:
            stopChannel(loops);
            break;
         case 3:
            stopCurrent();
         }
         try {
            // Requests are polled every 10 ms, so one may wait up to that long.
            Thread.sleep(10L);
         } catch (Exception e) {
            ;
         }
      }
   }
}
