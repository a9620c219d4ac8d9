import javax.microedition.lcdui.Graphics;

/**
 * Every object of a stage: the hero, enemies, props, pickups, markers, the locked area, script
 * actors and effects. Positions are 8.8 fixed point (pixel << 8), and bounds is the box x1, y1,
 * x2, y2 around pos in the same units. One update() is one 125 ms frame.
 */
public final class GameObject {
    public static GameObject hero;

    public static GameObject player;

    public static GameObject[] objects;

    public static GameObject[] enemies;

    public static int enemyCount;

    /**
     * Props drawn into the tile buffer by GameCanvas.redrawTileRect() instead of every frame.
     */
    public static GameObject[] decors;

    public static int decorCount;

    public static int[][] paths;

    public static GameObject target;

    public static GameObject crosshair;

    public static boolean targetActive;

    public static boolean showTargetLine;

    public static boolean crosshairActive;

    /**
     * The grenade in flight.
     */
    public static GameObject spareObject;

    public static GameObject checkpoint;

    public static int cooldown;

    public static int noticeTimer;

    public static String noticeTitle;

    public static String noticeBody;

    public static boolean godMode;

    public static int speedLevel;

    public static int cameraFollowMode;

    /**
     * View corner relative to the hero for N, E, S and W, with a lead in the walking direction.
     */
    public static final int[] lookOffsets = {-88, -128, -48, -98, -88, -68, -128, -98};

    public static boolean aiming;

    public static int aimDirection;

    public static int blockerIndex;

    public static int viewMode;

    public static final int[] maxHealth = {100, 75, 50};

    /**
     * Key groups that walk in each of the eight directions: 2/up, 3, 6/right, 9, 8/down, 7, 4/left
     * and 1.
     */
    private static final int[] moveKeys = {1028, 8, 8256, 512, 2304, 128, 4112, 2};

    static final int FIRE_KEYS = 16416;

    static final int HIDDEN = 8388608;

    static final int DEAD = 141;

    static final int LEAVING = 153;

    /**
     * The keys a script leaves to the player (65536, the pause key, while it holds the controls).
     * updateAll() applies it to its own frame only, so that no road out of play keeps it.
     */
    private static int keyMask = -1;

    public int kind;

    public int variant;

    public int slot;

    public boolean active;

    public boolean visible;

    public int health;

    public int action;

    public int flags;

    public int[] pos;

    public int[] bounds;

    public int direction;

    public int facing;

    public int targetX;

    public int targetY;

    public int[] itemCounts;

    public int[] ammoCounts;

    private int sprite = -1;

    private int anim;

    private int step;

    private boolean animDone;

    private int half = 5 << 8;

    private int timer;

    private boolean alerted;

    private boolean actor;

    private boolean effect;

    private int pathId;

    private int[] path;

    private int point;

    private int item;

    private int amount;

    /**
     * A level record. The kind is extra[0] for type 0 and the type otherwise (GameCanvas already
     * turns 106 and 302 into 5, 107 into 6 and 103 into 2).
     */
    public GameObject(int type, int x, int y, int[] extra) {
        kind = type == 0 ? extra[0] : type;
        init(x, y);
        switch (kind) {
            case 2:
            case 100:
                health = extra[type == 0 ? 1 : 0];
                if (kind == 100)
                    pathId = extra[2];
                break;
            case 3:
                anim = 2;
                break;
            case 4:
                anim = 3;
                break;
            case 5:
                anim = extra[0];
                health = extra[1];
                half = 6 << 8;
                break;
            case 6:
                item = extra[0];
                amount = extra[1];
                anim = item;
                break;
            case 7:
                // x, y is the area's top-left corner and extra its size in pixels.
                pos[0] = x + extra[0] / 2 << 8;
                pos[1] = y + extra[1] / 2 << 8;
                bounds[0] = x << 8;
                bounds[1] = y << 8;
                bounds[2] = x + extra[0] << 8;
                bounds[3] = y + extra[1] << 8;
                return;
            default:
                break;
        }
        place(pos[0], pos[1]);
    }

    /**
     * A script actor. Kind 0 is the ally; other kinds use their own sprite.
     */
    public GameObject(int kind, int x, int y, int anim) {
        this(kind, x, y, 0, 1, anim);
        effect = false;
        actor = true;
        sprite = kind == 0 ? 6 : kindSprite(kind);
        targetX = pos[0];
        targetY = pos[1];
    }

