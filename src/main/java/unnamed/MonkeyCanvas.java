package unnamed;

import javax.microedition.lcdui.Graphics;

import monkey.Monkey;

/**
 * The game canvas: a progress bar while the first resources load, then the background, the
 * particles, the play time, the link text and the arrow icons, about 25 frames a second.
 */
public final class MonkeyCanvas extends AbstractCanvas implements Runnable {
	/** The length of /res/M_3D.spg. */
	private static final int PACK_LENGTH = 189529;
	/** Play time in ms, which also drives Gfx.wave. */
	public static long playTime;
	private Monkey midlet;
	/** Null until the first resources are loaded. */
	private Gfx gfx;
	private int scrollX;
	private int scrollY;
	/** The last key pressed, 0 once the loop has acted on it. */
	private int key;
	private boolean paused;

	public MonkeyCanvas(Monkey midlet) {
	}

	public final void setup(Monkey midlet) {
		this.midlet = midlet;
		String locale = System.getProperty("microedition.locale");
		DeviceLanguage.index = 0;
		for (int i = 0; locale != null && i < ResourceLoader.LANGUAGES.length; i++) {
			if (locale.startsWith(ResourceLoader.LANGUAGES[i])) {
				DeviceLanguage.index = i;
			}
		}
		infoUrl = midlet.getAppProperty("MIDlet-Info-URL");
		ResourceLoader.setCounts(1, 0, 0, 0);
		loader = new ResourceLoader();
		loader.init(PACK_LENGTH, 16, 1024, "M_3D");
		// Task 1 reads the pack, task 0 the texts; then the fonts and the icons.
		loader.load(new long[] { Tables.TABLE_1[0], -4294967296L, Tables.TABLE_7[0], Tables.TABLE_7[1],
				Tables.TABLE_7[2] });
	}

	public final void start() {
		loop = new Thread(this);
		loop.start();
	}

	public final void run() {
		long last = System.currentTimeMillis();
		while (loop == Thread.currentThread()) {
			long now = System.currentTimeMillis();
			synchronized (AbstractCanvas.class) {
				if (loop == Thread.currentThread() && !paused) {
					frame((int) (now - last));
				}
			}
			last = now;
			repaint();
			Util.pause(40);
		}
	}

	private void frame(int elapsed) {
		if (gfx == null) {
			loader.step();
			if (loader.state == 2) {
				Gfx.loadResources();
				gfx = new Gfx();
				gfx.init();
				Gfx.setMode(getWidth(), getHeight(), 0, false);
				Gfx.resetFade();
			}
			return;
		}
		playTime += elapsed;
		Gfx.theme.update(elapsed);
		gfx.particles.update(elapsed);
		int pressed = key;
		key = 0;
		if (pressed >= '1' && pressed <= '4') {
			Gfx.setMode(getWidth(), getHeight(), pressed - '1', false);
			Gfx.resetFade();
		} else if (pressed == KEY_POUND) {
			midlet.openUrl(infoUrl);
		} else if (pressed == KEY_STAR) {
			end();
		} else if (pressed != 0) {
			switch (getGameAction(pressed)) {
			case LEFT:
				scrollX -= 16;
				break;
			case RIGHT:
				scrollX += 16;
				break;
			case UP:
				scrollY -= 16;
				break;
			case DOWN:
				scrollY += 16;
				break;
			case FIRE:
				// Emitter units are half pixels: a burst of 12 around the centre, each lasting a second.
				gfx.particles.addEmitter(getWidth() - 20, getHeight() - 20, 40, 40, 1000, 20, 12, 0);
				break;
			}
		}
	}

	protected final void paint(Graphics g) {
		synchronized (AbstractCanvas.class) {
			int w = getWidth();
			int h = getHeight();
			if (loader == null) {
				return;
			}
			if (gfx == null) {
				Gfx.drawGradient(g, 0x000000, 0x4878FF, 4, 0, 0, w, h);
				g.setColor(0xFFFFFF);
				g.fillRect(10, h / 2 - 4, (w - 20) * loader.getProgress() / 100, 8);
				return;
			}
			Gfx.theme.paint(g, scrollX, scrollY);
			gfx.particles.draw(g);
			Gfx.drawMs(Gfx.bigFont, g, 4, 4, playTime);
			Gfx.smallFont.draw(g, 4, h - 30, ResourceLoader.items[0].data);
			Gfx.drawIcon(g, 10, h / 2, 0, 8);
			Gfx.drawIcon(g, w - 10, h / 2, 0, 9);
			Gfx.drawIcon(g, w / 2, h - 10, 0, 10);
			Gfx.drawIcon(g, w / 2, 10, 0, 11);
			Gfx.drawFade(g, true, 0);
		}
	}

	protected final void keyPressed(int keyCode) {
		key = keyCode;
	}

	public final void pause() {
		reload = true;
		paused = true;
	}

	protected final void showNotify() {
		paused = false;
	}

	public final void end() {
		shutdown();
		midlet.quit();
	}
}
