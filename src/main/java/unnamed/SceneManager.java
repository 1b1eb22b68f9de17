package unnamed;

import java.util.Vector;

/**
 * Keeps a stack of screens and a small state machine moved on by timer-queued keys, along with
 * slide transitions and UI effects.
 */
public abstract class SceneManager extends GameView implements SelectionListener 
{

	// Singleton

	public static SceneManager instance;

	// State Flags

	private static final int ACTIVATED = 0;
	/**
	 * State values are also the keys handled in onKey's switch.
	 */
	private static final int ACTIVE = 1;
	private static final int PAUSED = 2;
	private static final int DEACTIVATED = 3;
	public static Screen currentScreen;
	private static Screen pending;
	public GameImage background = null;
	private int backgroundColor = -1;

	// Properties

	public int softKeys = 0;

	// UI

	private int margin = 16;
	private Vector screenStack;
	public static MenuScreen gameScreen = new MenuScreen();

	public static int leftAction = 1;
	public static int rightAction = 2;
	
	private boolean popPending = false;

	// Fonts

	public static AnimSprite textRenderer;
	public static AnimSprite titleRenderer;
	public static Sprite loader;

	// State
	public static int state = 0;

	// This is the timeline; it tracks all UI effects
	private static Vector effects = new Vector();
	private static Vector timers = new Vector();

	public static GroupNode okAction = new GroupNode(true);
	public static GroupNode backAction = new GroupNode(true);

	public static int pendingAction = 0;
	public static int pendingActionSave = 0;

	public static GameImage screenBuffer = null;

	private String currentPath = "";
	// Utility Vector/Rectangle

	private static Rect tempRect = new Rect(0, 0, 0, 0);
	public static GroupNode slideAnim = new GroupNode(false);

	public static Rect screenBounds = new Rect(0, 0, screenWidth, screenHeight);
	public static int slideX = 0;
	public static int slideY = 0;
	public static boolean sliding = false;

	/**
	 * Basic constructor.
	 */
	public SceneManager() 
	{

		instance = this;

		this.screenStack = new Vector();
		// The offscreen buffer is filled by startSlide with the outgoing frame.
		screenBuffer = CharCodec.createImage(screenWidth, screenHeight);

	}


	public abstract void update();

	public abstract void onEnter(Screen scene);

	public abstract void onItemSelected(Screen screen, GroupNode item);


	public final void setBackgroundColor(int backgroundColor)
	{
		this.backgroundColor = backgroundColor;
	}


	public final void loadBackground(String resourceId)
	{
		if (this.background != null && resourceId.equals(this.currentPath))
		{
			return;
		}
		this.currentPath = resourceId;
		this.background = ImageBank.loadImage(resourceId);
	}


	/**
	 * Empties the stack and queued effects before showing the screen, so no earlier screen remains
	 * to pop back to.
	 */
	public final void resetTo(Screen screen)
	{

		this.screenStack.setSize(0);
		clearEffects();
		removeFinishedTimers();

		this.showScreen(screen, false);
		changeState(ACTIVATED);

	}

	/**
	 * Removes the screen under the top one, so the new top replaces it in place.
	 */
	private void popPrevious()
	{
		if (this.screenStack.size() > 1)
		{
			this.screenStack.removeElementAt(this.screenStack.size() - 2);
		}
	}

	/**
	 * When deferred, the screen waits in pending until the PAUSED key fires; otherwise it is
	 * pushed right away.
	 */
	public final void showScreen(Screen screen, boolean deferred)
	{


		pending = screen;

		if (deferred)
		{
			changeState(PAUSED);
		}
		else
		{
			changeState(ACTIVE);

			activatePending();
		}

	}

	public final void goBack(boolean flag)
	{

		changeState(DEACTIVATED);

	}

	private boolean popScreen()
	{

		// Cleared first so a press that closed the old screen is not seen by the one being shown.
		resetKeys();

		if (currentScreen != null)
		{


			//Pops the current screen off the stack

			currentScreen.onHide();
			screenStack.removeElementAt(screenStack.size() - 1);
			if (screenStack.size() > 0)
			{
				currentScreen = (Screen) screenStack.elementAt(screenStack.size() - 1);
				onEnter(currentScreen);
				currentScreen.onShow();
			}
			else
			{
				currentScreen = null;
			}

		}
		// Calls update when the stack has become empty.
		if (currentScreen == null)
		{
			update();
		}

		if (currentScreen != null) return true;
		return false;
	}

	public final Screen getPreviousScreen()
	{
		if (screenStack.size() > 1)
		{
			return (Screen) screenStack.elementAt(screenStack.size() - 2);
		}
		return null;
	}

	/**
	 * Pushes the pending screen and gives it this manager as its owner if it has none; a pop
	 * requested while it was pending is done only after onShow.
	 */
	private void activatePending()
	{


		if (pending == null) return;

		if (currentScreen != null)
		{
			currentScreen.onHide();
		}
		currentScreen = pending;
		screenStack.addElement(pending);
		if (currentScreen.owner == null)
		{
			currentScreen.owner = this;
		}
		softKeys = 0;

		pending = null;

		this.onEnter(currentScreen);
		resetKeys();


		currentScreen.onShow();
		if (popPending)
		{
			popPrevious();
			popPending = false;
		}

	}



