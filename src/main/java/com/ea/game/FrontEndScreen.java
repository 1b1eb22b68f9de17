package com.ea.game;

import unnamed.App;
import unnamed.Canvas2;
import unnamed.CharCodec;
import unnamed.FightScreen;
import unnamed.GameScreen;
import unnamed.GameMain;
import unnamed.SceneManager;
import unnamed.SoundPlayer2;

// Screen wrapper for the Face Breaker game
public final class FrontEndScreen implements SoundPlayer2 {

	/**
	 * Created once per screen from the canvas it is given and used for every frame, show, hide and
	 * pause call.
	 */
	private GameMain game = null;

	// constructor
	public FrontEndScreen(GameScreen graphicContext) {
		game = new GameMain(graphicContext);
	}

	// Loads the front end and the strings of the chosen language
	public final void init() {
		GameMain.loadFrontEnd();

		System.out.println("loadLanguageFile - saved: " + unnamed.FrontEndScreen.selectedLanguage);

		// The raw language header is read only to count the languages it holds; a language is then
		// chosen from the saved one.
		byte[] languageData = App.loadResource("/hdr");

		unnamed.FrontEndScreen.languageCount = CharCodec.countLanguages(languageData);
		System.out.println("FrontEnd.numLanguages=" + unnamed.FrontEndScreen.languageCount);
		// Select a language based on the saved one
		unnamed.FrontEndScreen.selectedLanguage = CharCodec.selectLanguage(unnamed.FrontEndScreen.selectedLanguage);
		System.out.println("loadLanguageFile - chosen: " + unnamed.FrontEndScreen.selectedLanguage);

		// The chosen language has to be applied before chunk 1 is loaded, because that chunk holds
		// the strings of the current language.
		CharCodec.applyLanguage(unnamed.FrontEndScreen.selectedLanguage);

		// And we now can load the first chunk of strings (the current language)
		try {
			CharCodec.loadChunk(1);
		} catch (Exception e) {
			System.out.println("Exception in SDKUtils.loadStringsChunk: " + e);
			e.printStackTrace();
		}

		System.out.println("loadLanguageFile - end");
		game.resume();
		game.startThread();

	}

	// controlled timed updates
	public final void update(long millis) {
		// The short sleep throttles the update loop; an interrupt is ignored and the frame is
		// still updated.
		try {
			Thread.sleep(10);
		} catch (Exception exception) {
		}

		game.runFrame();
	}

	public final void paint(Canvas2 graphics) {

		try {
			Thread.sleep(15);
		} catch (Exception e) {
		}
		CharCodec.bindCanvas(graphics);
		App.render(graphics);
	}

	public final void showNotify() {
		game.resume();
	}

	public final void hideNotify() {
		game.pause();
	}

	// Called when an event occured
	public final void keyPressed(int keyBitmask, long when) {
		// Key 524288 is folded into 64 first, so the later checks and the engine only ever see 64.
		try {
			// Remap key 524288 to key 64
			if (keyBitmask == 524288)
				keyBitmask = 64;

			// Map the select-like keys onto a single select key
			if (FightScreen.gameState.phase != 6) {
				// While a fight is open, on the game screen the select keys are merged only
				// while phase is 4 or 5; on any other screen they are always merged into 32.
				if (SceneManager.currentScreen == GameMain.gameScreen) {
					if (((FightScreen.gameState.phase == 5)
							|| (FightScreen.gameState.phase == 4)
							|| (FightScreen.gameState.phase == 6))
							&& ((keyBitmask == 4096)
									|| (keyBitmask == 32)
									|| (keyBitmask == 16))) {
						keyBitmask = 32;
					}
				} else {
					if ((keyBitmask == 4096)
							|| (keyBitmask == 32)
							|| (keyBitmask == 16)) {
						keyBitmask = 32;
					}
				}
			}

		} catch (Exception e) {
		}
		// Any exception in the mapping is swallowed, and the key is still passed on, mapped or
		// not.
		GameMain.keyPressed(keyBitmask);
	}

	// Called when an event occured
	public final void keyReleased(int keyBitmask, long when) {

		// This must map keys the same way keyPressed does, or the engine gets a release for a key
		// it never saw pressed.
		try {
			// Remap key 524288 to key 64
			if (keyBitmask == 524288)
				keyBitmask = 64;

			// Map the select-like keys onto a single select key
			if (FightScreen.gameState.phase != 6) {
				if (SceneManager.currentScreen == GameMain.gameScreen) {
					if (((FightScreen.gameState.phase == 5)
							|| (FightScreen.gameState.phase == 4)
							|| (FightScreen.gameState.phase == 6))
							&& ((keyBitmask == 4096)
									|| (keyBitmask == 32)
									|| (keyBitmask == 16))) {
						keyBitmask = 32;
					}
				} else {
					if ((keyBitmask == 4096)
							|| (keyBitmask == 32)
							|| (keyBitmask == 16)) {
						keyBitmask = 32;
					}
				}
			}

		} catch (Exception e) {

		}
		GameMain.keyReleased(keyBitmask);
	}
}
