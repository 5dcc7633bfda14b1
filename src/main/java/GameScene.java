/*
 * Draws and animates a racing scene for the current Stage, along with three other screens: a
 * level-select map, a scrolling preview panel of the track, and a car-choice screen. Positions use
 * 12-bit fixed point, so shifting right by 12 gives pixels, and the camera eases toward a target
 * point that recenterCamera or snapTargetY sets. Per frame, update, updateTrails, tickBonus and
 * updateCamera change the state, and paintScene and paintHud draw it. The map and car-choice input
 * handlers work on the static Board selection. loadSprites must run its steps before anything
 * draws, and setStage must link a Stage before any race method is called.
 */
import javax.microedition.lcdui.Graphics;

final class GameScene {

    /**
     * One car sprite per world, built in loadSprites step 1; carSprite is the one chosen by
     * Board.world.
     */
    private Sprite[] carSprites;
    private Sprite carSprite;
    /**
     * Indexed [frame][side], these are the two attachment points of each of the 32 car frames,
     * read from the sprite data; smoke and particles start from them.
     */
    private int[][] offsetX;
    private int[][] offsetY;
    private Sprite particleSprite;
    private Sprite ratingSprite;
    private String hud;
    /**
     * Camera position in 12-bit fixed point; updateCamera moves it toward targetX and targetY.
     */
    private int cameraX;
    private int cameraY;
    private int targetX;
    private int targetY;
    /**
     * Camera speed in fixed-point units per millisecond, set so the camera reaches its target in
     * about 700 to 1000 ms.
     */
    private int velocityX;
    private int velocityY;
    /**
     * While fromWorld differs from toWorld the map is switching worlds, and isTransitioning blocks
     * further vertical moves and presses.
     */
    private int fromWorld;
    private int toWorld;
    private Stage stage;
    private int elapsed;
    /**
     * Indexed [car][side], each entry is 0 or 1, picked at random at load time, and selects the
     * particle animation used for that car's smoke on that side.
     */
    private int[][] smokeFrames;
    // each particle: animation, time, x, y, velocity x, velocity y
    private int[][] particles;
    /**
     * Number of live entries in particles; spawnSmoke appends to it and only setStage sets it back
     * to zero.
     */
    private int particleCount;
    /**
     * Number of live skid entries in the parallel skid arrays, which have 8 slots; only setStage
     * clears it.
     */
    private int skidCount;
    private int[] skidX = new int[8];
    private int[] skidY = new int[8];
    private int[] skidVelocityX = new int[8];
    private int[] skidVelocityY = new int[8];
    private int[] skidAngle = new int[8];
    private Sprite puffSprite;
    /**
     * Ring-buffer position of the newest puff; it wraps from 7 back to 0.
     */
    private int puffIndex = 0;
    private int[] puffX = new int[8];
    private int[] puffY = new int[8];
    /**
     * A puff's age in ms, capped at 240, and an age of exactly 240 means the slot is idle and
     * paintScene skips it.
     */
    private int[] puffAge = new int[8];
    /**
     * Counts up to the 120 ms spacing between puff spawns.
     */
    private int puffTimer;
    /**
     * Milliseconds left of the camera shake that begins when a turbo starts; clearNitro zeroes it
     * along with the offsets.
     */
    private int turboCounter = 0;
    private int turboOffsetX = 0;
    private int turboOffsetY = 0;
    private boolean turboActive = false;
    private int trailPhase = 0;
    /**
     * Each car and trail pair takes its sway rate from this table, index (car + trail) modulo 11,
     * so neighbouring trails wave out of step.
     */
    private static final int[] primes = { 23, 29, 31, 37, 41, 43, 47, 53, 59, 61, 67 };
    // per car, per trail, per segment: x1, y1, x2, y2
    private int[][][][] trails = new int[4][4][5][4];
    /**
     * Switches on when the combo reaches Config.trailOnCombo and off once it falls below
     * Config.trailOffCombo, so between the two thresholds the state is held.
     */
    private boolean trailsOn = false;
    private boolean trailsReset = false;
    /**
     * Each row is a start and end colour for blending along a trail, with row Board.world for
     * normal play and row 3 while the super level is above 1.
     */
    private static final int[][] TRAIL_COLORS = { { 42186, 11401432 }, { 14960128, 16297728 },
            { 16619549, 16645986 }, { 3256576, 10612224 } };
    /**
     * Indexed [world][row of 11 levels][entry]; only entry 0 is read here, as the fill colour
     * behind the scene.
     */
    public static final int[][][] BACKGROUND_COLORS = {
            { { 16580721, 16776960 }, { 16724787, 16777011 }, { 16756224, 16318342 } },
            { { 899062, 16777063 }, { 3394815, 16777113 }, { 103594, 16113743 } },
            { { 10682491, 16761419 }, { 10886026, 16751435 }, { 6686419, 16761419 } } };
    /**
     * Indexed [world][row of 11 levels], each entry being the two colours the track stripes blend
     * between.
     */
    private static final int[][][] TRACK_COLORS = {
            { { 39880, 55469 }, { 27848, 55469 }, { 27848, 55469 } },
            { { 12650752, 16731150 }, { 12650752, 16731150 }, { 16751630, 16724736 } },
            { { 16750848, 16776960 }, { 16750848, 16776960 }, { 16750848, 16776960 } } };
    private Sprite turboSprite;
    private Sprite pointTurboSprite;
    private Sprite bonusSpriteSingle;
    private Sprite bonusSpriteDefault;
    private Sprite superLevelSprite;
    private Sprite bonusFlashSprite;
    private Sprite superCarSprite;
    /**
     * Milliseconds left of the super-level bonus display; tickBonus sets it to 2000 when the level
     * rises.
     */
    private int bonusCounter = 0;
    /**
     * The super level seen on the last tick, compared against the current one to detect a rise.
     */
    private int lastSuperLevel = 1;
    /**
     * Milliseconds the panel and car-choice screen have run, restarted by buildStatus and advanced
     * by advanceClock.
     */
    private int panelClock;
    /**
     * One slot per column of Config.slotTable; slotValues ease toward slotTargets when the
     * selection changes.
     */
    private static final int SLOT_COUNT = Config.slotTable[0].length;
    private int[] slotValues = new int[SLOT_COUNT];
    private int[] slotTargets = new int[SLOT_COUNT];
    /**
     * The panelClock value at the last selection change, used to size the next easing step.
     */
    private int lastTick;
    private Sprite panelTopSprite;
    private Sprite panelBottomSprite;
    private Sprite horizonSprite;
    private Sprite roadSprite;
    private Sprite markerSprite;
    private String statusText;
    // map arrows (up, left, right, down), y of each level on the map, its height; car-choice arrows
    static Sprite[] mapArrows;
    static int[] rowY;
    static int mapHeight;
    Sprite[] carArrows;

    static {
        int rows[][] = {{6,3,1},{6,3,1},{6,3,1}};
        int starts[] = {40, -55, -190};
        int middles[] = {120, 135, 190};
        int ends[] = {320, 305, 290};
    }