    /**
     * An effect (kind 5, sprite 5) or a marker (kind 8, sprite 4).
     */
    public GameObject(int kind, int x, int y, int direction, int health, int anim) {
        this.kind = kind;
        init(x, y);
        this.direction = direction;
        this.health = health;
        this.anim = anim;
        effect = true;
    }

    private void init(int x, int y) {
        pos = new int[]{x << 8, y << 8};
        bounds = new int[4];
        active = true;
        visible = true;
        health = 1;
        sprite = kindSprite(kind);
        place(pos[0], pos[1]);
    }

    private static int kindSprite(int kind) {
        switch (kind) {
            case 1:
                return 0;
            case 2:
            case 100:
                return 1;
            case 6:
                return 3;
            case 3:
            case 4:
            case 8:
                return 4;
            case 5:
                return 5;
            default:
                return -1;
        }
    }

    public void initPlayer() {
        hero = this;
        health = maxHealth[GameCanvas.difficulty];
        itemCounts = new int[]{0, 1, 0};
        ammoCounts = new int[]{0, 30};
        direction = 4;
    }

    public static int[] createPath(int x, int y, int[] extra) {
        int[] points = new int[extra.length + 2];
        points[0] = x;
        points[1] = y;
        System.arraycopy(extra, 0, points, 2, extra.length);
        return points;
    }

    public void linkPath() {
        path = paths[pathId];
        point = 0;
    }

    public void activate() {
        active = true;
        if (kind == 2 || kind == 100) {
            enemyCount = addTo(enemies, enemyCount);
        } else if (kind == 5) {
            decorCount = addTo(decors, decorCount);
        } else if (kind == 7) {
            blockerIndex = slot;
        }
    }

    private int addTo(GameObject[] list, int count) {
        for (int i = 0; i < count; i++) {
            if (list[i] == this)
                return count;
        }
        list[count] = this;
        return count + 1;
    }

    public static void clearLists() {
        enemyCount = 0;
        decorCount = 0;
    }

    public static void initLists() {
        enemies = new GameObject[32];
        decors = new GameObject[64];
        clearLists();
        blockerIndex = 0;
        targetActive = false;
        crosshairActive = false;
        aiming = false;
        viewMode = 0;
        cameraFollowMode = 0;
        speedLevel = 0;
        keyMask = -1;
    }

    /**
     * The crosshair, and the objective arrow at the exit.
     */
    public static void initLevel() {
        crosshair = new GameObject(8, 0, 0, 0, 0, 1);
        target = new GameObject(8, 0, 0, 0, 0, 0);
        for (int i = 0; i < objects.length; i++) {
            if (objects[i] != null && objects[i].kind == 4) {
                target.place(objects[i].pos[0], objects[i].pos[1]);
                targetActive = true;
            }
        }
    }

    public static void startLevel() {
        GameCanvas.showMessage(-1, 40);
        if (GameCanvas.scriptData != null && GameCanvas.scriptData[0] > 0)
            GameCanvas.startScript(0);
        sound(4);
    }

    public static void releaseResources() {
        paths = null;
        enemies = null;
        decors = null;
        spareObject = null;
        checkpoint = null;
    }

    public static void releaseGraphics() {
        for (int i = 0; i < 3; i++)
            GameCanvas.effectObjects[i] = null;
    }

    public static boolean isMoving() {
        return speedLevel > 0;
    }

    public static boolean overlaps(int[] a, int[] b) {
        return a[0] < b[2] && a[2] > b[0] && a[1] < b[3] && a[3] > b[1];
    }

    private static void sound(int id) {
        if (!GameCanvas.muted)
            GameCanvas.playSound(id);
    }

    /**
     * The effects and the grenade, then every active object. Effects step before they update, so
     * one shown in this frame is drawn from its first step and is gone after its last.
     */
    public static void updateAll() {
        GameCanvas.setKeyMask(keyMask);
        for (int i = 0; i < 3; i++) {
            GameObject obj = GameCanvas.effectObjects[i];
            if (obj != null && obj.active) {
                obj.animate();
                obj.update();
            }
        }
        if (spareObject != null && spareObject.active) {
            spareObject.animate();
            spareObject.update();
        }
        for (int i = 0; i < objects.length; i++) {
            GameObject obj = objects[i];
            if (obj != null && obj.active) {
                obj.update();
                obj.animate();
            }
        }
        GameCanvas.setKeyMask(-1);
    }

