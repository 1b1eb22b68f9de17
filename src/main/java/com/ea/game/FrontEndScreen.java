package com.ea.game;

import unnamed.App;
import unnamed.Canvas2;
import unnamed.CharCodec;
import unnamed.FightScreen;
import unnamed.GameCanvas2;
import unnamed.GameEngine;
import unnamed.GameState;
import unnamed.SceneManager;
import unnamed.SoundPlayer2;

// Screen wrapper for the Face Breaker game
public final class FrontEndScreen implements SoundPlayer2 {

	/**
	 * Created once per screen from the canvas it is given and used for every frame, show, hide and
	 * pause call.
	 */
	private GameEngine renderer = null;

	// constructor
	public FrontEndScreen(GameCanvas2 graphicContext) {
		renderer = new GameEngine(graphicContext);
	}

	// Loads the front end and the strings of the chosen language
	public final void init() {
		GameEngine.loadFrontEnd();

		System.out.println("loadLanguageFile - saved: " + GameState.language);

		// The raw language header is read only to count the languages it holds; a language is then
		// chosen from the saved one.
		byte[] languageData = App.loadResource("/hdr");

		GameState.numLanguages = CharCodec.countLanguages(languageData);
		System.out.println("FrontEnd.numLanguages=" + GameState.numLanguages);
		// Select a language based on the saved one
		GameState.language = CharCodec.selectLanguage(GameState.language);
		System.out.println("loadLanguageFile - chosen: " + GameState.language);

		// The chosen language has to be applied before chunk 1 is loaded, because that chunk holds
		// the strings of the current language.
		CharCodec.applyLanguage(GameState.language);

		// And we now can load the first chunk of strings (the current language)
		try {
			CharCodec.loadChunk(1);
		} catch (Exception e) {
			System.out.println("Exception in SDKUtils.loadStringsChunk: " + e);
			e.printStackTrace();
		}

		System.out.println("loadLanguageFile - end");
		renderer.onPause();

	}

	// controlled timed updates
	public final void update(long millis) {
		// The short sleep throttles the update loop; an interrupt is ignored and the frame is
		// still updated.
		try {
			Thread.sleep(10);
		} catch (Exception exception) {
		}

		renderer.updateFrame();
	}

	public final void paint(Canvas2 graphics) {

		try {
			Thread.sleep(15);
		} catch (Exception e) {
		}
		CharCodec.drawScreen(graphics);
		App.renderCanvas(graphics);
	}

	public final void showNotify() {
		renderer.show();
	}

	public final void hideNotify() {
		renderer.hide();
	}

	// Called when an event occured
	public final void keyPressed(int keyBitmask, long when) {
		// Key 524288 is folded into 64 first, so the later checks and the engine only ever see 64.
		try {
			// Remap key 524288 to key 64
			if (keyBitmask == 524288)
				keyBitmask = 64;

			// Map the select-like keys onto a single select key
			if (GameState.state != GameState.STATE_IDLE) {
				// On the game screen the select keys are merged only while pendingClear is 4, 5 or
				// 6; on any other screen they are always merged into 32.
				if (SceneManager.current2 == GameEngine.gameScreen) {
					if (((FightScreen.gameState.pendingClear == 5)
							|| (FightScreen.gameState.pendingClear == 4)
							|| (FightScreen.gameState.pendingClear == 6))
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
		GameEngine.keyPressed(keyBitmask);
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
			if (GameState.state != GameState.STATE_IDLE) {
				if (SceneManager.current2 == GameEngine.gameScreen) {
					if (((FightScreen.gameState.pendingClear == 5)
							|| (FightScreen.gameState.pendingClear == 4)
							|| (FightScreen.gameState.pendingClear == 6))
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
		GameEngine.keyReleased(keyBitmask);
	}
}
