package unnamed;

final class AnimationThread extends Thread {

        private final MainCanvas owner;

        AnimationThread(final MainCanvas owner) {
            this.owner = owner;
        }

        /**
         * Cycles owner.frames by frameIndex, wrapping at frameCount. Each step
         * repaints and sleeps frameDelay ms until animating is false. Exceptions, including
         * interrupts, are ignored.
         */
        public final synchronized void run() {
            this.owner.frameIndex = 0;

            while (this.owner.animating) {
                try {
                    this.owner.cachedImage = this.owner.frames[this.owner.frameIndex];
                    ++this.owner.frameIndex;
                    
                    if (this.owner.frameIndex == this.owner.frameCount) {
                        this.owner.frameIndex = 0;
                    }
                    
                    this.owner.repaint();
                    Thread.sleep(this.owner.frameDelay);
                } catch (Exception e) {
                }
            }
        }
}