    // maps an angle in degrees to one of 32 sprite frames
    private static int angleToFrame(int angle)
    {
        // Frames count down as the angle grows, each covering 360/32 = 11.25 degrees and shifted
        // by 5 degrees. For example, angle 0 gives (355 << 5) / 360 = 31, so frame 0, while angle
        // 90 gives (85 << 5) / 360 = 7, so frame 24; any angle of at least -355 yields 0..31.
        return 31 - ((angle + 360 - 5) % 360 << 5) / 360;
    }

    public final void updateCamera(int msDelta)
    {
        // The camera moves on an axis only while its velocity still points toward the target.
        // Overshoot is clamped, so a velocity truncated by the division in recenterCamera still
        // ends exactly on the target.
        if(velocityX > 0 && targetX > cameraX) {
            cameraX += velocityX * msDelta;
            // camera reached its target
            if(targetX < cameraX) {
                cameraX = targetX;
            }
        } else if(velocityX < 0 && targetX < cameraX) {
            cameraX += velocityX * msDelta;
            if(targetX > cameraX) {
                cameraX = targetX;
            }
        }
        
        // The vertical axis follows the same clamped approach independently, so one axis can
        // arrive before the other.
        if(velocityY > 0 && targetY > cameraY) {
            cameraY += velocityY * msDelta;
            if(targetY < cameraY) {
                cameraY = targetY;
            }
        } else if(velocityY < 0 && targetY < cameraY) {
            cameraY += velocityY * msDelta;
            if(targetY > cameraY) {
                cameraY = targetY;
            }
        }
    }

    private int getCameraX()
    {
        // Addition binds tighter than the shift, so the turbo shake is added in fixed point before
        // conversion to whole pixels.
        return cameraX + turboOffsetX >> 12;
    }

    private int getCameraY()
    {
        return cameraY + turboOffsetY >> 12;
    }

    private boolean isTransitioning()
    {
        if(fromWorld != toWorld) {
            return true;
        }

        return false;
    }


    private void refreshCaption()
    {
        // The caption is the world name while the row's first level (level / 11 * 11, for example
        // 11 for level 15) is locked, and the level name once it is open.
        hud = !Board.unlocked[Board.world][(Board.level / 11) * 11] ? Board.getWorldName(Board.world) : Board.getLevelName(Board.world, Board.level);
    }

    private void snapTargetY(boolean glide)
    {
        // The map is mapHeight tall and centred on the screen, so the camera may move half the
        // excess each way; with height 320 and mapHeight 640 that is plus or minus 160 pixels.
        int minY = -(mapHeight - Screen.getHeight()) >> 1 << 12;
        int maxY = mapHeight - Screen.getHeight() >> 1 << 12;
        // The target is the middle level of the current row, index row start + 5, so the whole row
        // of 11 stays framed.
        targetY = rowY[(Board.level / 11) * 11 + 5] << 12;
        targetY = Math.min(maxY, Math.max(minY, targetY));
        if(glide) {
            // Gliding covers the distance in about 1000 ms at the rate updateCamera applies;
            // otherwise the camera jumps at once.
            velocityY = (targetY - cameraY) / 1000;
        } else {
            velocityY = 0;
            cameraY = targetY;
        }
    }

    public final void refreshOverlay()
    {
        // Button 0 is offered only when no world switch is under way and the selected level is
        // unlocked.
        Screen.clearButtons();
        Screen.setButton(5, 3);
        if(!isTransitioning() && Board.unlocked[Board.world][Board.level]) {
            Screen.setButton(0, 1);
        }
    }

    private void setPendingState(int from, int to)
    {
        // With from and to different, isTransitioning reports true until resetCamera copies
        // toWorld back into fromWorld.
        fromWorld = from;
        toWorld = to;
        velocityY = 0;
    }

    public final void resetCamera()
    {
        // Ends any world switch first, then snaps, so the camera lands on the new world's row
        // without gliding.
        fromWorld = toWorld;
        snapTargetY(false);
        cameraX = 0;
    }

    private static void pressButton(int key)
    {
        // Key codes 50, 52, 54 and 56 are the characters '2', '4', '6' and '8'; (key - 50) >> 1
        // turns them into arrow indexes 0 to 3 (up, left, right, down).
        switch(key) {
            case 50:
            case 52:
            case 54:
            case 56:
                mapArrows[(key - 50) >> 1].setAnimation(1, -1, false);
                return;
            default:
                return;
        }
    }

    public final void handlePress(int px, int py, int type)
    {
        // Type 0 is a press and is ignored during a world switch; type 1 puts every arrow back to
        // animation 0.
        if(type == 0 && !isTransitioning()) {
            // The up and down arrows sit in the column around x = 216, half of the 432-pixel width
            // used throughout, and each test checks the touch against half the arrow's size around
            // its drawn centre.
            if(Math.abs(216 - px) < mapArrows[0].getWidth() >> 1) {
                if(Math.abs(mapArrows[0].getHeight() - py - mapArrows[0].getAnchorY() + (mapArrows[0].getHeight() >> 1)) < mapArrows[0].getHeight() >> 1) {
                    moveCursor(4);
                    pressButton(50);
                    return;
                }
                if(Math.abs((Screen.getHeight() >> 1) - mapArrows[3].getHeight() - py - mapArrows[3].getAnchorY() + (mapArrows[3].getHeight() >> 1)) < mapArrows[3].getHeight() >> 1) {
                    moveCursor(8);
                    pressButton(56);
                    return;
                }
            } else if(Math.abs((Screen.getHeight() >> 2) - py) < mapArrows[1].getHeight() >> 1) {
                if(Math.abs(216 + mapArrows[1].getWidth() - px - 216 - mapArrows[1].getAnchorX() + (mapArrows[1].getWidth() >> 1)) < mapArrows[1].getWidth() >> 1) {
                    moveCursor(1);
                    pressButton(52);
                    return;
                }
                if(Math.abs(216 - mapArrows[2].getWidth() - px + 216 - mapArrows[2].getAnchorX() + (mapArrows[2].getWidth() >> 1)) < mapArrows[2].getWidth() >> 1) {
                    moveCursor(2);
                    pressButton(54);
                    return;
                }
            }
        } else if(type == 1) {
            for(int i = 0; i != mapArrows.length; i++) {
                mapArrows[i].setAnimation(0, -1, false);
            }
        }
    }