    /**
     * Objects in view that are not decors, the script actors, the effects and the grenade, then
     * the hero last unless hidden.
     */
    public static void drawAll(Graphics g, int camX, int camY) {
        for (int i = 0; i < objects.length; i++) {
            GameObject obj = objects[i];
            if (obj != null && obj != hero && obj.active && obj.visible && obj.kind != 5
                    && GameCanvas.pointInRect(GameCanvas.cullBounds, obj.pos[0], obj.pos[1]))
                obj.drawOnto(g, camX, camY);
        }
        if (GameCanvas.scriptActive && GameCanvas.scriptActors != null) {
            for (int i = 0; i < GameCanvas.scriptActors.length; i++) {
                if (GameCanvas.scriptActors[i] != null)
                    GameCanvas.scriptActors[i].drawOnto(g, camX, camY);
            }
        }
        for (int i = 0; i < 3; i++) {
            if (GameCanvas.effectObjects[i] != null && GameCanvas.effectObjects[i].active)
                GameCanvas.effectObjects[i].drawOnto(g, camX, camY);
        }
        if (spareObject != null && spareObject.active)
            spareObject.drawOnto(g, camX, camY);
        if (hero != null && (hero.flags & HIDDEN) == 0)
            hero.drawOnto(g, camX, camY);
    }

    public void update() {
        if (kind != 7)
            place(pos[0], pos[1]);
        if (actor) {
            walkTo(targetX, targetY, 3);
            return;
        }
        // An effect ends with its animation, the grenade when it lands (or when it was never thrown).
        if (effect) {
            if (timer > 0) {
                fly();
            } else if (animDone || this == spareObject) {
                active = false;
            }
            return;
        }
        switch (kind) {
            case 1:
                updateHero();
                break;
            case 2:
            case 100:
                updateEnemy();
                break;
            case 3:
            case 4:
            case 6:
            case 7:
                if (hero != null && hero.action != DEAD && hero.action != LEAVING && touches(hero))
                    touched();
                break;
            default:
                break;
        }
    }

    private void updateHero() {
        if (action == DEAD) {
            if (animDone) {
                action = 0;
                unlockControls();
                GameCanvas.openMissionFailed();
            }
            return;
        }
        if (action == LEAVING)
            return;
        if (aiming) {
            if (GameCanvas.isKeyHeld(FIRE_KEYS)) {
                aim();
            } else {
                throwGrenade();
            }
            return;
        }
        int dir = -1;
        for (int d = 0; d < 8; d++) {
            if (GameCanvas.isKeyHeld(moveKeys[d]))
                dir = d;
        }
        int next = 0;
        speedLevel = 0;
        if (dir >= 0) {
            direction = dir;
            if (dir % 4 != 0)
                facing = dir < 4 ? 0 : 2;
            // Running starts once the direction has been held for 8 frames.
            speedLevel = GameCanvas.isHeldFor(moveKeys[dir], 8) ? 2 : 1;
            int speed = speedLevel == 2 ? 6 : 4;
            moveBy(GameCanvas.directions[dir][0] * speed, GameCanvas.directions[dir][1] * speed);
            next = 1;
        }
        if (GameCanvas.isKeyPressed(FIRE_KEYS) && cooldown == 0) {
            shoot();
            next = 2;
        } else if (itemCounts[1] > 0 && GameCanvas.isKeyHeld(FIRE_KEYS) && GameCanvas.isHeldFor(FIRE_KEYS, 4)) {
            aiming = true;
            crosshairActive = true;
            aimDirection = direction;
            speedLevel = 0;
            aim();
        }
        play(next);
    }

