/**
 * One race car: the player (driverType 0) or an opponent (driverType 1). Positions are a segment
 * index plus 0..1023 inside it; the lateral offset posY is in road units (the road spans
 * -halfRoadWidth..halfRoadWidth). Speeds are fixed m/s, times fixed seconds.
 */
final class Racer {

    // Road units per metre: turns fixed m/s times fixed seconds into 1/1024 segment steps.
    private static final int UNITS_PER_M = 50;
    // Length of a car in 1/1024 segment units, for collisions.
    private static final int CAR_LEN = 220;
    // Depth at which a car frame is drawn at full size (the chase camera distance).
    private static final int FULL_SIZE_DEPTH = 670;

    /**
     * steer ranges over -5..5.
     */
    static int steer, prevSteer;
    static int steerDivisor = 32;
    static int shakeX, shakeY;
    static int gaugeFrame;
    static int lapIndex;
    static Sprite defaultSprite;
    static Sprite focusSprite;
    static byte[][] palettes;
    static int[] sharedData;
    static byte[] sharedBytes;
    /**
     * resetRacers clears these counters; placeRacers sets activeCount.
     */
    static int activeCount, finishedCount, passedCount, crashCount;
    // Time left before the player can be shaken by another hit.
    private static int hitTimer;
    /**
     * A scratch array for getFrameBounds, shared by every car.
     */
    private static final int[] box = new int[4];

    int id, index;
    String name;
    int carType, driverType, variant;
    int segment, segmentPos, nextSegment, distance, lap, rank, position;
    boolean active, retired;
    int state, finished;
    int speed, speedScale = 64, speedX, speedY;
    int posX, posY;
    int throttleState, animIndex, animBase;
    int screenX, screenY;
    int progress, displayProgress;
    int health, revs, displayHealth, heat, offRoad;
    int cameraX;
    int[] segmentStarts;
    int segmentEnd;
    // Car data from pack "/2" (GameScreen.loadCarData)
    int mass, handling, gearCount, topSpeed;
    int[] speedSteps;
    int[] stats;

    // Derived by applyStats
    private int accel, brakeRate, grip;
    // Lap crossings, -1 while still behind the start line on the grid
    private int laps;
    private int lastRank;
    // Order of crossing the finish line, 1 first
    private int place;
    // Race time of this car; it runs on after the player's finish stops GameScreen.raceTime
    private int clock;
    int lineBias;
    // Projection of this frame (project) and the top of the drawn car
    private int size, topY;
    private int anim, animTo, animScroll;

    Racer() {
        this(1);
    }

    Racer(int type) {
        driverType = type;
        variant = type;
        // Used until loadCarData overwrites them: 240 km/h in five gears
        topSpeed = 273066;
        speedSteps = new int[] {91022, 147911, 193422, 233244, 273066};
        handling = GameCanvas.FIXED_ONE;
        applyStats(0, 0, 0, 0, 0);
    }

    /** Takes the id and team (car type) of driver table entry i. */
    void setDriver(int i) {
        id = i;
        carType = GameData.entries[i * 9 + 1];
    }

    /** Derived performance with five upgrade levels: engine, brakes, tyres, and two unused. */
    void applyStats(int engine, int brakes, int tyres, int a, int b) {
        // Each engine level adds 5 % acceleration; each brake or tyre level adds 10 %.
        accel = (topSpeed >> 2) * (20 + engine) / 20;
        brakeRate = topSpeed * (10 + brakes) / 10;
        // A handling of 0 or less falls back to 1.0, so grip is never 0. update divides by it.
        grip = (handling > 0 ? handling : GameCanvas.FIXED_ONE) * (10 + tyres) / 10;
    }

    void release() {
        speedSteps = null;
        stats = null;
        segmentStarts = null;
    }

    /**
     * > 0 when this car is ahead of o, in 1/1024 segment units, laps included. A car that has
     * finished stays ahead of one still racing, and finishers keep their finishing order.
     */
    int compareProgress(Racer o) {
        if (finished != 0 || o.finished != 0) {
            // When both cars have finished, the smaller place is ahead.
            return finished == 0 ? -1 : o.finished == 0 ? 1 : o.place - place;
        }
        return distance - o.distance;
    }

    /** Clears the shared race state. */
    static void resetAll() {
        steer = prevSteer = 0;
        shakeX = shakeY = 0;
        gaugeFrame = 0;
        lapIndex = 0;
        hitTimer = 0;
    }