    // rows of 11 levels are laid out alternately left-to-right and right-to-left
    private void moveCursor(int key)
    {
        int row = Board.level / 11;
        boolean oddRow = row % 2 == 1;
        // Key bits are 1 left, 2 right, 4 up and 8 down; sideways moves are allowed only once the
        // row's first level is unlocked.
        if((key & 1) != 0) {
            if(Board.unlocked[Board.world][(Board.level / 11) * 11]) {
                if(!oddRow) {
                    // On an even row, left steps back and wraps to the row's end. The extra check
                    // for -1 is needed because integer division turns -1 / 11 into 0, which would
                    // look like the same row; level 0 therefore becomes 10.
                    if(((--Board.level) / 11) != row || Board.level == -1) {
                        Board.level += 11;
                    }
                } else if(((++Board.level) / 11) != row) {
                    Board.level -= 11;
                }
                refreshCaption();
                Game.scene.refreshOverlay();
                return;
            }
        } else if((key & 2) != 0) {
            if(Board.unlocked[Board.world][(Board.level / 11) * 11]) {
                if(!oddRow) {
                    // On an even row, right steps forward with the same wrap, so level 10 becomes
                    // 11 and then drops back to 0.
                    if((++Board.level / 11) != row) {
                        Board.level -= 11;
                    }
                } else if(((--Board.level) / 11) != row || Board.level == -1) {
                    Board.level += 11;
                }
                refreshCaption();
                Game.scene.refreshOverlay();
                return;
            }
        } else {
            if((key & 4) != 0) {
                if(!Game.scene.isTransitioning()) {
                    // Moving up keeps the screen column. Because each row runs the opposite way,
                    // column c becomes 10 - c, so level 14 (column 3 of row 1) maps to 0 + 11 - 3
                    // - 1 = 7.
                    int i = (row - 1) * 11;
                    int j = Board.world;
                    // From the top row the result is negative, so the cursor goes to the previous
                    // world, wrapping from 0 to 2, and to the same column of its last row, which
                    // has the same direction. For example, level 3 becomes 25.
                    if((i += (11 - (Board.level % 11)) - 1) < 0) {
                        if(Board.world != 0) {
                            Board.world--;
                        } else {
                            Board.world = 2;
                        }
                        Board.level = 22 + (Board.level % 11);
                        // Starts a world switch instead of gliding; the camera is placed again
                        // when resetCamera runs.
                        Game.scene.setPendingState(j, Board.world);
                    } else {
                        Board.level = i;
                        Game.scene.snapTargetY(true);
                    }
                }
                refreshCaption();
                Game.scene.refreshOverlay();
                return;
            }
            if((key & 8) != 0) {
                if(!Game.scene.isTransitioning()) {
                    // Moving down mirrors the column in the same way. Past row 2, for example
                    // level 25 giving 33 + 7 = 40, the cursor goes to the next world, wrapping
                    // from 2 to 0, and to the same column of its first row.
                    int i = (row + 1) * 11;
                    int j = Board.world;
                    if((i += (11 - (Board.level % 11)) - 1) >= 33) {
                        if(Board.world != 2) {
                            Board.world++;
                        } else {
                            Board.world = 0;
                        }
                        Board.level = Board.level % 11;
                        Game.scene.setPendingState(j, Board.world);
                    } else {
                        Board.level = i;
                        Game.scene.snapTargetY(true);
                    }
                }
                refreshCaption();
                Game.scene.refreshOverlay();
                return;
            }
        }
    }

    public final void update(int ms)
    {
        elapsed += ms;
        // Skid images fall: each call adds ms / 4 to their downward speed before moving them.
        for(int i = 0; i != skidCount; i++) {
            skidVelocityY[i] += ms >> 2;
            skidX[i] += skidVelocityX[i] * ms;
            skidY[i] += skidVelocityY[i] * ms;
        }

        for(int i = 0; i != 8; i++) {
            puffAge[i] += ms;
            // Capping at 240 also makes the puff idle, because paintScene skips that exact value.
            if(puffAge[i] > 240) {
                puffAge[i] = 240;
            }
        }

        puffTimer += ms;
        // Every 120 ms of a running, unfinished race, each car drops one puff near its position,
        // moved by up to 16384 units (4 pixels) of random offset, overwriting the oldest of the 8
        // slots.
        if(stage.started && !stage.isFinished() && puffTimer >= 120) {
            for(int i = 0; i != stage.carCount; i++) {
                if(++puffIndex == 8) {
                    puffIndex = 0;
                }

                puffX[puffIndex] = stage.getCarX(i) + MathUtil.random() % 16384;
                puffY[puffIndex] = stage.getCarY(i) + MathUtil.random() % 16384;
                puffAge[puffIndex] = 0;
            }

            puffTimer = 0;
        }

        for(int i = 0; i != particleCount; i++) {
            int[] particle = particles[i];
            particle[1] += ms;
            particle[2] += particle[4] * ms;
            particle[3] += particle[5] * ms;
        }

        // A new turbo restarts the shake at full strength; a turbo ending only changes the HUD
        // icon and lets the shake run out.
        if(stage.turboStarted() > 0) {
            turboActive = true;
            turboCounter = 1000;
        } else if(stage.turboEnded() > 0) {
            turboActive = false;
        }
        if(turboCounter > 0) {
            turboCounter -= ms;
            if(turboCounter <= 0) {
                clearNitro();
            } else {
                // shake the camera while the turbo lasts
                int i = (1000 - turboCounter) * 4680 / 1000;
                int j = (27648 * turboCounter) / 1000;
                turboOffsetX = FixedMath.mul(MathUtil.sin(i), j);
                i = (1000 - turboCounter) * 6120 / 1000;
                // The vertical amplitude starts at 1/64 of the screen height, 5 pixels at height
                // 320, and uses a faster phase so the shake does not follow a straight line.
                j = ((Screen.getHeight() << 12 >> 6) * turboCounter) / 1000;
                turboOffsetY = FixedMath.mul(MathUtil.sin(i), j);
            }
        }
    }

    public final void updateTrails(int ms)
    {
        // The trails are sized from the car sprite: they start a quarter of its height behind the
        // car and spread across a third of it, so a 48-pixel car gives a radius of 12 and a spread
        // of 16.
        int radius = carSprite.getHeight() >> 2;
        int spread = carSprite.getHeight() / 3;
        if(stage.combo >= Config.trailOnCombo && !trailsOn) {
            trailsOn = true;
            trailsReset = true;
            // Each time the trails switch on, the wave phase starts at a random point, so the sway
            // does not repeat from one combo to the next.
            trailPhase = 60000 + MathUtil.random() % 60000;
        } else if(stage.combo < Config.trailOffCombo) {
            trailsOn = false;
        }

        if(trailsOn) {
            trailPhase += 20;
            for(int car = 0; car < trails.length && car < stage.carCount; car++) {
                final int[][][] carTrails = trails[car];
                for(int trail = 0; trail < carTrails.length; trail++) {
                    final int[][] segments = carTrails[trail];
                    // The first update after switching on fills every segment with
                    // Integer.MIN_VALUE, which paintScene treats as not drawn, and adds no new
                    // head that time.
                    if(trailsReset) {
                        for(int s = 0; s < segments.length; s++) {
                            final int[] segment = segments[s];
                            for(int v = 0; v < segment.length; v++) {
                                segment[v] = Integer.MIN_VALUE;
                            }
                        }
                    } else {
                        // shift the segments back and add a new head behind the car
                        for(int s = segments.length - 2; s >= 0; s--) {
                            final int[] segment = segments[s];
                            final int[] next = segments[s + 1];
                            next[0] = segment[0];
                            next[1] = segment[1];
                            next[2] = segment[2];
                            next[3] = segment[3];
                            if(s == 0) {
                                int wave = primes[(car + trail) % primes.length] * trailPhase / 1000;
                                int width = spread << 12;
                                int sway = FixedMath.mul(MathUtil.sin(wave), width >> 1);
                                // The trails sit side by side across the spread: with a radius of
                                // 12 and a spread of 16, trail 0 lies 4 pixels behind the car and
                                // trail 3 lies 16 pixels behind.
                                int along = (radius << 12) + trail * width / 4 - (width >> 1);
                                int sin = MathUtil.sin(stage.carAngles[car]);
                                int cos = MathUtil.cos(stage.carAngles[car]);
                                // Rotates the (along, sway) offset by the car's angle and
                                // subtracts it, so the point trails behind the car whichever way
                                // it faces.
                                int dx = FixedMath.mul(cos, along) - FixedMath.mul(sin, sway);
                                int dy = FixedMath.mul(sin, along) + FixedMath.mul(cos, sway);
                                int x = stage.getCarX(car) - dx;
                                int y = stage.getCarY(car) - dy;
                                // A zero end x marks a slot never written, because the arrays
                                // start zeroed, so the head begins at the new point. Otherwise it
                                // starts at the previous end, keeping the trail joined. Right
                                // after a reset that end is the sentinel, so the first head stays
                                // hidden.
                                if(segment[2] == 0) {
                                    segment[0] = x;
                                    segment[1] = y;
                                } else {
                                    segment[0] = segment[2];
                                    segment[1] = segment[3];
                                }
                                segment[2] = x;
                                segment[3] = y;
                            }
                        }
                    }
                }
            }
            trailsReset = false;
        }
    }

