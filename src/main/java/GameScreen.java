/*
 * Plays one stage of a hit-the-numbers game. Numbered targets are scattered over a central panel,
 * and the player steers a cursor with the keypad or direction keys, firing to hit the targets in
 * ascending order before a time bar runs out; six lives each absorb one miss or timeout before the
 * next one loses. run calls initGame once, then initRound, then loops updatePhase, redraw and a
 * fixed pause until finished. Key callbacks only set flags, which updatePlayer reads on the next
 * frame. buildBackground redraws board, targets and lives into an off-screen buffer only when they
 * change, and paint picks the game, menu or stage-clear picture by phase.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseScreen {

    // Round phases
    private static final int PHASE_PLAYING = 0;
    private static final int PHASE_MENU = 1;
    /**
     * Set when the last target is hit; the next updatePhase turns it into a win and ends the loop,
     * so the stage-clear picture is painted for about two frames.
     */
    private static final int PHASE_STAGE_CLEAR = 2;

    // Values returned by getResultCode()
    private static final int RESULT_WIN = 0;
    private static final int RESULT_LOSE = 1;
    private static final int RESULT_EXIT = 2;

    // Entries of the in-game menu
    private static final int MENU_BACK = 0;
    private static final int MENU_MUSIC = 1;
    private static final int MENU_EXIT = 2;

    /**
     * Passed to GameLoop.pause after every update and redraw, so it sets the pace: the cursor
     * moves 8 pixels per frame.
     */
    private static final int FRAME_DELAY = 70;

    /**
     * Colours are packed RGB ints as Graphics.setColor takes them.
     */
    private static final int SHADOW_COLOR = 3375053;
    private static final int PANEL_COLOR = 16777215;
    private static final int PANEL_SHADOW_COLOR = 1329828;
    private static final int CELL_COLOR = 16711680;
    private static final int BACKGROUND_COLOR = 13468830;
    private static final int BAR_BG_COLOR = 1325704;
    private static final int BAR_BORDER_COLOR = 15372231;
    private static final int BAR_FILL_COLOR = 15864349;

    private Sprite playerSprite;
    private Sprite lifeSprite;
    private Sprite tileSprites;
    private Sprite panelSprite;
    /**
     * Screen-sized image holding everything that changes only on a hit, miss or timeout;
     * buildBackground fills it and paintGame copies it every frame.
     */
    private Image buffer;
    private int resultCode;
    private int lives;
    /**
     * Horizontal step between life icons, three quarters of the icon width so the icons overlap; a
     * 20-pixel icon gives 15.
     */
    private int cellWidth;
    private int cellHeight;
    /**
     * Marked at round start; its elapsed value is checked against 60000 plus penaltyTime plus
     * pausedTime.
     */
    private AnimatedSprite levelTimer;
    /**
     * Time spent in the in-game menu, added to the deadline so menu time is not charged to the
     * player.
     */
    private int pausedTime;
    /**
     * Grows by 10000 on each timeout, giving the player a new stretch of time after losing a life.
     */
    private int penaltyTime;
    private int barX;
    private int barWidth;
    private int barHeight;
    /**
     * Serves two uses: it toggles the cursor frame every 200, and it measures how long the menu
     * stays open.
     */
    private AnimatedSprite animTimer;
    private int frame;
    private int cursorX;
    private int cursorY;
    /**
     * Half the cursor sprite width; it keeps the whole cursor inside the board when the cursor
     * wraps.
     */
    private int cursorHalf;
    private int phase;
    private boolean inMenu;
    private boolean finished;
    /**
     * When true, ends the frame loop in run so the round is rebuilt while keeping the current
     * lives.
     */
    private boolean paused;
    private int level;
    private int panelWidth;
    private int panelHeight;
    /**
     * Bounds for target placement: the panel image minus a top strip one life-icon height plus 5
     * tall, clamped to screen margins.
     */
    private int panelLeft;
    private int panelTop;
    private int panelRight;
    private int panelBottom;
    /**
     * Bounds of the panel image drawn centred on screen; the cursor wraps at these edges.
     */
    private int boardLeft;
    private int boardTop;
    private int boardRight;
    private int boardBottom;
    // Per target: sprite frame, x, y, hit flag (1 once hit)
    private int[][] targets;
    private int targetCount;
    /**
     * Highest frame index of the target sprite, the upper bound for each target's random frame.
     */
    private int maxSprite;
    private boolean altLabelStyle;
    /**
     * Held flags are set by keyPressed, cleared by keyReleased and combined each frame by
     * updateKeys.
     */
    private boolean keyOneHeld;
    private boolean keyUpHeld;
    private boolean keyThreeHeld;
    private boolean keyLeftHeld;
    private boolean keyRightHeld;
    private boolean keySevenHeld;
    private boolean keyDownHeld;
    private boolean keyNineHeld;
    /**
     * Rebuilt from the held flags on every frame that has no pending fire.
     */
    private boolean moveUp;
    private boolean moveDown;
    private boolean moveLeft;
    private boolean moveRight;
    /**
     * Consumed once by updatePlayer, so each press fires a single shot.
     */
    private boolean fireRequested;


    /**
     * Levels 5 and up draw labels in the alternate font style; initRound also folds them back onto
     * levels 0 to 4 for the target count.
     */
    public GameScreen(int level) {
        this.level = level;
        if (this.level < 5) {
            this.altLabelStyle = false;

        } else {
            this.altLabelStyle = true;
        }
    }

    /**
     * Must run before initRound, which reads cellHeight, lifeSprite and the buffer set here.
     */
    private void initGame() {
        try {
            this.paused = false;
            this.finished = false;
            this.playerSprite = MainScreen.selectorSprite;
            this.lifeSprite = MainScreen.lifeSprite;
            this.tileSprites = MainScreen.circlesSprite;
            this.cellWidth = (lifeSprite.frameWidth(0) / 4) * 3;
            this.cellHeight = lifeSprite.frameHeight(0);
            this.levelTimer = new AnimatedSprite();
            // The time bar is as wide as six life cells, the same width as the row of life icons.
            this.barWidth = cellWidth * 6;
            this.barHeight = lifeSprite.frameHeight(0) - 4;
            // The time bar is right-aligned 5 pixels from the screen edge, opposite the life
            // icons.
            this.barX = Screen.width - this.barWidth - 5;
            this.animTimer = new AnimatedSprite();
            this.cursorHalf = playerSprite.frameWidth(0) / 2;
            this.maxSprite = tileSprites.frameCount() - 1;
            this.buffer = Image.createImage(Screen.width, Screen.height);
        } catch (Exception ex) {
        }
    }

    private void initRound() {
        try {
            // The previous round's panel and target array are released before gc so they can be
            // reclaimed before the new array is allocated.
            this.panelSprite = null;
            this.targets = null;
            System.gc();
            this.phase = PHASE_PLAYING;
            this.panelSprite = MainScreen.mainSprite;
            this.panelWidth = panelSprite.frameWidth(0);
            this.panelHeight = panelSprite.frameHeight(0);
            // With a 176x208 screen, a 160x160 panel and 16-pixel life icons: panelLeft 8,
            // panelRight 168, panelTop 24 + 21 = 45, panelBottom 45 + 160 - 21 = 184.
            this.panelLeft = (Screen.width - this.panelWidth) / 2;

            if (this.panelLeft < 5) {
                this.panelLeft = 5;
            }
            this.panelRight = this.panelLeft + this.panelWidth;
            if (this.panelRight > Screen.width - 5) {
                this.panelRight = Screen.width - 5;
            }
            this.panelTop = (Screen.height - this.panelHeight) / 2 + (lifeSprite.frameHeight(0) + 5);
            if (this.panelTop < this.cellHeight) {
                this.panelTop = this.cellHeight;
            }
            this.panelBottom = this.panelTop + this.panelHeight - (lifeSprite.frameHeight(0) + 5);
            if (this.panelBottom > Screen.height - this.cellHeight) {
                this.panelBottom = Screen.height - this.cellHeight;
            }
            // Unclamped: the same example gives board 8..168 by 24..184, which the cursor may
            // cover fully, including the strip without targets.
            this.boardLeft = (Screen.width - this.panelWidth) / 2;
            this.boardRight = this.boardLeft + this.panelWidth;
            this.boardTop = (Screen.height - this.panelHeight) / 2;
            this.boardBottom = this.boardTop + this.panelHeight;
            // Lives reset only on a fresh round, not when the round is rebuilt after a pause.
            if (!this.paused) {
                this.lives = 6;
            }
            this.inMenu = false;
            this.paused = false;
            this.finished = false;
            this.keyOneHeld = false;
            this.keyUpHeld = false;
            this.keyThreeHeld = false;
            this.keyLeftHeld = false;
            this.keyRightHeld = false;
            this.keySevenHeld = false;
            this.keyDownHeld = false;
            this.keyNineHeld = false;
            this.moveUp = false;
            this.moveDown = false;
            this.moveLeft = false;
            this.moveRight = false;
            this.fireRequested = false;
            this.cursorX = Screen.centerX;
            this.cursorY = Screen.centerY;
            // Level 7 folds to 2, giving 20 + 2 * 5 = 30 targets; level 4 or higher after folding
            // reaches the cap of 40.
            int lv = this.level;
            if (lv > 4) {
                lv -= 5;
            }
            this.targetCount = 20 + lv * 5;
            if (this.targetCount > 40) {
                this.targetCount = 40;
            }
            this.targets = new int[this.targetCount][4];
            for (int i = 0; i < this.targetCount; i++) {
                int tile = GameLoop.random(0, this.maxSprite);
                this.targets[i][0] = tile;
                // Each centre keeps half the tile's frame width away from the placement bounds, so
                // the whole tile stays inside; the same half is used vertically.
                int half = tileSprites.frameWidth(tile) / 2;
                this.targets[i][1] = GameLoop.random((this.panelLeft + half), (this.panelRight - half));
                this.targets[i][2] = GameLoop.random((this.panelTop + half), (this.panelBottom - half));
                this.targets[i][3] = 0;
            }
            // The targets must exist before this call, because buildBackground draws them.
            this.buildBackground();
            // The timers start only after the board is built, so the build time is not counted.
            this.animTimer.markFrame();
            this.frame = 0;
            this.levelTimer.markFrame();
            this.penaltyTime = 0;
            this.pausedTime = 0;
        } catch (Exception ex) {
        }
    }

    protected final void run() throws Exception {
        this.initGame();
        // The outer loop repeats only when paused ended the inner loop; a finished round exits
        // both loops.
        do {
            this.initRound();
            this.running = true;
            do {
                GameLoop.markFrame();
                this.updatePhase();
                this.redraw();
                GameLoop.pause(FRAME_DELAY);
            } while (!this.finished && !this.paused);
            this.running = false;
        } while (!this.finished);
        this.release();
    }

    /**
     * Playing handles input and the timeout; the menu phase waits for inMenu to clear; stage clear
     * turns into a win.
     */
    private void updatePhase() {
        if (this.phase == PHASE_PLAYING) {
            this.updatePlayer();
            if (!this.finished) {
                this.checkTimeout();
                if (this.inMenu) {
                    // Restarted here so that its elapsed value on return is exactly the time spent
                    // in the menu.
                    this.animTimer.markFrame();
                    this.phase = PHASE_MENU;
                    try {
                        // The menu dialogs run inside this update step; if they throw, the game
                        // simply resumes.
                        this.handleMenuChoice();
                    } catch (Exception ex) {
                        this.inMenu = false;
                    }
                }
            }
        } else if (this.phase == PHASE_MENU) {
            if (!this.inMenu) {
                // On return, the menu time is added to pausedTime, extending the deadline.
                this.pausedTime += this.animTimer.getElapsed();
                this.phase = PHASE_PLAYING;
            }
        } else if (this.phase == PHASE_STAGE_CLEAR) {
            // A fire press made during stage clear is dropped, and the round ends as a win.
            this.fireRequested = false;
            this.resultCode = RESULT_WIN;
            this.finished = true;
        }
    }

    /**
     * With no penalty or pause, the first timeout fires at 60000 and costs a life, and the next
     * deadline becomes 70000. A timeout with 0 lives loses the game.
     */
    private void checkTimeout() {
        if (this.levelTimer.getElapsed() >= 60000 + this.penaltyTime + this.pausedTime) {
            if (this.lives > 0) {
                this.penaltyTime += 10000;
                this.lives--;
                // Rebuilt so the lost life shows.
                this.buildBackground();
            } else {
                this.resultCode = RESULT_LOSE;
                this.finished = true;
            }
        }
    }

    /**
     * Turns held keys into directions; 1, 3, 7 and 9 move on a slant.
     */
    private void updateKeys() {
        this.moveUp = false;
        this.moveDown = false;
        this.moveLeft = false;
        this.moveRight = false;
        if (this.keyOneHeld) {
            this.moveUp = true;
            this.moveLeft = true;
        }
        if (this.keyUpHeld) {
            this.moveUp = true;
        }
        if (this.keyThreeHeld) {
            this.moveUp = true;
            this.moveRight = true;
        }
        if (this.keyLeftHeld) {
            this.moveLeft = true;
        }
        if (this.keyRightHeld) {
            this.moveRight = true;
        }
        if (this.keySevenHeld) {
            this.moveDown = true;
            this.moveLeft = true;
        }
        if (this.keyDownHeld) {
            this.moveDown = true;
        }
        if (this.keyNineHeld) {
            this.moveDown = true;
            this.moveRight = true;
        }
    }

    private void updatePlayer() {
        if (this.fireRequested) {
            this.fireRequested = false;
            // found stops the scan at the first unhit target; hits always form a prefix of the
            // array, so that target carries the lowest remaining number.
            int found = 0;
            int index = 0;
            // Targets must be hit in order: find the first one not yet hit
            for (int j = 0; j < this.targetCount && found == 0; j++) {
                if (this.targets[j][3] == 0) {
                    index = j;
                    found = 1;
                }
            }
            // The hit test is a square half a frame wide each way: with half 12, a cursor 5 pixels
            // off in both axes hits, and one 12 pixels off misses.
            int half = tileSprites.frameWidth(this.targets[index][0]) / 2;
            if (Math.abs(this.cursorX - this.targets[index][1]) < half && Math.abs(this.cursorY - this.targets[index][2]) < half) {
                this.targets[index][3] = 1;
                // The last index being hit means every target is done.
                if (index == this.targetCount - 1) {
                    this.level++;
                    this.phase = PHASE_STAGE_CLEAR;
                }
            } else if (this.lives > 0) {
                this.lives--;
            } else {
                this.resultCode = RESULT_LOSE;
                this.finished = true;
            }
            // Rebuilt after every shot, removing a hit target or showing the lost life.
            this.buildBackground();
        } else {
            this.updateKeys();
            // Movement wraps: with boardTop 24, boardBottom 184 and cursorHalf 8, moving up from
            // 30 reaches 22, and 22 - 8 < 24 puts the cursor at 176.
            if (this.moveUp) {
                this.cursorY -= 8;
                if (this.cursorY - this.cursorHalf < this.boardTop) {
                    this.cursorY = this.boardBottom - this.cursorHalf;
                }
            }
            if (this.moveDown) {
                this.cursorY += 8;
                if (this.cursorY + this.cursorHalf > this.boardBottom) {
                    this.cursorY = this.boardTop + this.cursorHalf;
                }
            }
            if (this.moveLeft) {
                this.cursorX -= 8;
                if (this.cursorX - this.cursorHalf < this.boardLeft) {
                    this.cursorX = this.boardRight - this.cursorHalf;
                }
            }
            if (this.moveRight) {
                this.cursorX += 8;
                if (this.cursorX + this.cursorHalf > this.boardRight) {
                    this.cursorX = this.boardLeft + this.cursorHalf;
                }
            }
        }
        // Toggles the cursor sprite between frames 0 and 1.
        if (this.animTimer.getElapsed() > 200) {
            this.animTimer.markFrame();
            if (++this.frame > 1) {
                this.frame = 0;
            }
        }
    }

    /**
     * Meaningful only after run ends: RESULT_WIN, RESULT_LOSE or RESULT_EXIT.
     */
    public final int getResultCode() {
        return this.resultCode;
    }

    public final void release() {
        this.playerSprite = null;
        this.lifeSprite = null;
        this.tileSprites = null;
        this.panelSprite = null;
    }

    /**
     * Order matters: a shaded screen, a bordered frame whose interior is then refilled, the panel
     * image, the unhit targets, and finally the life row on top.
     */
    private void buildBackground() {
        Graphics graphics = this.buffer.getGraphics();
        graphics.setColor(SHADOW_COLOR);
        graphics.fillRect(0, 0, Screen.width, Screen.height);
        this.drawPanel(graphics, this.boardLeft - 3, this.boardTop - 3,
                this.panelWidth + 6, this.panelHeight + 6, PANEL_COLOR);
        graphics.setColor(PANEL_SHADOW_COLOR);
        graphics.fillRect(this.boardLeft - 3, this.boardTop - 3, this.panelWidth + 6, this.panelHeight + 6);
        this.panelSprite.draw(graphics, 0, Screen.centerX, Screen.centerY, 
                Graphics.HCENTER | Graphics.VCENTER, 0);
        this.drawTargets(graphics);
        // Six slots: one icon per remaining life, and a small black square with a coloured centre
        // at the right edge of each lost slot.
        for (int i = 0; i < 6; i++) {
            if (i < this.lives) {
                this.lifeSprite.draw(graphics, 0, 5 + this.cellWidth * i, 5, 
                        Graphics.TOP | Graphics.LEFT, 0);
            } else {
                graphics.setColor(0);
                graphics.fillRect(5 + this.cellWidth * i + this.cellWidth - 1, 
                        5 + this.cellHeight / 2 - 1, 4, 4);
                graphics.setColor(CELL_COLOR);
                graphics.fillRect(5 + this.cellWidth * i + this.cellWidth, 
                        5 + this.cellHeight / 2, 2, 2);
            }
        }
    }

    /**
     * Dispatches on phase, so the menu phase shows only the background picture behind the menu
     * dialog.
     */
    public final void paint(Graphics graphics, boolean redraw) {
        if (this.phase == PHASE_PLAYING) {
            this.paintGame(graphics);
            return;
        }
        if (this.phase == PHASE_MENU) {
            this.paintMenuBackground(graphics);
            return;
        }
        if (this.phase == PHASE_STAGE_CLEAR) {
            this.paintEnding(graphics);
        }
    }

    private void paintMenuBackground(Graphics graphics) {
        graphics.setColor(BACKGROUND_COLOR);
        graphics.fillRect(0, 0, Screen.width, Screen.height);
        MainScreen.backgroundSprite.draw(graphics, 0, Screen.centerX, Screen.centerY, 
                Graphics.HCENTER | Graphics.VCENTER, 0);
    }

    /**
     * Redraws the board without targets or lives once the stage is cleared.
     */
    private void paintEnding(Graphics graphics) {
        graphics.setColor(SHADOW_COLOR);
        graphics.fillRect(0, 0, Screen.width, Screen.height);
        graphics.setColor(PANEL_SHADOW_COLOR);
        graphics.fillRect(this.boardLeft - 3, this.boardTop - 3, this.panelWidth + 6, this.panelHeight + 6);
        this.panelSprite.draw(graphics, 0, Screen.centerX, Screen.centerY, 
                Graphics.HCENTER | Graphics.VCENTER, 0);
    }

    /**
     * Fills the rectangle, then draws a border outside it from bordersSprite: frames 0 to 3 at the
     * corners, 6 and 7 along the top and bottom, and 4 and 5 along the left and right.
     */
    private void drawPanel(Graphics graphics, int x, int y, int w, int h, int color) {
        graphics.setColor(color);
        graphics.fillRect(x, y, w, h);
        int borderWidth = MainScreen.bordersSprite.frameWidth(0);
        int borderHeight = MainScreen.bordersSprite.frameHeight(0);
        int leftX = x - borderWidth;
        int rightX = x + w;
        int topY = y - borderHeight;
        int bottomY = y + h;
        MainScreen.bordersSprite.draw(graphics, 0, leftX, topY, 
                Graphics.TOP | Graphics.LEFT, 0);
        MainScreen.bordersSprite.draw(graphics, 1, rightX, topY, 
                Graphics.TOP | Graphics.LEFT, 0);
        MainScreen.bordersSprite.draw(graphics, 2, leftX, bottomY, 
                Graphics.TOP | Graphics.LEFT, 0);
        MainScreen.bordersSprite.draw(graphics, 3, rightX, bottomY, 
                Graphics.TOP | Graphics.LEFT, 0);
        int tileWidth = MainScreen.bordersSprite.frameWidth(6);
        int rightEdge = x + w - tileWidth;
        // The centred tile covers any gap left where the tiles from both ends meet.
        MainScreen.bordersSprite.draw(graphics, 6, x + w / 2, topY, 
                Graphics.HCENTER | Graphics.TOP, 0);
        MainScreen.bordersSprite.draw(graphics, 7, x + w / 2, bottomY, 
                Graphics.HCENTER | Graphics.TOP, 0);

        // Tiles are drawn from both ends inward up to half the width: for w 100 and tile width 16,
        // left tiles start at offsets 0 to 48 and right tiles at 84 down to 36.
        for (int xOff = 0; xOff < w / 2; xOff += tileWidth) {
            MainScreen.bordersSprite.draw(graphics, 6, x + xOff, topY, 
                    Graphics.TOP | Graphics.LEFT, 0);
            MainScreen.bordersSprite.draw(graphics, 7, x + xOff, bottomY, 
                    Graphics.TOP | Graphics.LEFT, 0);
            MainScreen.bordersSprite.draw(graphics, 6, rightEdge - xOff, topY, 
                    Graphics.TOP | Graphics.LEFT, 0);
            MainScreen.bordersSprite.draw(graphics, 7, rightEdge - xOff, bottomY, 
                    Graphics.TOP | Graphics.LEFT, 0);
        }
        int tileHeight = MainScreen.bordersSprite.frameHeight(4);
        int bottomEdge = y + h - tileHeight;
        MainScreen.bordersSprite.draw(graphics, 4, leftX, y + h / 2, 
                Graphics.LEFT | Graphics.VCENTER, 0);
        MainScreen.bordersSprite.draw(graphics, 5, rightX, y + h / 2, 
                Graphics.LEFT | Graphics.VCENTER, 0);
        for (int yOff = 0; yOff < h / 2; yOff += tileHeight) {
            MainScreen.bordersSprite.draw(graphics, 4, leftX, y + yOff, 
                    Graphics.TOP | Graphics.LEFT, 0);
            MainScreen.bordersSprite.draw(graphics, 5, rightX, y + yOff, 
                    Graphics.TOP | Graphics.LEFT, 0);
            MainScreen.bordersSprite.draw(graphics, 4, leftX, bottomEdge - yOff, 
                    Graphics.TOP | Graphics.LEFT, 0);
            MainScreen.bordersSprite.draw(graphics, 5, rightX, bottomEdge - yOff, 
                    Graphics.TOP | Graphics.LEFT, 0);
        }
    }

    /**
     * The cached buffer goes down first, then the live parts: the time bar, the cursor and a
     * corner button.
     */
    private void paintGame(Graphics graphics) {
        graphics.drawImage(this.buffer, 0, 0, 0);
        graphics.setColor(BAR_BG_COLOR);
        graphics.fillRect(this.barX - 2, 5, this.barWidth + 4, this.barHeight + 4);
        graphics.setColor(BAR_BORDER_COLOR);
        graphics.fillRect(this.barX, 7, this.barWidth, this.barHeight);
        graphics.setColor(BAR_FILL_COLOR);
        // Remaining fraction of the deadline: with barWidth 90, no penalty or pause and elapsed
        // 30000, (60000 - 30000) * 90 / 60000 = 45 pixels; it is clamped at 0 once time runs out.
        int barFill = (60000 + this.penaltyTime + this.pausedTime - this.levelTimer.getElapsed()) * this.barWidth / (60000 + this.penaltyTime);
        if (barFill < 0) {
            barFill = 0;
        }
        graphics.fillRect(this.barX, 7, barFill, this.barHeight);
        this.playerSprite.draw(graphics, this.frame, this.cursorX, this.cursorY, 
                Graphics.HCENTER | Graphics.VCENTER, 0);
        MainScreen.buttonsSprite.draw(graphics, 2, 1, Screen.height - 1, 
                Graphics.BOTTOM | Graphics.LEFT, 0);
    }

    private void drawTargets(Graphics graphics) {
        FontManager.selectFont("fontChalk");
        int done = 0;
        if (this.altLabelStyle) {
            // The alternate style changes only the labels; the flag is reset after drawing so other
            // text is unaffected.
            FontManager.altStyle = true;
        }
        // Drawn from the highest number down and stopped at the first hit target, so only unhit
        // targets appear and lower numbers end up on top.
        for (int idx = this.targetCount - 1; idx >= 0 && done == 0; idx--) {
            if (this.targets[idx][3] == 0) {
                int tx = this.targets[idx][1];
                int ty = this.targets[idx][2];
                this.tileSprites.draw(graphics, this.targets[idx][0], tx, ty, 
                        Graphics.HCENTER | Graphics.VCENTER, 0);
                FontManager.drawText(graphics, tx, ty - 2, Graphics.HCENTER | Graphics.VCENTER, 
                        String.valueOf(idx + 1));
            } else {
                done = 1;
            }
        }
        // Reset here so the style and font do not carry over to other text.
        FontManager.altStyle = false;
        FontManager.selectFont("font");
    }

    /**
     * Resolves the string ids through FontManager, shows them as a modal list and returns the
     * selected index; handleMenuChoice treats -1 like MENU_BACK.
     */
    private int askChoice(int[] ids, int visibleItems, String title) throws Exception {
        String[] names = new String[ids.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = FontManager.getString(ids[i]);
        }
        ChoiceList list = new ChoiceList(names, visibleItems, title);
        list.showModal();
        byte result = list.getSelected();
        list.dispose();
        return result;
    }

    /**
     * Dropping every held key and pending fire keeps a key pressed around the menu from moving or
     * firing the cursor afterwards.
     */
    private void clearKeys() {
        this.keyOneHeld = false;
        this.keyUpHeld = false;
        this.keyThreeHeld = false;
        this.keyLeftHeld = false;
        this.keyRightHeld = false;
        this.keySevenHeld = false;
        this.keyDownHeld = false;
        this.keyNineHeld = false;
        this.moveUp = false;
        this.moveDown = false;
        this.moveLeft = false;
        this.moveRight = false;
        this.fireRequested = false;
    }

    private void handleMenuChoice() throws Exception {
        this.clearKeys();
        // A cancelled list (-1) resumes play, the same as choosing back.
        switch (this.askChoice(MainScreen.keysGameMenu, 3, FontManager.getString(7))) {
            case -1:
            case MENU_BACK:
                this.inMenu = false;
                break;
            case MENU_MUSIC:
                // The second list is on/off: choice 0 turns music on, and a cancel leaves it
                // unchanged.
                int sound = this.askChoice(MainScreen.keysOnOff, 2, FontManager.getString(4));
                if (sound != -1) {
                    MainScreen.musicOn = sound == 0;
                    this.applyMusic();
                }
                this.inMenu = false;
                break;
            // Exit leaves inMenu set, so the loop ends without returning to play.
            case MENU_EXIT:
                this.resultCode = RESULT_EXIT;
                this.finished = true;
                break;
        }
        this.clearKeys();
    }

    /**
     * Stores the setting in GameLoop and restarts game.mid when music is on.
     */
    private void applyMusic() throws Exception {
        GameLoop.setMusicEnabled(MainScreen.musicOn);
        if (MainScreen.musicOn) {
            GameLoop.playMusic("game.mid", true);
        }
    }

    /**
     * Outside the menu, keys set held flags; during stage clear, only fire is accepted.
     */
    public final void keyPressed(int key) {
        if (!this.inMenu) {
            if (this.phase != PHASE_STAGE_CLEAR) {
                if (key == Canvas.UP || key == '2') {
                    this.keyUpHeld = true;
                }
                if (key == Canvas.DOWN || key == '8') {
                    this.keyDownHeld = true;
                }
                if (key == Canvas.LEFT || key == '4') {
                    this.keyLeftHeld = true;
                }
                if (key == Canvas.RIGHT || key == '6') {
                    this.keyRightHeld = true;
                }
                if (key == '1') {
                    this.keyOneHeld = true;
                }
                if (key == '3') {
                    this.keyThreeHeld = true;
                }
                if (key == '7') {
                    this.keySevenHeld = true;
                }
                if (key == '9') {
                    this.keyNineHeld = true;
                }
                // Fire clears the direction keys, so the cursor stays still on the shot frame and
                // afterwards.
                if (key == -5 || key == '5') {
                    this.keyOneHeld = false;
                    this.keyUpHeld = false;
                    this.keyThreeHeld = false;
                    this.keyLeftHeld = false;
                    this.keyRightHeld = false;
                    this.keySevenHeld = false;
                    this.keyDownHeld = false;
                    this.keyNineHeld = false;
                    this.fireRequested = true;
                }
                // Opening the menu drops held keys; updatePhase notices inMenu on the next frame.
                if (key == -6) {
                    this.inMenu = true;
                    this.keyOneHeld = false;
                    this.keyUpHeld = false;
                    this.keyThreeHeld = false;
                    this.keyLeftHeld = false;
                    this.keyRightHeld = false;
                    this.keySevenHeld = false;
                    this.keyDownHeld = false;
                    this.keyNineHeld = false;
                    this.fireRequested = false;
                    return;
                }
            } else if (key == -5 || key == '5') {
                this.fireRequested = true;
                return;
            }
        } else {
            if (key == -6) {
                this.inMenu = false;
            }
            if (key == -7) {
                this.resultCode = RESULT_EXIT;
                this.finished = true;
            }
        }
    }

    /**
     * Applied in every phase and in the menu, so no key stays held across a menu or a phase
     * change.
     */
    public final void keyReleased(int key) {
        if (key == Canvas.UP || key == '2') {
            this.keyUpHeld = false;
        }
        if (key == Canvas.DOWN || key == '8') {
            this.keyDownHeld = false;
        }
        if (key == Canvas.LEFT || key == '4') {
            this.keyLeftHeld = false;
        }
        if (key == Canvas.RIGHT || key == '6') {
            this.keyRightHeld = false;
        }
        if (key == '1') {
            this.keyOneHeld = false;
        }
        if (key == '3') {
            this.keyThreeHeld = false;
        }
        if (key == '7') {
            this.keySevenHeld = false;
        }
        if (key == '9') {
            this.keyNineHeld = false;
        }
    }
}