    static void resetRacers() {
        resetAll();
        finishedCount = passedCount = crashCount = 0;
    }

    /**
     * Puts the player and the actors on the grid behind the start line, in a staggered line of
     * rows: even slots left, odd slots right. The rows are one segment apart, or closer when the
     * intro camera (cameraSpeed over introDuration) travels less. The player has the last slot;
     * in a championship it takes it over from the car there at the end of the intro.
     */
    static void placeRacers() {
        Racer p = GameScreen.player;
        Racer[] a = GameScreen.actors;
        int n = a.length;
        int last = n - 1;
        for (int i = 0; i < n; i++) {
            if (a[i] == p) {
                a[i] = a[last];
                a[last] = p;
            }
        }
        // In a quick race the player takes the last slot, whichever car held it before.
        if (GameScreen.quickRace) {
            a[last] = p;
        }
        // Shuffle the driver ids; the player's own id goes to the player's slot
        int pid = GameScreen.raceSetup[0] == 2 ? 10 : GameScreen.raceSetup[0];
        int[] ids = new int[n];
        for (int i = 0; i < n; i++) {
            ids[i] = i;
        }
        // Fisher–Yates shuffle: j is drawn from 0..i.
        for (int i = last; i > 0; i--) {
            int j = GameCanvas.random(0, i + 1);
            int t = ids[i];
            ids[i] = ids[j];
            ids[j] = t;
        }
        for (int i = 0; i < last; i++) {
            if (ids[i] == pid) {
                ids[i] = ids[last];
                ids[last] = pid;
            }
        }
        for (int i = 0; i < GameScreen.finishTimes.length; i++) {
            GameScreen.finishTimes[i] = 0;
        }
        // Two cars per row, rounded up: 7 cars make 4 rows.
        int rows = (n + 1) >> 1;
        int gap = GameCanvas.abs(GameCanvas.fixedMul(GameScreen.cameraSpeed, GameData.introDuration)) / rows;
        // Clamped to between a quarter of a segment and one segment.
        gap = Math.max(256, Math.min(1024, gap));
        int front = GameScreen.cameraPosition + 768;
        int half = GameScreen.halfRoadWidth >> 1;
        p.id = pid;
        // Slot i goes to row i >> 1, and odd slots sit half a gap further back. Slot 5 gets front
        // - 2.5 * gap, on the right.
        p.reset(last, front - (last >> 1) * gap - (last & 1) * (gap >> 1), (last & 1) == 0 ? -half : half);
        for (int i = 0; i < n; i++) {
            Racer r = a[i];
            if (r == p) {
                continue;
            }
            r.id = ids[i];
            r.reset(i, front - (i >> 1) * gap - (i & 1) * (gap >> 1), (i & 1) == 0 ? -half : half);
        }
        activeCount = n;
        GameScreen.playerHeading = 0;
    }

    /** Race start state at grid slot `slot`, track position pos (negative: behind the line). */
    private void reset(int slot, int pos, int lateral) {
        int count = GameScreen.segmentCount;
        // The arithmetic shift floors: pos -300 gives segment -1 and segmentPos 724.
        segment = pos >> 10;
        segmentPos = pos & 1023;
        laps = 0;
        if (segment < 0) {
            segment += count;
            // With laps -1, the first crossing from the grid is not counted as a lap. distance
            // stays equal to pos: (-count + count - 1 << 10) + 724 = -300.
            laps = -1;
        }
        nextSegment = (segment + 1) % count;
        distance = pos;
        posY = posX = lateral;
        rank = position = lastRank = slot;
        lap = clock = 0;
        finished = 0;
        active = true;
        retired = false;
        state = driverType == 0 ? 0 : 1;
        speed = speedX = speedY = 0;
        health = displayHealth = GameCanvas.FIXED_ONE;
        heat = offRoad = 0;
        progress = displayProgress = 0;
    }