    public final void paintScene(Graphics g)
    {
        g.setColor(BACKGROUND_COLORS[Board.world][Board.level / 11][0]);
        g.fillRect(0, 0, 432, Screen.getHeight());
        
        int baseX = getCameraX();
        int baseY = getCameraY();
        // From super level 3 upward the track uses a fixed colour pair instead of the world's
        // colours.
        int trackColor1 = stage.getSuperLevel() >= 3 ? 0x52EB29 : TRACK_COLORS[Board.world][Board.level / 11][0];
        int trackColor2 = stage.getSuperLevel() >= 3 ? 0x19BB03 : TRACK_COLORS[Board.world][Board.level / 11][1];
        g.setStrokeStyle(0);

        boolean gapOpen = false;
        boolean visible = false;
        int sectionStart = 0;
        int visibleStart = 0;

        // draw only the runs of track sections that are on screen
        for(int section = 0; section != Track.sectionEnds.length; section++) {
            int sectionEnd = Track.sectionEnds[section];
            int startX = baseX + (Track.getX(visibleStart) - stage.originX >> 12);
            int endX = baseX + (Track.getX(sectionEnd - 1) - stage.originX >> 12);
            if(section != Track.sectionEnds.length - 1 && (startX <= endX && startX < 488 && endX >= -56
                    || startX > endX && endX < 488 && startX >= -56)) {
                visible = true;
                visibleStart = sectionEnd;
            } else if(visible) {
                visible = false;
                int point = sectionStart;
                int curX = Track.getX(sectionStart) - stage.originX;
                int curY = Track.getY(point) - stage.originY;
                point++;
                int anchorX = curX;
                int anchorY = curY;
                int edgeX;
                // Each track point has a second rail point 28 times the unit vector of its angle
                // away, and the first pair becomes the anchor for the cross braces.
                int anchorEdgeX = edgeX = curX + MathUtil.cos(Track.angles[point]) * 28;
                int edgeY;
                int anchorEdgeY = edgeY = curY + MathUtil.sin(Track.angles[point]) * 28;

                for(; point < sectionEnd; point++) {
                    // Cars, trails and puffs are drawn partway through the track, 8 points past
                    // the lead car's segment or within 8 points of the end, so track drawn later
                    // in the loop overlaps them.
                    if(point - 8 == stage.carSegments[0] || Track.xs.length - point < 8) {
                        Sprite vehicle;
                        if(stage.getSuperLevel() > 1) {
                            vehicle = superCarSprite;
                        } else {
                            vehicle = carSprite;
                        }
                        for(int car = 0; car != stage.carCount; car++) {
                            int frame = angleToFrame(stage.carAngles[car]);
                            int carX = baseX + (stage.getCarX(car) - stage.originX >> 12);
                            int carY = baseY + (stage.getCarY(car) - stage.originY >> 12);
                            // While a car's boost timer runs, both of its attachment points show a
                            // smoke particle turned to the same frame as the car.
                            if(stage.boostTimers[car] > 0) {
                                for(int side = 0; side != 2; side++) {
                                    particleSprite.setAnimation(smokeFrames[car][side], 0, true);
                                    particleSprite.setFrame(frame);
                                    particleSprite.paint(g, carX + offsetX[frame][side],
                                            carY + offsetY[frame][side]);
                                }
                            }

                            vehicle.setFrame(frame);
                            vehicle.paint(g, carX, carY);
                        }

                        if(trailsOn) {
                            final int color1 = TRAIL_COLORS[stage.getSuperLevel() > 1 ? 3 : Board.world][0];
                            final int color2 = TRAIL_COLORS[stage.getSuperLevel() > 1 ? 3 : Board.world][1];
                            for(int car = 0; car < trails.length && car < stage.carCount; car++) {
                                final int[][][] carTrails = trails[car];
                                for(int trail = 0; trail < carTrails.length; trail++) {
                                    final int[][] segments = carTrails[trail];
                                    for(int s = 0; s < segments.length; s++) {
                                        final int[] segment = segments[s];
                                        // A segment whose start x is still the reset sentinel is
                                        // skipped. The colour blends from the head (s = 0) toward
                                        // the tail.
                                        if(segment[0] != Integer.MIN_VALUE) {
                                            g.setColor(MathUtil.blendColor(color1, color2, s, segments.length));
                                            g.drawLine(baseX + (segment[0] - stage.originX >> 12),
                                                    baseY + (segment[1] - stage.originY >> 12),
                                                    baseX + (segment[2] - stage.originX >> 12),
                                                    baseY + (segment[3] - stage.originY >> 12));
                                        }
                                    }
                                }
                            }
                        }
                        for(int puff = 0; puff != 8; puff++) {
                            if(puffAge[puff] != 240) {
                                puffSprite.setFrame(0);
                                puffSprite.advance(puffAge[puff]);
                                puffSprite.paint(g, baseX + (puffX[puff] - stage.originX >> 12),
                                        baseY + (puffY[puff] - stage.originY >> 12));
                            }
                        }
                    }
                    int prevX = curX;
                    int prevY = curY;
                    curX = Track.getX(point) - stage.originX;
                    curY = Track.getY(point) - stage.originY;
                    int prevEdgeX = edgeX;
                    int prevEdgeY = edgeY;
                    edgeX = curX + MathUtil.cos(Track.angles[point]) * 28;
                    edgeY = curY + MathUtil.sin(Track.angles[point]) * 28;

                    // The stripe colour ramps from one colour to the other over 50 steps and then
                    // back. For example, point 75 uses (125 >> 1) = 62, which is odd block 1 at
                    // step 12, so it blends from color2 toward color1.
                    if(((point + 50 >> 1) / 50 & 1) == 0) {
                        g.setColor(MathUtil.blendColor(trackColor1, trackColor2, (point + 50 >> 1) % 50, 50));
                    } else {
                        g.setColor(MathUtil.blendColor(trackColor2, trackColor1, (point + 50 >> 1) % 50, 50));
                    }
                    if(Track.isGap(point)) {
                        // On entering a gap, the last brace and an end cap are drawn. point--
                        // makes the loop revisit this point with the gap marked open, and that
                        // pass draws nothing.
                        if(!gapOpen) {
                            gapOpen = true;
                            g.drawLine(baseX + (anchorX >> 12), baseY + (anchorY >> 12), baseX + (prevEdgeX >> 12),
                                    baseY + (prevEdgeY >> 12));
                            g.drawLine(baseX + (prevX >> 12), baseY + (prevY >> 12), baseX + (anchorEdgeX >> 12),
                                    baseY + (anchorEdgeY >> 12));
                            g.drawLine(baseX + (prevX >> 12), baseY + (prevY >> 12), baseX + (prevEdgeX >> 12),
                                    baseY + (prevEdgeY >> 12));
                            point--;
                        }
                    } else if(gapOpen) {
                        gapOpen = false;
                        anchorX = curX;
                        anchorY = curY;
                        anchorEdgeX = edgeX;
                        anchorEdgeY = edgeY;
                        g.drawLine(baseX + (curX >> 12), baseY + (curY >> 12), baseX + (edgeX >> 12),
                                baseY + (edgeY >> 12));
                    } else {
                        // A cross brace is drawn only once both diagonals from the anchor exceed
                        // 0x26000, which is 38 pixels in this fixed point. The anchor then moves
                        // forward, spacing the braces along the track.
                        if(MathUtil.length(curX - anchorEdgeX, curY - anchorEdgeY) > 0x26000
                                && MathUtil.length(edgeX - anchorX, edgeY - anchorY) > 0x26000) {
                            g.drawLine(baseX + (curX >> 12), baseY + (curY >> 12), baseX + (anchorEdgeX >> 12),
                                    baseY + (anchorEdgeY >> 12));
                            g.drawLine(baseX + (anchorX >> 12), baseY + (anchorY >> 12), baseX + (edgeX >> 12),
                                    baseY + (edgeY >> 12));
                            anchorX = curX;
                            anchorY = curY;
                            anchorEdgeX = edgeX;
                            anchorEdgeY = edgeY;
                        }
                        if((point / 50 & 1) == 0) {
                            g.setColor(MathUtil.blendColor(trackColor1, trackColor2, point % 50, 50));
                        } else {
                            g.setColor(MathUtil.blendColor(trackColor2, trackColor1, point % 50, 50));
                        }
                        // Each rail line is drawn a second time one pixel lower to make it two
                        // pixels thick.
                        g.drawLine(baseX + (curX >> 12), baseY + (curY >> 12), baseX + (prevX >> 12), baseY
                                + (prevY >> 12));
                        g.drawLine(baseX + (curX >> 12), (baseY + (curY >> 12)) + 1, baseX + (prevX >> 12),
                                (baseY + (prevY >> 12)) + 1);
                        g.drawLine(baseX + (edgeX >> 12), baseY + (edgeY >> 12), baseX + (prevEdgeX >> 12), baseY
                                + (prevEdgeY >> 12));
                        g.drawLine(baseX + (edgeX >> 12), (baseY + (edgeY >> 12)) + 1, baseX + (prevEdgeX >> 12),
                                (baseY + (prevEdgeY >> 12)) + 1);
                    }
                }

                sectionStart = sectionEnd;
            } else {
                sectionStart = sectionEnd;
                visibleStart = sectionEnd;
            }
        }

        for(int skid = 0; skid != skidCount; skid++) {
            carSprite.setFrame(angleToFrame(skidAngle[skid]));
            // A skid's offset from the origin is scaled by 3/2 before conversion to pixels.
            carSprite.paint(g, baseX
                + ((((skidX[skid] - stage.originX) * 3) / 2) >> 12), baseY
                + ((((skidY[skid] - stage.originY) * 3) / 2) >> 12));
        }

        for(int t3 = 0; t3 != particleCount; t3++) {
            int[] particle = particles[t3];
            int animation = particle[0];
            int time = particle[1];
            // Each particle replays its animation from the start up to its own age, which
            // spawnSmoke set to 50 ms or more.
            particleSprite.setAnimation(animation, -1, false);
            particleSprite.advance(time);
            particleSprite.paint(g, baseX + (particle[2] - stage.originX >> 12), baseY
                + (particle[3] - stage.originY >> 12));
        }

        // chequered flag
        if(stage.isRaceOver() && !stage.isResultShown()) {
            // The flag is 5 by 4 cells, each a 25th of the shorter screen side but at least 5
            // pixels. At height 320 the cells are 12 pixels, left is 186 and top is 20, and each
            // column bounces 36 ms behind the one before.
            int cell = Math.max(5, Math.min(432, Screen.getHeight()) / 25);
            int left = (432 - 5 * cell) >> 1;
            int top = Screen.getHeight() >> 4;
            for(int column = 0; column != 5; column++)
                for(int row = 0; row != 4; row++) {
                    g.setColor((column + row & 1) != 0 ? 0 : 0xffffff);
                    g.fillRect(left + column * cell, MathUtil.bounce(elapsed + column * 36) + top + row * cell, cell, cell);
                }

        }
    }