    /**
     * Hitscan of 120 px along the facing, cut at walls. The nearest enemy or destructible prop
     * that the shot enters takes 2 with a rifle round, else 1 from the pistol.
     */
    private void shoot() {
        int x = pos[0] >> 8;
        int y = pos[1] >> 8;
        int[] end = reach(direction, 120);
        int[] shot = {pos[0] - 128, pos[1] - 128, pos[0] + 128, pos[1] + 128};
        int[] vel = {end[0] - x << 8, end[1] - y << 8};
        GameObject hit = null;
        int first = 257;
        for (int i = 0; i < objects.length; i++) {
            GameObject obj = objects[i];
            if (obj != null && obj.isTarget()) {
                // sweepBoxes gives the time at which its second box, moving by vel, enters the first.
                int t = GameCanvas.sweepBoxes(obj.bounds, shot, vel);
                if (t >= 0 && t < first) {
                    first = t;
                    hit = obj;
                }
            }
        }
        int damage = 1;
        if (ammoCounts[1] > 0) {
            ammoCounts[1]--;
            damage = 2;
        }
        cooldown = 2;
        int[] muzzle = reach(direction, 8);
        showEffect(2, muzzle[0] << 8, muzzle[1] << 8);
        if (hit != null) {
            showEffect(1, hit.pos[0], hit.pos[1]);
            hit.hurt(damage);
        } else {
            showEffect(1, end[0] << 8, end[1] << 8);
        }
        sound(7);
    }

    /**
     * The pixel dist px ahead in direction dir, or the first wall pixel before it.
     */
    private int[] reach(int dir, int dist) {
        int x = pos[0] >> 8;
        int y = pos[1] >> 8;
        int[] end = {x + (GameCanvas.directions[dir][0] * dist >> 8), y + (GameCanvas.directions[dir][1] * dist >> 8)};
        int[] wall = new int[2];
        if (!GameCanvas.tracePath(x, y, end[0], end[1], 8, wall))
            return wall;
        return end;
    }

    private void aim() {
        int[] spot = reach(aimDirection, 60);
        crosshair.place(spot[0] << 8, spot[1] << 8);
    }

    private void throwGrenade() {
        aiming = false;
        crosshairActive = false;
        itemCounts[1]--;
        GameCanvas.clearHoldTicks();
        spareObject.place(pos[0], pos[1]);
        spareObject.targetX = crosshair.pos[0];
        spareObject.targetY = crosshair.pos[1];
        spareObject.timer = 4;
        spareObject.active = true;
        spareObject.setAnimation(0);
    }

    /**
     * The grenade covers the rest of its way in equal steps and explodes on the last one: 5 to
     * every enemy and destructible prop within 36 px.
     */
    private void fly() {
        place(pos[0] + (targetX - pos[0]) / timer, pos[1] + (targetY - pos[1]) / timer);
        if (--timer > 0)
            return;
        active = false;
        for (int i = 0; i < objects.length; i++) {
            GameObject obj = objects[i];
            if (obj != null && obj.isTarget()
                    && GameCanvas.isWithin(obj.pos, pos, 36 << 8))
                obj.hurt(5);
        }
        showEffect(0, pos[0], pos[1]);
        GameCanvas.setCameraShake(4);
        sound(6);
    }

    private static void showEffect(int i, int x, int y) {
        GameObject fx = GameCanvas.effectObjects[i];
        if (fx == null)
            return;
        fx.place(x, y);
        fx.active = true;
        fx.setAnimation(fx.anim);
    }

    /**
     * Enemies notice the hero within 96 px in clear sight, then face him, close in to 48 px
     * (turrets stay) and hit him every 6 frames while he is in sight. Until then kind 100 walks
     * its path.
     */
    private void updateEnemy() {
        if (action == DEAD) {
            if (animDone)
                active = false;
            return;
        }
        int next = 0;
        boolean huntable = hero != null && hero.health > 0 && hero.action != DEAD && hero.action != LEAVING;
        int dist = huntable ? GameCanvas.approxLength(hero.pos[0] - pos[0], hero.pos[1] - pos[1]) >> 8 : 999;
        boolean sight = dist < 96 && GameCanvas.isPathClear(pos[0] >> 8, pos[1] >> 8, hero.pos[0] >> 8, hero.pos[1] >> 8, 8);
        if (sight)
            alerted = true;
        if (alerted && huntable) {
            direction = GameCanvas.directionBetween(hero.pos, pos);
            facing = hero.pos[0] < pos[0] ? 2 : 0;
            if (variant != 9 && dist > 48) {
                int[] way = GameCanvas.subVec2(hero.pos, pos);
                GameCanvas.normalizeVec2(way);
                moveBy(way[0] * 3, way[1] * 3);
                next = 1;
            }
            if (++timer % 6 == 0 && sight) {
                hero.hurt(variant == 9 ? 6 : 4);
                showEffect(1, hero.pos[0], hero.pos[1]);
                sound(7);
                next = 2;
            }
        } else if (kind == 100 && path != null) {
            if (walkTo(path[point * 2] << 8, path[point * 2 + 1] << 8, 2))
                point = (point + 1) % (path.length / 2);
            next = 1;
        }
        play(next);
    }