	/**
	 * The title screen is shown at once when immediate is set; otherwise it waits for the PAUSED
	 * key.
	 */
	public final void showDialog(CompactString title, int leftCommand, int rightCommand, boolean immediate)
	{

		//Sets the action keys and shows the title in a new menu screen.


		leftAction = leftCommand;
		rightAction = rightCommand;

		gameScreen = new MenuScreen();
		gameScreen.menu.alignment = 3;
		gameScreen.bounds.y = 0;
		gameScreen.bounds.height = (short) (screenHeight - margin);
		gameScreen.menu.appendText(titleRenderer, title);
		gameScreen.onUpdate();

		showScreen(gameScreen, !immediate);


	}


	// Key 1 advances the state machine, key 2 ends a running slide.
	public void onKey(int key) {

		switch (key) {

		case 1:
			switch (state) {
			case ACTIVATED:
				changeState(ACTIVE);
				break;
			case PAUSED:
				if (pendingAction != 0) {
					pendingActionSave = pendingAction;
					startSlide();
					instance.activatePending();

				} else {
					pendingActionSave = 0;
					instance.activatePending();
					changeState(ACTIVATED);
				}
				break;
			case DEACTIVATED:
				if (pendingActionSave != 0) {
					// Bit 1 maps to 2 and bit 4 maps to 8, so the slide back on pop uses the
					// opposite direction.
					if ((pendingActionSave & 1) != 0) {
						pendingAction = 2;
					}
					if ((pendingActionSave & 4) != 0) {
						pendingAction = 8;
					}
					startSlide();

					instance.popScreen();
				} else {
					instance.popScreen();
					changeState(ACTIVATED);


				}

				break;
			}
			break;
		case 2:


			pendingAction = 0;
			sliding = false;
			changeState(ACTIVATED);
			break;
		}
	}

	/**
	 * Draws the current frame into screenBuffer, starts a 500 ms slide, and queues key 2 so that
	 * onKey ends the slide after the same delay.
	 */
	private void startSlide() {

		Canvas2 output = screenBuffer.getGraphics();
		CharCodec.bindCanvas(output);
		paint(output);

		slideAnim.bounds.x=0;
		slideAnim.bounds.y=0;
		alignActor(slideAnim, pendingAction, 0, 500);
		addTimer(2, 500);

		// Bits 4 and 8 mean a vertical slide and bits 1 and 2 a horizontal one; the slide starts
		// one full screen away.
		if ((pendingAction & 0xc) != 0) {
			slideX = 0;
			if ((pendingAction & 4) != 0) {
				slideY = screenBounds.height;
			} else {
				slideY = -screenBounds.height;
			}
		} else {
			slideY = 0;
			if ((pendingAction & 1) != 0) {
				slideX = screenBounds.width;
			} else {
				slideX = -screenBounds.width;
			}
		}
		sliding = true;

	}

	public static void drawSoftKey(Canvas2 g, int left, CompactString name, int y, int height, int clipLeft) 
	{

		// Centres the text in the given height and keeps it on screen at the bottom.
		if ((y += (height - textRenderer.getCount()) / 2) >= screenHeight - textRenderer.getCount()) {
			y = screenHeight - textRenderer.getCount();
		}
		int inset = mapX(8);
		tempRect.width = textRenderer.measure(name);
		tempRect.height = (short) textRenderer.getCount();
		tempRect.y = (short) y;
		if (left == 0) {
			tempRect.x = (short) (inset);
			// (0 + 32767) >> 16 is 0, so the x offset here is simply the margin.
			textRenderer.paint(g, name, inset - ((0 + 32767) >> 16), y, tempRect);
		} else {
			tempRect.x = (short) (screenWidth - tempRect.width - inset);
			textRenderer.paint(g, name, screenWidth - tempRect.width - inset + ((0 + 32767) >> 16), y, tempRect);
		}
	}

	public void paint(Canvas2 g)
	{
		if (currentScreen == null)
		{
			g.setColor(backgroundColor);
			g.clipRect(0, 0, screenWidth, screenHeight);
		}

		if (currentScreen != null)
		{
			currentScreen.onPaint(g);

		}
		else if (this.background != null)
		{
			g.drawImageAt(this.background, (screenWidth - this.background.getWidth()) / 2, (screenHeight - this.background.getHeight()) / 2, 20);
		}

	}
	
	/**
	 * A done screen sitting under the top is removed; if it is the top, either deactivate or, when
	 * a screen is pending, pop it once that one is shown.
	 */
	private void handleScreenDone(Screen sender)
	{
		if (getPreviousScreen() == sender)
		{
			popPrevious();
		}
		else if (currentScreen == sender && pending == null)
		{
			changeState(DEACTIVATED);
		}
		else if (currentScreen == sender && pending != null)
		{
			popPending = true;
		}
	}