    public final void advanceTime(int ms)
    {
        elapsed += ms;
    }

    public static void paintBackground(Graphics g)
    {
        g.setColor(BACKGROUND_COLORS[Board.world][Board.level / 11][0]);
        g.fillRect(0, 0, 432, Screen.getHeight());
    }

    // places the camera target according to the player's speed
    public final void recenterCamera(boolean glide)
    {
        final Stage current = Game.stage;
        // Speeds are read from Game.stage and capped at 28672 horizontally and 16384 vertically,
        // so the camera offset stops growing beyond those speeds.
        final int i = Math.min(current.speedX, 28672);
        final int j = Math.min(current.speedY, 16384);
        int margin = (Screen.getHeight() * 13) / 100;
        // At the horizontal cap the target is 56 pixels left of the 216 centre, at 160, and the
        // shift applies to the whole difference.
        targetX = 216 - i * 56 / 28672 << 12;
        // The vertical pull is at most 13% of the screen height. At height 320 the margin is 41,
        // so full speed gives 160 - 41 = 119, and 40 more on this wider-than-tall screen gives
        // 159.
        targetY = (Screen.getHeight() >> 1) - j * margin / 16384 << 12;
        if(stage.isResultShown()) {
            targetY -= Screen.getHeight() >> 3 << 12;
        } else if(432 > Screen.getHeight()) {
            targetY += Screen.getHeight() >> 3 << 12;
        }
        if(glide) {
            // Horizontal gliding takes about 1000 ms and vertical about 700 ms; the snap branch
            // zeroes the velocities so updateCamera leaves the camera in place.
            velocityX = (targetX - cameraX) / 1000;
            velocityY = (targetY - cameraY) / 700;
        } else {
            velocityY = 0;
            velocityX = 0;
            cameraX = targetX;
            cameraY = targetY;
        }
    }

    public final void reset()
    {
        clearNitro();
        turboActive = false;
    }