    /**
     * An enemy or a destructible prop that is still standing: what shots and grenades can hit.
     */
    private boolean isTarget() {
        return active && health > 0 && (kind == 2 || kind == 100 || kind == 5);
    }

    private void hurt(int n) {
        if (kind == 1) {
            if (godMode || (flags & HIDDEN) != 0)
                return;
            health -= n;
            GameCanvas.damageCount++;
            if (health > 0)
                return;
            if (itemCounts[2] > 0) {
                itemCounts[2]--;
                health = maxHealth[GameCanvas.difficulty];
                return;
            }
            health = 0;
            action = DEAD;
            speedLevel = 0;
            aiming = false;
            crosshairActive = false;
            setAnimation(3);
            return;
        }
        health -= n;
        if (health > 0)
            return;
        health = 0;
        if (kind == 5) {
            visible = false;
            active = false;
            // Only the cells that the tile buffer holds now; the rest are drawn as they scroll in.
            int cx = GameCanvas.cameraX / 12;
            int cy = GameCanvas.cameraY / 12;
            GameCanvas.redrawTileRect(Math.max((bounds[0] >> 8) / 12, cx), Math.max((bounds[1] >> 8) / 12, cy),
                    Math.min(((bounds[2] >> 8) + 11) / 12, cx + 17), Math.min(((bounds[3] >> 8) + 11) / 12, cy + 19), null);
            return;
        }
        GameCanvas.kills++;
        action = DEAD;
        setAnimation(3);
    }

    private void touched() {
        switch (kind) {
            case 3:
                if (checkpoint == null || checkpoint.slot != slot) {
                    checkpoint = this;
                    GameCanvas.saveState();
                    noticeTitle = GameCanvas.texts[57];
                    noticeBody = GameCanvas.texts[58];
                    noticeTimer = 16;
                }
                return;
            case 4:
                hero.action = LEAVING;
                speedLevel = 0;
                targetActive = false;
                GameCanvas.openStageComplete();
                return;
            case 6:
                hero.addItem(amount, item);
                GameCanvas.showMessage(item, 16);
                sound(5);
                health = 0;
                active = false;
                return;
            case 7:
                if (hero.itemCounts[0] > 0) {
                    hero.itemCounts[0]--;
                    active = false;
                    GameCanvas.showMessage(5, 16);
                }
                return;
            default:
                return;
        }
    }

    /**
     * Items 0..2 are key cards, grenades and medkits, 3 rifle rounds and 4 the bonus count.
     */
    public void addItem(int amount, int item) {
        if (item < 3) {
            itemCounts[item] += amount;
        } else if (item == 3) {
            ammoCounts[1] += amount;
        } else {
            GameCanvas.bonusCount += amount;
        }
    }

    /**
     * Boxes that meet touch. The locked area touches from up to one running step (6 px) apart, as
     * a refused move stops the hero short of it.
     */
    private boolean touches(GameObject other) {
        int gap = kind == 7 ? 6 << 8 : 0;
        return bounds[0] - gap <= other.bounds[2] && bounds[2] + gap >= other.bounds[0]
                && bounds[1] - gap <= other.bounds[3] && bounds[3] + gap >= other.bounds[1];
    }

    /**
     * Each axis moves on its own, and is refused where a corner of the moved box meets a wall or
     * low obstacle, or where the box enters an active prop or locked area.
     */
    private void moveBy(int dx, int dy) {
        if (dx != 0 && !blocked(dx, 0))
            place(pos[0] + dx, pos[1]);
        if (dy != 0 && !blocked(0, dy))
            place(pos[0], pos[1] + dy);
    }