    /** Moves the car one frame: input or AI, speed, drift, segment and lap advance, collisions. */
    void update(int delta) {
        // The clock also runs for inactive cars.
        clock += delta;
        // the shown place follows the rank one frame late; a change redraws the standings
        if (position != rank) {
            position = rank;
            GameScreen.hudDirtyBits |= 2;
        }
        if (!active) {
            return;
        }
        boolean human = driverType == 0 && finished == 0;
        if (human) {
            // Counts only places gained; places lost are not subtracted.
            if (rank < lastRank) {
                passedCount += lastRank - rank;
            }
            lastRank = rank;
            if (hitTimer > 0) {
                hitTimer -= delta;
            }
            // countdown: the throttle is locked and GameScreen holds the speed
            if (throttleState == 0) {
                return;
            }
        }
        int count = GameScreen.segmentCount;
        int road = GameScreen.halfRoadWidth;
        int curve = GameScreen.curveTable[segment];
        // Damage takes up to a quarter off the top speed
        int top = topSpeed - GameCanvas.fixedMul(topSpeed >> 2, GameCanvas.FIXED_ONE - health);
        int turn;
        boolean gas;
        boolean brake;
        if (human) {
            boolean left = GameCanvas.isKeyHeld(3);
            boolean right = GameCanvas.isKeyHeld(4);
            prevSteer = steer;
            if (left && !right) {
                // Steering moves one step per frame and returns to 0 one step per frame once
                // released.
                steer = Math.max(steer - 1, -5);
            } else if (right && !left) {
                steer = Math.min(steer + 1, 5);
            } else if (steer != 0) {
                steer -= steer > 0 ? 1 : -1;
            }
            turn = steer;
            gas = GameCanvas.isKeyHeld(1) || GameCanvas.isKeyHeld(5);
            brake = GameCanvas.isKeyHeld(2);
        } else {
            // Follow the racing line; slow for curves and for the cap set before each curve
            int target = Math.min(top, GameScreen.racingLine[segment][1]);
            int bend = Math.max(GameCanvas.abs(curve), GameCanvas.abs(GameScreen.curveTable[nextSegment]));
            // Example: bend 40 gives top / 80 * 40, half the top speed.
            target = Math.min(target, top / (40 + bend) * 40);
            if (driverType == 0) {
                // the player's car after the finish line
                target = top * 3 / 5;
            }
            target = Math.max(target, top / 3);
            gas = speed < target;
            // The brake applies only above target + top / 16, so gas and brake do not alternate
            // every frame.
            brake = speed > target + (top >> 4);
            turn = 0;
        }

        // Speed: each higher gear pulls less; coasting and the grass slow the car
        int gears = speedSteps.length;
        int gear = 0;
        int low = 0;
        while (gear < gears - 1 && speed > speedSteps[gear]) {
            low = speedSteps[gear++];
        }
        if (gas) {
            // With five gears, first gear pulls at full acceleration and fifth gear at 1/5.
            speed += GameCanvas.fixedMul(accel * (gears - gear) / gears, delta);
        } else {
            // Coasting loses top / 8 per second.
            speed -= GameCanvas.fixedMul(top >> 3, delta);
        }
        if (brake) {
            speed -= GameCanvas.fixedMul(brakeRate, delta);
        }
        if (offRoad != 0 && speed > top * 2 / 5) {
            speed -= GameCanvas.fixedMul(top, delta);
        }
        speed = Math.max(0, Math.min(speed, top));
        speedX = speed;

        // Forward step in 1/1024 segment units
        int move = (int) ((long) speed * delta * UNITS_PER_M >> 24);
        int side;
        if (human) {
            // Steering, and the outward drift of a curve growing with the square of the speed
            int sf = topSpeed > 0 ? GameCanvas.fixedDiv(speed, topSpeed) : 0;
            int drift = GameCanvas.fixedMul(GameCanvas.fixedMul(curve * move >> 6, sf), sf);
            // heat is at most 1.0, so the divisor stays at or above grip / 2: hot tyres at most
            // double the drift.
            drift = GameCanvas.fixedDiv(drift, grip - GameCanvas.fixedMul(grip >> 1, heat));
            // At steer 5 the car moves 3/8 of the forward step sideways, the same cap as the AI.
            side = move * turn * 3 / 40 + drift;
            // Heat grows with half the drift and cools by 1/8 per second, clamped to 0..1.
            heat = Math.max(0, Math.min(GameCanvas.FIXED_ONE, heat + (GameCanvas.abs(drift) >> 1) - (delta >> 3)));
            Racer.gaugeFrame = gear;
            // The guard avoids dividing by zero when two gear steps are equal.
            revs = speedSteps[gear] > low
                    ? GameCanvas.fixedMul(Math.min(GameCanvas.FIXED_ONE, GameCanvas.fixedDiv(Math.max(0, speed - low), speedSteps[gear] - low)), Config.maxRevs)
                    : 0;
        } else {
            int d = GameScreen.racingLine[segment][0] + lineBias + dodge() - posY;
            int max = move * 3 / 8;
            side = Math.max(-max, Math.min(max, d));
        }
        posY += side;
        speedY = side;

        // Off the road: slower, and a barrier at one and a half road widths
        int wasOff = offRoad;
        offRoad = GameCanvas.abs(posY) > road ? 1 : 0;
        int wall = road + (road >> 1);
        if (GameCanvas.abs(posY) > wall) {
            posY = posY > 0 ? wall : -wall;
            // The barrier costs 1/8 of the speed on every frame spent against it.
            speed -= speed >> 3;
            if (human) {
                hit(1200);
            }
        }
        if (human) {
            // Runs only on the frame the car leaves the road.
            if (offRoad != 0 && wasOff == 0) {
                GameScreen.startEffect(600, 1, 2, 2);
            }
            boolean shaking = offRoad != 0 && speed > 0;
            shakeX = shaking ? GameCanvas.random(-2, 3) : 0;
            shakeY = shaking ? GameCanvas.random(-2, 3) : 0;
            if (shaking) {
                // On the grass health drops 1/64 per second, but not below 0.5.
                health = Math.max(GameCanvas.FIXED_ONE >> 1, health - (delta >> 6));
            }
            displayHealth = health;
        }
        posX = posY;

        // Segment and lap advance
        segmentPos += move;
        animIndex += move;
        // Uses while, not if, so a step longer than one segment advances correctly.
        while (segmentPos >= 1024) {
            segmentPos -= 1024;
            if (driverType == 0) {
                // the player's heading along the track, for the horizon panels
                GameScreen.playerHeading += GameScreen.curveTable[segment];
            }
            segment = nextSegment;
            nextSegment = (segment + 1) % count;
            if (segment == 0) {
                crossLine();
            }
        }
        // + binds tighter than <<, so laps and segment are shifted together.
        distance = (laps * count + segment << 10) + segmentPos;
        // collide compares distances, so it must come after this update.
        collide();
    }

