/**
 * Stand-in for the outside promotion module's frame hook, which Game's loop calls once a frame
 * (Game.run). It has nothing to run.
 */
final class Scheduler {
    static void tick() {
    }
}
