package unnamed;

final class AnimationThread extends Thread {

        private final MainCanvas owner;

        AnimationThread(final MainCanvas owner) {
            this.owner = owner;
        }

        /**
         * Cycles owner.frames using playPause as the index, wrapping at totalframe. Each step
         * repaints and sleeps iDelay ms until animating is false. Exceptions, including
         * interrupts, are ignored.
         */
        public final synchronized void run() {
            this.owner.playPause = 0;

            while (this.owner.animating) {
                try {
                    this.owner.cachedImage = this.owner.frames[this.owner.playPause];
                    ++this.owner.playPause;
                    
                    if (this.owner.playPause == this.owner.totalframe) {
                        this.owner.playPause = 0;
                    }
                    
                    this.owner.repaint();
                    Thread.sleep(this.owner.iDelay);
                } catch (Exception e) {
                }
            }
        }
}