    /** A lap is counted at each crossing of segment 0 after the first one from the grid. */
    private void crossLine() {
        // ++laps comes first: the grid crossing takes laps from -1 to 0. Crossings after the last
        // lap change nothing.
        if (++laps <= 0 || lap >= GameScreen.raceLaps) {
            return;
        }
        lap = laps;
        if (lap == GameScreen.raceLaps) {
            // GameScreen times the player's finish; opponents record their own time
            finished = 1;
            place = ++finishedCount;
            if (driverType != 0) {
                GameScreen.finishTimes[id] = clock;
            }
        } else if (driverType == 0) {
            GameScreen.pendingEvents |= 0x80;
            GameScreen.hudDirtyBits |= 1;
        }
    }

    /** Lateral shift an opponent takes to pass a slower car just ahead in its lane. */
    private int dodge() {
        Racer[] a = GameScreen.actors;
        int width = GameScreen.halfRoadWidth / 3;
        for (int i = 0; i < a.length; i++) {
            Racer o = a[i];
            int dp = o.distance - distance;
            int dy = o.posY - posY;
            // Looks four car lengths ahead, at slower cars only; the first match wins.
            if (o != this && o.active && dp > 0 && dp < CAR_LEN * 4 && GameCanvas.abs(dy) < width && o.speed < speed) {
                // Moves away from the other car's side; at dy 0 it goes to the left.
                return dy >= 0 ? -width : width;
            }
        }
        return 0;
    }

    /** Running into the car ahead slows this car to its speed and pushes the two apart. */
    private void collide() {
        Racer[] a = GameScreen.actors;
        int width = GameScreen.halfRoadWidth / 3;
        for (int i = 0; i < a.length; i++) {
            Racer o = a[i];
            int dp = o.distance - distance;
            int dy = o.posY - posY;
            // Only a car less than one length ahead and within a lane width counts as a hit.
            if (o == this || !o.active || dp <= 0 || dp >= CAR_LEN || GameCanvas.abs(dy) >= width) {
                continue;
            }
            if (speed > o.speed) {
                // Drops to 1/16 below the speed of the car ahead.
                speed = o.speed - (o.speed >> 4);
            }
            // Half the overlap plus one, so the two cars always separate. >> binds looser than -.
            int push = (width - GameCanvas.abs(dy) >> 1) + 1;
            if (dy < 0) {
                push = -push;
            }
            posY -= push;
            o.posY += push;
            posX = posY;
            o.posX = o.posY;
            // Contacts between two opponents cause no shake and no damage.
            if (driverType == 0) {
                hit(800);
            } else if (o.driverType == 0) {
                o.hit(800);
            }
        }
    }