    private final void clearNitro()
    {
        turboCounter = 0;
        turboOffsetX = 0;
        turboOffsetY = 0;
    }

    public final void spawnSmoke(int x, int y, int count, boolean addSkid, int car, boolean flag)
    {
        int angle = stage.carAngles[car];
        if(addSkid) {
            // A skid records where smoke began and takes about a 40th of the stage speed, plus a
            // random horizontal part, then falls under update's gravity.
            int index = skidCount++;
            skidX[index] = x;
            skidY[index] = y;
            skidVelocityX[index] = ((stage.speedX / 20 >> 1) + ((MathUtil.random() >> 5) % 100));
            skidVelocityY[index] = stage.speedY / 20 >> 1;
            skidAngle[index] = angle;
        }

        // count is limited to 2, the number of attachment points per frame and smoke entries per
        // car. The new particles fill the 16 slots from loadSprites.
        for(int j1 = 0; j1 != count; j1++) {
            int index = particleCount++;
            int frame = angleToFrame(angle);
            int x_p = x + offsetX[frame][j1];
            int y_p = y + offsetY[frame][j1];
            particles[index][0] = smokeFrames[car][j1];
            // Particles begin partway into their animation. The vertical speed is forced into
            // 300..499 by Math.abs of a value under 200 in size.
            particles[index][1] = 50 + ((MathUtil.random() >> 5) % 250);
            particles[index][2] = x_p;
            particles[index][3] = y_p;
            particles[index][4] = (MathUtil.random() >> 5) % 200;
            particles[index][5] = 300 + Math.abs((MathUtil.random() >> 5) % 200);
        }

    }

    public final void setStage(Stage stage)
    {
        // The stage must be linked before recenterCamera, which asks it whether the result is
        // shown.
        this.stage = stage;
        this.stage.scene = this;
        // Setting every puff to 240 marks all 8 slots idle for the new race.
        for(int i = 0; i != 8; i++) {
            puffAge[i] = 240;
        }

        skidCount = 0;
        particleCount = 0;
        elapsed = 0;
        recenterCamera(false);
        reset();
    }

    public final void tickBonus(int ms)
    {
        if(bonusCounter > 0) {
            bonusFlashSprite.advance(ms);
            bonusCounter -= ms;
        }
        int level = stage.getSuperLevel();
        // A rise in super level starts a 2000 ms flash from frame 0; the level is recorded on
        // every call so each rise fires once.
        if(level > lastSuperLevel) {
            bonusCounter = 2000;
            bonusFlashSprite.setFrame(0);
        }
        lastSuperLevel = level;
    }

    public final void paintHud(Graphics g)
    {
        int i = stage.getSuperLevel();
        // The bonus art appears only at super level 2 or higher, which keeps the frame index i - 2
        // at zero or above.
        if(bonusCounter > 0 && i > 1) {
            Sprite superBonus = stage.mode == 1 ? bonusSpriteSingle : bonusSpriteDefault;
            superBonus.paint(g, superBonus.getWidth(), Screen.getHeight() - superBonus.getHeight());
            // Uses the camera without the turbo shake, so the level sprite stays steady above car
            // 0.
            int posOnScreen_x = cameraX >> 12;
            int posOnScreen_y = cameraY >> 12;

            int levelHeight = superLevelSprite.getHeight();
            int gHeight = Screen.getHeight() >> 1;
            // the level sprite rises as the bonus time runs out
            int rise = gHeight - gHeight * bonusCounter / 2000;

            int levelX = posOnScreen_x + (stage.getCarX(0) - stage.originX >> 12);
            int levelY = (posOnScreen_y + (stage.getCarY(0) - stage.originY >> 12)) - levelHeight;
            superLevelSprite.setFrame(i - 2);
            // Example: at height 320 with 1000 ms left, rise is 160 - 80 = 80 pixels.
            superLevelSprite.paint(g, levelX, levelY - rise);
            bonusFlashSprite.paint(g, superBonus.getWidth(), Screen.getHeight() - superBonus.getHeight());
            bonusFlashSprite.paint(g, levelX, levelY);
        }

        Sprite turboIcon;
        // During a turbo the alternate icon is shown; otherwise the normal icon follows the shared
        // Game.hudFrame.
        if(turboActive) {
            turboIcon = pointTurboSprite;
        } else {
            turboIcon = turboSprite;
            turboSprite.setFrame(Game.hudFrame);
        }
        int score = stage.score;
        turboIcon.paint(g, 432, 0);
        // Digits are placed leftward from a point inside the icon, a quarter of its width in from
        // its anchored right side.
        int right = (432 - turboIcon.getAnchorX()) - (turboIcon.getWidth() >> 2);
        int top = turboIcon.getHeight() - DCThrill.font.getHeight() / 2;
        // score digits from right to left
        for(; score != 0; score /= 10) {
            int dig = score % 10;
            char d = (char) (dig + 48);
            right -= DCThrill.font.charWidth(d);
            BitmapFont font = DCThrill.font;
            int x = right;
            int y = top;
            g.setFont(font.font);
            int color = g.getColor();
            // The outline is drawn at the four neighbours, shifted one pixel so it fits, before
            // the glyph itself. The previous colour is restored after each digit.
            if(font.outlined) {
                x++;
                y++;
                g.setColor(font.outlineColor);
                g.drawChar(d, x, y - 1, Graphics.TOP | Graphics.LEFT);
                g.drawChar(d, x - 1, y, Graphics.TOP | Graphics.LEFT);
                g.drawChar(d, x + 1, y, Graphics.TOP | Graphics.LEFT);
                g.drawChar(d, x, y + 1, Graphics.TOP | Graphics.LEFT);
            }
            g.setColor(font.color);
            g.drawChar(d, x, y, Graphics.TOP | Graphics.LEFT);
            g.setColor(color);
        }
    }

    public final void buildStatus()
    {
        panelClock = 0;
        // Builds the status line from screen text 15 and the current level's title, then lets
        // Board prepare that level.
        statusText = new StringBuffer().append(Screen.getText(15)).append(" ").append(
                Board.levelTitles[Board.world][Board.level]).toString();

        Board.prepareLevel();
    }
    