    private boolean blocked(int dx, int dy) {
        int[] box = {bounds[0] + dx, bounds[1] + dy, bounds[2] + dx, bounds[3] + dy};
        int x1 = box[0] >> 8;
        int y1 = box[1] >> 8;
        int x2 = (box[2] >> 8) - 1;
        int y2 = (box[3] >> 8) - 1;
        if (GameCanvas.hasTileFlagAtPixel(x1, y1, 0xC) || GameCanvas.hasTileFlagAtPixel(x2, y1, 0xC)
                || GameCanvas.hasTileFlagAtPixel(x1, y2, 0xC) || GameCanvas.hasTileFlagAtPixel(x2, y2, 0xC))
            return true;
        for (int i = 0; i < objects.length; i++) {
            GameObject obj = objects[i];
            if (obj != null && obj != this && obj.active && (obj.kind == 5 || obj.kind == 7)
                    && overlaps(box, obj.bounds) && !overlaps(bounds, obj.bounds))
                return true;
        }
        return false;
    }

    /**
     * Moves up to speed px towards (x, y), 8.8, and tells whether it got there.
     */
    private boolean walkTo(int x, int y, int speed) {
        int dx = x - pos[0];
        int dy = y - pos[1];
        int len = GameCanvas.approxLength(dx, dy);
        if (len <= speed << 8) {
            place(x, y);
            return true;
        }
        place(pos[0] + dx * (speed << 8) / len, pos[1] + dy * (speed << 8) / len);
        return false;
    }

    private void place(int x, int y) {
        pos[0] = x;
        pos[1] = y;
        bounds[0] = x - half;
        bounds[1] = y - half;
        bounds[2] = x + half;
        bounds[3] = y + half;
    }

    public boolean isTracked() {
        return alerted;
    }

    public void pauseAction() {
        speedLevel = 0;
        aiming = false;
        crosshairActive = false;
        action = 0;
        play(0);
    }

    public void animate() {
        if (sprite < 0)
            return;
        if (++step >= GameCanvas.actorSprites[spriteId()].animFrames[anim].length) {
            step = 0;
            animDone = true;
        }
    }

    public void setAnimation(int anim) {
        this.anim = anim;
        step = 0;
        animDone = false;
    }

    private void play(int anim) {
        if (this.anim != anim)
            setAnimation(anim);
    }

    public boolean isAnimationDone() {
        return animDone;
    }

    /**
     * The turret (kind 2, variant 9) has a sprite of its own.
     */
    private int spriteId() {
        return variant == 9 ? 2 : sprite;
    }

    public void draw() {
        drawOnto(GameCanvas.gfx, GameCanvas.cameraX, GameCanvas.cameraY);
    }

    public void drawOnto(Graphics g, int ox, int oy) {
        if (sprite < 0)
            return;
        GameCanvas.drawSprite(g, spriteId(), anim, step, (pos[0] >> 8) - ox, (pos[1] >> 8) - oy, 0, facing);
    }

    /**
     * The checkpoint notice, in a box at the foot of the play area.
     */
    public void drawOverlay() {
        if (noticeTimer <= 0)
            return;
        Graphics g = GameCanvas.gfx;
        g.setClip(0, 0, 176, 196);
        g.setColor(0);
        g.fillRect(8, 158, 160, 34);
        g.setColor(12829635);
        g.drawRect(8, 158, 159, 33);
        GameCanvas.textRenderer.setPalette(0);
        if (noticeTitle != null)
            GameCanvas.textRenderer.drawString(g, noticeTitle, 88, 170, 17);
        if (noticeBody != null)
            GameCanvas.textRenderer.drawString(g, noticeBody, 88, 184, 17);
    }

    public static void lockControls() {
        GameCanvas.clearGameKeys();
        keyMask = 65536;
        hero.pauseAction();
    }

    public static void unlockControls() {
        keyMask = -1;
    }

    public static void runEvent(int n) {
        GameCanvas.showMessage(n, 24);
    }

    /**
     * 0 letterbox on, 1 off, 2 and 3 show or hide the objective line, 4 and 5 centre the camera
     * on the hero or let it lead.
     */
    public static void runCommand(int n) {
        switch (n) {
            case 0:
                viewMode = 3;
                break;
            case 1:
                viewMode = 0;
                break;
            case 2:
                showTargetLine = true;
                break;
            case 3:
                showTargetLine = false;
                break;
            case 4:
                cameraFollowMode = 1;
                break;
            case 5:
                cameraFollowMode = 0;
                break;
            default:
                break;
        }
    }

    public static void runTrigger(int n) {
        GameObject obj = objects[n];
        obj.active = !obj.active;
        if (obj.active)
            obj.activate();
    }
}