    /** Shake (and vibration, through startEffect) when the player is hit. */
    private void hit(int amplitude) {
        // For one second after a hit, further hits are ignored.
        if (hitTimer > 0) {
            return;
        }
        hitTimer = GameCanvas.FIXED_ONE;
        crashCount++;
        // Each hit costs 1/32 of health, but not below 0.5.
        health = Math.max(GameCanvas.FIXED_ONE >> 1, health - (GameCanvas.FIXED_ONE >> 5));
        GameScreen.startEffect(amplitude, 2, 1, 2);
    }

    /**
     * Projects the car inside road row `row` (filled by GameScreen.projectRoad) and tells
     * whether it can be seen: in front of the near plane and near the view.
     */
    boolean project(int row) {
        int p = segmentPos;
        int depth = GameScreen.roadZ[row] + (GameScreen.roadDz[row] * p >> 12);
        // Depths below 500 are behind the near plane.
        if (depth < 500) {
            return false;
        }
        int x = GameScreen.roadX[row] + (GameScreen.roadDx[row] * p >> 12) + posY;
        int y = GameScreen.roadY[row] + (GameScreen.roadDy[row] * p >> 12);
        int h = GameCanvas.toFixed(GameScreen.focalLength) / depth;
        screenX = GameData.centerX + GameCanvas.fromFixed(x * h);
        screenY = GameScreen.baseY - GameCanvas.fromFixed(y * h);
        // Full size at depth 670 or less; half size at 1340.
        size = Math.min(GameCanvas.FIXED_ONE, GameCanvas.toFixed(FULL_SIZE_DEPTH) / depth);
        // The 80 px margin keeps cars that are partly on screen.
        return screenX > -80 && screenX < GameScreen.screenWidth + 80;
    }

    /**
     * Draws the car at the position found by project. Animation 0 of the car sprite lists its
     * frames from the smallest to the largest, each with its origin at the bottom centre.
     */
    void draw() {
        Sprite s = driverType == 0 && focusSprite != null ? focusSprite : defaultSprite;
        if (s == null) {
            return;
        }
        ChunkImage c = s.animation;
        int n = c.frameCount(0);
        // With 8 frames at size 0.5, fromFixed(16383) is 3. The -1 keeps size 1.0 at index n - 1.
        int i = Math.max(0, Math.min(n - 1, GameCanvas.fromFixed(n * size - 1)));
        int frame = c.sequenceFrame(0, i);
        c.drawFrame(GameCanvas.screenGraphics, frame, screenX, screenY, 0);
        c.getFrameBounds(box, frame, screenX, screenY, 0);
        // drawPlace uses topY, so draw must run first.
        topY = box[1];
    }

    /** Second pass for the nearest opponents: their place above the car. */
    void drawPlace() {
        ChunkImage font = GameScreen.fonts[0].animation;
        font.setPalette(0);
        // rank is 0-based. Anchor 33 is HCENTER | BOTTOM.
        font.drawString(GameCanvas.screenGraphics, String.valueOf(rank + 1), screenX, topY - 1, 33);
    }

    /**
     * a and b are not used.
     */
    void startAnimation(int anim, int from, int a, int to, int b) {
        startAnimationScrolled(anim, from, a, to, b, 0);
    }

    /** Pit animation `anim` from frame `from` to `to`, the scene scrolling by `scroll`. */
    void startAnimationScrolled(int anim, int from, int a, int to, int b, int scroll) {
        this.anim = anim;
        animIndex = from;
        animTo = to;
        animScroll = scroll;
    }

    /** Pit stop done: the work done (progress) cools the tyres and repairs the car. */
    void onFinish() {
        // Progress 1.0 clears the heat and restores full health; at 0.5 the heat halves and health
        // moves halfway to full.
        heat = GameCanvas.fixedMul(heat, GameCanvas.FIXED_ONE - progress);
        health += GameCanvas.fixedMul(GameCanvas.FIXED_ONE - health, progress);
        displayHealth = health;
        progress = 0;
    }
}