    public final void paintPanel(Graphics g, int top)
    {
        int scrHeight = Screen.getHeight();
        // A gradient strip at the top, then a solid fill from top downward, under the repeated
        // panel art.
        Draw.fillGradient(g, 0, top, 432, top, 0x7AF3F9, 0x2850A8, 2);
        g.setColor(0x333366);
        g.fillRect(0, top, 432, scrHeight);

        final int border = ratingSprite.getHeight() >> 1;

        // Top and bottom art tiles repeat across the width, anchored to the top line and to the
        // screen bottom.
        for(int i = 0; i < 432; i += panelTopSprite.getWidth()) {
            panelTopSprite.paint(g, i, top);
            panelBottomSprite.paint(g, i, scrHeight - panelBottomSprite.getHeight());
        }

        int panelY = top + border;
        int panelHeight = scrHeight - panelY;
        // Clips drawing to the area below the border so the scrolling map stays inside the panel.
        g.setClip(0, panelY, 432, panelHeight);

        int baseY = scrHeight - (panelHeight >> 2);

        int totalTracks = Track.pointCount;
        // the map cursor runs along the whole track
        int cursor = (panelClock % (totalTracks * 30)) * totalTracks / (totalTracks * 30) % totalTracks;

        int focusZone_lower = cursor - 45;
        int focusZone_upper = cursor + 45;
        if(focusZone_upper >= totalTracks) {
            focusZone_upper = totalTracks - 1;
        }

        if(focusZone_lower < 0) {
            focusZone_lower = 0;
        }

        // Horizontal centring averages 80 points on each side of the zone start, and vertical
        // centring the 30 points after it. When the window is cut off at the track start, 132 per
        // missing point is added to the sum.
        int minT = focusZone_lower - 80;
        int maxT = focusZone_lower + 80;
        int curT = focusZone_lower;
        int endT = focusZone_lower + 30;
        int panOffset = 0;
        if(minT < 0) {
            panOffset = minT;
            minT = 0;
        }

        if(curT < 0) {
            curT = 0;
        }
        if(maxT > totalTracks - 1) {
            maxT = totalTracks - 1;
        }
        if(endT > totalTracks - 1) {
            endT = totalTracks - 1;
        }

        // the map is centered on the average of the nearby track points
        int xCount = maxT - minT;
        int yCount = endT - curT;
        int sumX = 132 * panOffset;
        int sumY = 0;
        
        for(int curTrack = minT; curTrack < maxT; curTrack++) {
            // The map shrinks track coordinates by 9 after conversion to pixels, and the same
            // scale is used for every map point below.
            sumX += (Track.xs[curTrack] >> 12) / 9;
        }
        
        for(int curTrack = curT; curTrack < endT; curTrack++) {
            sumY += (Track.ys[curTrack] >> 12) / 9;
        }
        
        // The average is placed a quarter of the 432 width from the left, and the vertical scroll
        // adds an eighth of the screen height.
        int horizonStartX = sumX / xCount - 108;
        int scrollY = sumY / yCount + scrHeight / 8;
        int roadHeight = roadSprite.getHeight();
        int roadCount = scrHeight / roadHeight + 1;
        int horizonWidth = horizonSprite.getWidth();
        int horizonCount = 432 / horizonWidth + 2;
        int horizonY = scrHeight * 6 / 7;
        // Road tiles fill a column at x = 48 and horizon tiles fill a row at 6/7 of the height,
        // both shifted by the scroll modulo the tile size so they appear to move continuously.
        for(int i = 0; i < roadCount; i++) {
            roadSprite.paint(g, 48, i * roadHeight - scrollY % roadHeight);
        }

        for(int i = 0; i < horizonCount; i++) {
            horizonSprite.paint(g, i * horizonWidth - horizonStartX % horizonWidth, horizonY);
        }

        int mapTop = baseY - scrollY;

        // start and finish marks
        g.setColor(0x99CCFF);
        int xEndTrack = (Track.xs[Track.pointCount - 1] >> 12) / 9 - horizonStartX;
        int xStartTrack = (Track.xs[0] >> 12) / 9 - horizonStartX;

        // The start mark is drawn only right of x = 48, and the finish mark only left of the 432
        // edge.
        if(xStartTrack > 48) {
            g.fillRect(xStartTrack - 1, (Track.ys[0] >> 12) / 9
                + mapTop - 4, 2, 8);
        }

        if(xEndTrack < 432) {
            g.fillRect(xEndTrack, (Track.ys[Track.pointCount - 1] >> 12) / 9
                + mapTop - 4, 2, 8);
        }

        // Only the track 15 points beyond the focus zone on each side is drawn, clamped to the
        // valid points.
        int mapTrackTop = focusZone_lower - 15;
        int mapTrackBottom = focusZone_upper + 15;
        if(mapTrackTop < 0) {
            mapTrackTop = 0;
        }
        if(mapTrackBottom > Track.pointCount - 1) {
            mapTrackBottom = Track.pointCount - 1;
        }

        int markerX = 0;
        int markerY = 0;
        g.setColor(0x99CCFF);
        // mapTrackBottom is at most pointCount - 1, so loopTracks + 1 stays inside the arrays. Gap
        // points draw no segment, and each drawn segment is doubled for thickness.
        for(int loopTracks = mapTrackTop; loopTracks < mapTrackBottom; loopTracks++) {
            int x1 = (Track.xs[loopTracks] >> 12) / 9 - horizonStartX;
            int y1 = (Track.ys[loopTracks] >> 12) / 9;
            // The marker takes the cursor point's position; if the cursor is outside the drawn
            // range it stays at 0, 0.
            if(loopTracks == cursor) {
                markerX = x1;
                markerY = (y1 + mapTop) - 4;
            }
            if(Track.isGap(loopTracks)) {
                continue;
            }

            int x2 = ((Track.xs[loopTracks + 1] >> 12) / 9) - horizonStartX;

            // Segments ending at or left of x = 48 are not drawn.
            if(x2 > 48) {
                int y2 = (Track.ys[loopTracks + 1] >> 12) / 9
                    + mapTop;
                g.drawLine(x1, y1 + mapTop, x2, y2);
                g.drawLine(x1, y1 + mapTop + 1, x2, y2 + 1);
            }
        }
        
        markerSprite.paint(g, markerX, markerY);

        // Same rule as refreshCaption: the world name while the row's first level is locked.
        hud = !Board.unlocked[Board.world][((Board.level / 11) * 11)] ? Board.getWorldName(Board.world)
            : Board.getLevelName(Board.world, Board.level);

        DCThrill.font.drawString(g, hud, border, top + border, Graphics.TOP | Graphics.LEFT);

        DCThrill.font.drawString(g, statusText, border, scrHeight
            - border - (DCThrill.font.getHeight() >> 1) - (ratingSprite
                .getHeight() >> 1), Graphics.TOP | Graphics.LEFT);

        // The bottom-right rating shows Board's rating of the current level as the frame number.
        ratingSprite.setFrame(Board.getRating(Board.world, Board.level));
        ratingSprite.paint(g, 432 - ratingSprite.getWidth() - border, scrHeight
            - ratingSprite.getHeight()
            - border);

        // Restores the full-screen clip for later drawing.
        g.setClip(0, 0, 432, Screen.getHeight());
        g.setColor(0x2850A8);
        g.fillRect(0, scrHeight, 432, Screen.getHeight());
    }
    
    private void changeSelection(final int key)
    {
        // '4' moves the selection left and '6' moves it right, each wrapping around the
        // selectionCount choices.
        if(key == 52) {
            if(Board.selection == 0) {
                Board.selection = Board.selectionCount - 1;
            } else {
                Board.selection--;
            }
        } else if(key == 54) {
            if((Board.selection == Board.selectionCount - 1)) {
                Board.selection = 0;
            } else {
                Board.selection++;
            }
        }

        // First the slots move toward the old targets by the share of 300 ms passed since the last
        // change; for example 150 ms moves a slot from 0 halfway to a target of 100, to 50. After
        // 300 ms they snap. Then new targets are read.
        for(int slot = 0; slot != SLOT_COUNT; slot++) {
            if(panelClock - lastTick < 300) {
                slotValues[slot] += ((slotTargets[slot] - slotValues[slot]) * (panelClock - lastTick)) / 300;
            } else {
                slotValues[slot] = slotTargets[slot];
            }
        }
        for(int slot = 0; slot != SLOT_COUNT; slot++) {
            if(Board.selection < Board.selectionCount) {
                slotTargets[slot] = Config.slotTable[Board.selection][slot];
            } else {
                slotTargets[slot] = 0;
            }

        }

        lastTick = panelClock;
        // Changing the animation keeps the current frame, so the new car keeps its angle.
        int frame = carSprite.getFrame();
        carSprite.setAnimation(Board.selection, -1, false);
        carSprite.setFrame(frame);
        superCarSprite.setAnimation(Board.selection, -1, false);
    }
    

