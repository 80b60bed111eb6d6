/*
 * A fixed pool of particles stored as parallel arrays indexed by slot, where life > 0 marks a live
 * slot, plus ten emitter slots in another set of parallel arrays. update advances an internal
 * millisecond clock, moves live particles, then lets each due, active emitter spawn into the first
 * free slots. Positions are 12-bit fixed point; draw converts them with Gfx.fixedToScreen and
 * draws each live slot. An emitter index returned by addEmitter is also the owner stored on its
 * particles, which stop uses to kill them.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Particles {

    private int capacity;


    public int[] posX;
    public int[] posY;
    public int[] velX;
    public int[] velY;
    public int[] life;
    public int[] owner;
    public int[] type;


    public static final int MBOOSTER_MAX_INSTANCES = 1;
    public int[] startX = new int[MBOOSTER_MAX_INSTANCES * 10];
    public int[] startY = new int[MBOOSTER_MAX_INSTANCES * 10];
    public int[] rangeX = new int[MBOOSTER_MAX_INSTANCES * 10];
    public int[] rangeY = new int[MBOOSTER_MAX_INSTANCES * 10];
    // emitters
    public int[] interval = new int[MBOOSTER_MAX_INSTANCES * 10];
    public int[] duration = new int[MBOOSTER_MAX_INSTANCES * 10];
    public int[] nextTime = new int[MBOOSTER_MAX_INSTANCES * 10];
    public int[] kind = new int[MBOOSTER_MAX_INSTANCES * 10];
    public boolean[] active = new boolean[MBOOSTER_MAX_INSTANCES * 10];
    public int[] repeats = new int[MBOOSTER_MAX_INSTANCES * 10];

    private int counter;
    private int time;

    public Particles(int capacity) {
        this.capacity = capacity;

        posX = new int[capacity];
        posY = new int[capacity];
        velX = new int[capacity];
        velY = new int[capacity];
        life = new int[capacity];
        owner = new int[capacity];
        type = new int[capacity];
    }

    /**
     * counter is advanced before use, so the first emitter gets slot 1, and the 11th reuses that
     * slot, overwriting it. The first spawn is due one interval later.
     */
    public final int addEmitter(int startX, int startY, int rangeX, int rangeY, int duration, int interval, int count, int kind) {
        counter++;
        counter %= MBOOSTER_MAX_INSTANCES * 10;
        this.startX[counter] = startX;
        this.startY[counter] = startY;
        this.rangeX[counter] = rangeX;
        this.rangeY[counter] = rangeY;
        this.duration[counter] = duration;
        this.interval[counter] = interval;
        this.nextTime[counter] = time + interval;
        this.kind[counter] = kind;
        this.active[counter] = true;
        this.repeats[counter] = count;
        return counter;
    }

    public final void setStart(int emitter, int startX, int startY) {
        this.startX[emitter] = startX;
        this.startY[emitter] = startY;
    }

    /**
     * With killParticles, every particle owned by this emitter ends at once; otherwise the live
     * ones run out their life.
     */
    public final void stop(int emitter, boolean killParticles) {
        active[emitter] = false;
        if (killParticles) {
            for (int i = 0; i < capacity; i++) {
                if (owner[i] == emitter) {
                    life[i] = 0;
                }
            }
        }
    }

    public final void update(int step) {
        time += step;
        for (int i = 0; i < capacity; i++) {
            if (life[i] > 0) {
                move(i, step);
            }
        }

        for (int i = 0; i < 10; i++) {
            if (active[i] == true && nextTime[i] <= time) {
                // interval must be nonzero here. Overdue intervals are caught up: with interval
                // 100, nextTime 1000 and time 1250, two particles spawn. Spawns with no free slot
                // are dropped.
                int count = (time - nextTime[i]) / interval[i];
                if (count == 0) {
                    count = 1;
                }
                for (int j = 0; j < count; j++) {
                    int idx = freeSlot();
                    if (idx != -1) {
                        spawn(idx, i);
                    }
                }
                // Rescheduled from the current time, so any leftover lag is not carried forward.
                nextTime[i] = time + interval[i];
            }
        }
    }

    public final int freeSlot() {
        for (int i = 0; i < this.capacity; i++) {
            if (life[i] <= 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Velocity is in fixed units per second and step in milliseconds: 0x5000 for 100 ms adds 2048,
     * half a unit.
     */
    public void move(int pIdx, int step) {
        posX[pIdx] += velX[pIdx] * step / 1000;
        posY[pIdx] += velY[pIdx] * step / 1000;
        life[pIdx] -= step;
    }

    public void spawn(int pIdx, int eIdx) {
        // -1 repeats means unlimited
        if (repeats[eIdx] != -1) {
            // An emitter with no repeats left deactivates and spawns nothing here.
            if (repeats[eIdx] == 0) {
                stop(eIdx, false);
                return;
            }
            repeats[eIdx]--;
        }

        int startX = this.startX[eIdx] << Gfx.FRACTION_BITS;
        int startY = this.startY[eIdx] << Gfx.FRACTION_BITS;
        int rangeX = this.rangeX[eIdx] << Gfx.FRACTION_BITS;
        int rangeY = this.rangeY[eIdx] << Gfx.FRACTION_BITS;
        int dur = this.duration[eIdx];

        this.posX[pIdx] = Util.randomInt(startX, startX + rangeX);
        this.posY[pIdx] = Util.randomInt(startY, startY + rangeY);
        this.life[pIdx] = Util.randomInt(dur - 50, dur);
        // 0x5000 is 5 << 12, so each axis moves at up to 5 whole units per second in either
        // direction.
        this.velX[pIdx] = Util.randomInt(-0x5000, +0x5000);
        this.velY[pIdx] = Util.randomInt(-0x5000, +0x5000);
        this.owner[pIdx] = eIdx;
        this.type[pIdx] = kind[eIdx];
    }

    public final void draw(Graphics g) {

        for (int i = 0; i < capacity; i++) {
            if (life[i] > 0) {
                int posX = Gfx.fixedToScreen(this.posX[i]);
                int posY = Gfx.fixedToScreen(this.posY[i]);
                drawParticle(g, i, posX, posY);
            }
        }
    }

    /**
     * Not final, so a subclass can replace this default 5x5 red outline drawn at the particle's
     * screen position.
     */
    public void drawParticle(Graphics g, int pIdx, int posX, int posY) {

        g.setColor(0xff0000);
        g.drawRect(posX, posY, 5, 5);
    }
}