	public void onUpdate()
	{

		super.onUpdate();	

		// Step through all active timers
		for (int i = 0; i < timers.size(); i++)
		{
			int timer[] = (int[]) timers.elementAt(i);
			timer[1] -= App.frameDeltaMillis;
			if (timer[1] <= 0)
			{
				instance.onKey(timer[0]);
				timers.removeElementAt(i);
				i--;
			}
		}
		for (int i = 0; i < effects.size(); i++)
		{
			SlideMover mover = (SlideMover) effects.elementAt(i);
			mover.step();
		}
		// Input is ignored while a slide runs.
		if (sliding)
		{

			return;
		}

		if (currentScreen == gameScreen)
		{
			if (state == SceneManager.ACTIVE) 
			{
				if (isJustPressed(rightAction == -1 ? 32784 : 32768)) 
				{
					MenuScreen screen = gameScreen;
					this.onKey(leftAction);
					this.handleScreenDone(screen);
					return;
				} 
				else if (isJustPressed(65536) && rightAction != -1) 
				{
					MenuScreen screen = gameScreen;
					this.onKey(rightAction);
					this.handleScreenDone(screen);
					return;
				}
			}
		} 
		else
		{
			if (state == SceneManager.ACTIVE) 
			{
				// Bit 1 of softKeys lets the back key close the screen
				if ((softKeys & 1) != 0 && GameView.isJustPressed(327680)) 
				{

					changeState(SceneManager.DEACTIVATED);
					return;

				}
				if (GameView.isJustPressed(32768)) 
				{
					currentScreen.owner.onItemSelected(currentScreen, okAction);
				}
				if (GameView.isJustPressed(65536)) 
				{
					currentScreen.owner.onItemSelected(currentScreen, backAction);
				}
			}

			if (currentScreen != null)
			{
				currentScreen.onIdle();
			}
		}


	}

	/**
	 * Queues a SlideMover that moves the widget towards or away from the
	 * screen edges given by the direction bits of mode.
	 *
	 * @param widget   The widget to move.
	 * @param mode     Direction bits; 0x10 starts the widget off screen and moves it back.
	 * @param delay    Delay before the move starts.
	 * @param duration Duration of the move.
	 */
	public static final void alignActor(Widget widget, int mode, int delay, int duration) {

		int x = 0;
		int y = 0;


		if ((mode & 1) != 0) {
			// Bit 1 gives the offset that moves the widget fully past the left edge; bit 2 the
			// right edge, bits 4 and 8 the top and bottom.
			x = -(widget.bounds.x + widget.bounds.width);
		}
		if ((mode & 2) != 0) {
			x = screenWidth - widget.bounds.x;
		}
		if ((mode & 4) != 0) {
			y = -(widget.bounds.y + widget.bounds.height);
		}
		if ((mode & 8) != 0) {
			y = screenHeight - widget.bounds.y;
		}
		// Moves the widget to the far end first and reverses the offset, so it slides in to where
		// it started.
		if ((mode & 0x10) != 0) {
			widget.bounds.x += x;
			widget.bounds.y += y;
			x = -x;
			y = -y;
		}

		effects.addElement(new SlideMover(delay, duration, widget, 0, x, y));


	}

	private void changeState(int to) 
	{
		// PAUSED always goes through even when unchanged, so each new pending screen queues its
		// own key.
		if (to != state || to == PAUSED) 
		{
			applyState(to);
			// The zero-delay key 1 fires on the next onUpdate and runs the onKey step for the new
			// state.
			addTimer(1, 0);
		}

	}

	protected int applyState(int to)
	{
		state = to;
		return 0;
	}


	/**
	 * Adds an item to the effect vector.
	 *
	 * @param effect The effect to add.
	 */
	public static final void addEffect(SlideMover effect) {
		effects.addElement(effect);
	}

	/**
	 * Clears the effect vector.
	 */
	public static final void clearEffects() {
		effects.removeAllElements();
	}

	/**
	 * Removes only one item from the effect vector.
	 *
	 * @param effect The effect to remove.
	 */
	public static final void removeEffect(SlideMover effect) {
		effects.removeElement(effect);
	}


	/**
	 * Queues a key that is passed to onKey once the delay has run out.
	 *
	 * @param key   The key passed to onKey.
	 * @param delay The delay before it fires.
	 */
	private static void addTimer(int key, int delay) {
		int timer[] = new int[2];
		timer[0] = key;
		timer[1] = delay;
		timers.addElement(timer);
	}

	/**
	 * Removes all queued timers whose key is below 2.
	 */
	public static final void removeFinishedTimers() {
		for (int i = 0; i < timers.size(); i++) {
			int timer[] = (int[]) timers.elementAt(i);
			if (timer[0] < 2) {
				timers.removeElementAt(i);
				i--;
			}
		}
	}
}