    public final void handleRelease(final int px, final int py, final int type)
    {
        // Only type 0 counts, in a band at half screen height; the left arrow sits at the left
        // edge and the right arrow at the 432 edge.
        if (type == 0 && Math.abs((Screen.getHeight() >> 1) - py) < carArrows[0].getHeight() >> 1) {
            if (Math.abs((carArrows[0].getWidth() - carArrows[0].getAnchorX() + (carArrows[0].getWidth() >> 1)) - px) < carArrows[0].getWidth() >> 1) 
            {
                changeSelection(52);
            }

            if (Math.abs((432 - carArrows[1].getWidth() - carArrows[1].getAnchorX() + (carArrows[1].getWidth() >> 1)) - px) < carArrows[1].getWidth() >> 1) 
            {
                changeSelection(54);
            }
        }
    }

    public final void advanceClock(int ms)
    {
        panelClock += ms;
        markerSprite.advance(ms);
    }

    public final void loadSprites(int step, boolean flag4)
    {
        // Each step creates its sprites only if they are still null, so repeating a step costs
        // nothing. Steps 4 and 5 load only when flag4 is false.
        switch(step) {
        case 0:
            if(superCarSprite == null) {
                int ids[] = {65598, -1, -1};
                superCarSprite = new Sprite(ImageLoader.load(ids, false), false);
                superLevelSprite = new Sprite(ImageLoader.load(65587, false), false);
                bonusFlashSprite = new Sprite(ImageLoader.load(65589, false), false);
                bonusFlashSprite.setAnimation(0, 1, true);
            }
            if(particles == null) {
                // 16 particles of six ints, laid out as the field comment describes.
                particles = new int[16][];
                for(int j = 0; j != 16; j++) {
                    particles[j] = new int[6];
                }
                smokeFrames = new int[4][];
                for(int i1 = 0; i1 != 4; i1++) {
                    smokeFrames[i1] = new int[2];
                    for(int k1 = 0; k1 != 2; k1++) {
                        // Math.abs of a value modulo 2 gives 0 or 1, the two smoke animations.
                        smokeFrames[i1][k1] = Math.abs((MathUtil.random() >> 5) % 2);
                    }
                }
            }
            if(puffSprite == null) {
                puffSprite = new Sprite(ImageLoader.load(65597, false), true);
            }
            return;

        case 1:
            int carIds[][] = {
                {65585, -1, -1},
                {65600, -1, -1},
                {65601, -1, -1}};
            if(carSprites == null) {
                carSprites = new Sprite[3];
                for(int j1 = 0; j1 != 3; j1++) {
                    carSprites[j1] = new Sprite(ImageLoader.load(carIds[j1], false), true);
                }

                // Chosen here so the offset block below can read frame data from it.
                carSprite = carSprites[Board.world];
            }
            if(offsetX == null) {
                offsetX = new int[32][];
                offsetY = new int[32][];
                for(int i2 = 0; i2 != 32; i2++) {
                    offsetX[i2] = new int[2];
                    offsetY[i2] = new int[2];
                    // The offsets are read once from the car sprite current at first load;
                    // switching carSprite later does not re-read them. The slot must be 0 or 1.
                    carSprite.setFrame(i2);
                    // each frame stores two attachment points: slot, x, y and two skipped values
                    short data[] = carSprite.getData();
                    int offset = carSprite.getFrameOffset() + 1;
                    for(int i3 = 0; i3 != 2; i3++) {
                        short slot = data[offset++];
                        short x = data[offset++];
                        short y = data[offset++];
                        offset += 2;

                        offsetX[i2][slot] = x;
                        offsetY[i2][slot] = y;
                    }

                }
                int smokeIds[] = {65586, 65591, -1};
                particleSprite = new Sprite(ImageLoader.load(smokeIds, false), false);
            }

            if(ratingSprite == null)
            {
                ratingSprite = new Sprite(ImageLoader.load(65596, false), false);
            }
            return;

        case 2:
            if(mapArrows == null) {
                mapArrows = new Sprite[4];
                for(int i = 0; i != 4; i++) {
                    // The four arrows are separate Sprite objects, so each can show its pressed
                    // animation on its own.
                    mapArrows[i] = new Sprite(ImageLoader.load(65599, false), true);
                }
                // Rows lie 3/8 of the screen apart, every other level a little lower, on a map
                // twice the screen high.
                mapHeight = Screen.getHeight() * 2;
                rowY = new int[33];
                for(int i = 0; i != 33; i++) {
                    // At height 320 the rows are at -120, 0 and 120, with odd-numbered levels 20
                    // lower, so the middle levels snapTargetY uses are -100, 0 and 140, all within
                    // plus or minus 160.
                    rowY[i] = (i / 11 - 1) * (Screen.getHeight() * 3 >> 3) + (i & 1) * 20;
                }
            }
            return;

        case 3:
            if(carArrows == null) {
                // The same image serves both car-choice arrows, but each gets its own Sprite.
                carArrows = new Sprite[] {new Sprite(ImageLoader.load(65603, false), true),
                    new Sprite(ImageLoader.load(65603, false), true)};
            }
            return;

        case 4:
            if(!flag4) {
                if(panelTopSprite == null) {
                    panelTopSprite = new Sprite(ImageLoader.load(65584, false), false);
                    panelBottomSprite = new Sprite(ImageLoader.load(65588, false), false);
                    horizonSprite = new Sprite(ImageLoader.load(65594, false), false);
                    roadSprite = new Sprite(ImageLoader.load(65590, false), false);
                    markerSprite = new Sprite(ImageLoader.load(65595, false), true);
                }
                return;
            }
            break;

        case 5:
            if(!flag4) {
                if(turboSprite == null) {
                    turboSprite = new Sprite(ImageLoader.load(65583, false), false);
                    pointTurboSprite = new Sprite(ImageLoader.load(65582, false), false);
                }
                // Both bonus sprites are created together, one for stage mode 1 and one for other
                // modes.
                if(bonusSpriteSingle == null && bonusSpriteDefault == null)
                {
                    bonusSpriteSingle = new Sprite(ImageLoader.load(65593, false), false);
                    bonusSpriteDefault = new Sprite(ImageLoader.load(65592, false), false);
                }
            }
            break;

        default:
            break;
        }
    }

    public final void selectCarSprite()
    {
        // Called when the world changes, so later drawing uses that world's car.
        carSprite = carSprites[Board.world];
    }
}
