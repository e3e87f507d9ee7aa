/**
 * Steps through the frames of one animation described in game.frameTable and draws the current
 * frame through game. game must be set before start, which reads the first frame index and the
 * frame count from the high 16 bits of table entries. advance spends the accumulated milliseconds
 * against each frame's duration. At the end, a looping animation wraps, and any other stops on its
 * final frame.
 */
class SpriteAnimator {
    GameCanvas game;
    byte currentFrame;
    byte frameOffset;
    short startFrame;
    boolean loop;
    boolean reversed;
    boolean playing;
    public void reset() {
        playing = false;
        frameOffset = -1;
    }
    void drawFrame(int x, int y, boolean mirrored) {
        int frameId = game.resolveFrame(startFrame, currentFrame);
        if(mirrored)game.drawFrameMirrored(frameId, x, y, frameOffset);
        else game.drawFrame(frameId, x, y, frameOffset);
    }
    void start(int startIndex, boolean looping, boolean isReversed) {
        startFrame = (short) (game.frameTable[startIndex] >> 16);
        loop = looping;
        reversed = isReversed;
        playing = true;
        elapsed = 0;
        currentFrame = 0;
        // A reversed animation starts on its last frame.
        if (reversed) currentFrame = (byte) ((game.frameTable[startFrame] >> 16) - 1);
    }
    short elapsed;
    void advance(int dt, boolean keepGoing) {
        if (playing) {
            short frameCount = (short) (game.frameTable[startFrame] >> 16);
            elapsed += dt;
            do {
                if (!playing) return;
                int base = game.resolveFrame(startFrame, currentFrame);
                int animTime = game.frameTable[base];
                if (elapsed < animTime) return;
                elapsed -= animTime;
                // Without keepGoing, one call advances at most one frame, and the leftover time is
                // capped at 500 ms so a long dt does not build up a backlog.
                if (!keepGoing && elapsed > 500) elapsed = 500;
                if (reversed) {
                    if (--currentFrame < 0) {
                        currentFrame = (byte) (frameCount - 1);
                        if (!loop) {
                            currentFrame = 0;
                            playing = false;
                        }
                    }
                } else if (++currentFrame >= frameCount) {
                    currentFrame = 0;
                    // A forward non-looping animation stops on its last frame; a reversed one
                    // stops on frame 0.
                    if (!loop) {
                        currentFrame = (byte) (frameCount - 1);
                        playing = false;
                    }
                }
            } while (keepGoing);
        } else elapsed = 0;
    }
}
